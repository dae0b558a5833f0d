/*
 * Decodes base64 posted by the browser and saves the raw bytes, returning false instead of
 * throwing on any problem.
 */
package com.gallarel.export.studio;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/** Writes base64 text posted by the browser to a file. */
public class ImageUtility {

    /**
     * Decodes {@code base64} (an optional {@code data:...;base64,} prefix and line breaks are allowed)
     * and writes the bytes unchanged to {@code path}, creating missing parent folders.
     * The name is historic: any file type is written as is.
     * @return false when the text is empty or not base64, or the file cannot be written
     */
    public static boolean ConvertBase64ToPngFile(String base64, String path) {
        if (base64 == null || path == null) return false;
        try {
            int comma = base64.indexOf(',');
            // The prefix is stripped only when the text starts with data: and holds a comma; plain
            // base64 is passed through whole.
            String text = base64.startsWith("data:") && comma > 0 ? base64.substring(comma + 1) : base64;
            // The MIME decoder skips line breaks and other characters outside the base64 alphabet,
            // and throws on bad padding, which the catch turns into false.
            byte[] bytes = Base64.getMimeDecoder().decode(text.trim());
            if (bytes.length == 0) return false;
            File file = new File(path);
            File parent = file.getAbsoluteFile().getParentFile();
            // Resolving to an absolute path first gives even a bare file name a parent folder;
            // createDirectories does nothing when the folder already exists.
            if (parent != null) Files.createDirectories(parent.toPath());
            // An existing file at the path is overwritten.
            Files.write(file.toPath(), bytes);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
