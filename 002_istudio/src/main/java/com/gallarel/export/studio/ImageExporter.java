/*
 * Shared export pipeline for the .pdf, .pptx and .docx exporters. Callers register placeholder
 * values with AddVariables, then CreateFile reads the PNG's pixel size, lets the subclass's write
 * build the document from the template into memory, and saves the bytes. Subclasses call replace
 * or replaceRuns on template text and fit to size the picture. pxWidth and pxHeight are per-call
 * state that fit reads, so CreateFile must set them before write runs.
 */
package com.gallarel.export.studio;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.gallarel.istudio.comm.StudioLogger;

/**
 * Base of the image exporters: puts one PNG (a rendered report control) into a document built from a
 * template after replacing the added variables (e.g. {@code _REPORT_TITLE_}) in the template's text.
 */
public abstract class ImageExporter {
    /** Placeholder of the report title; a blank workbook holds only this text. */
    protected static final String TITLE = "_REPORT_TITLE_";
    /** Points per pixel, the PNG taken at 96 dpi. */
    protected static final double PT_PER_PX = 72.0 / 96.0;

    /**
     * Insertion-ordered, so the title placeholder added in the constructor is always replaced
     * first. A repeated name keeps its first position but takes the newer value.
     */
    private final Map<String, String> variables = new LinkedHashMap<String, String>();
    /** Size of the PNG being exported, in pixels. */
    protected int pxWidth, pxHeight;

    public ImageExporter() {
        // Registered up front so an unset title turns into empty text instead of staying in the
        // output.
        variables.put(TITLE, "");
    }

    public void AddVariables(String name, String value) {
        // An empty name is skipped because String.replace with an empty target would insert the
        // value between every character. A null value becomes empty text because String.replace
        // rejects a null replacement.
        if (name != null && !name.isEmpty()) variables.put(name, value == null ? "" : value);
    }

    /**
     * Writes {@code outPath} from the template at {@code templatePath} with the PNG at {@code pngPath}
     * placed in it.
     * @return false on any failure; nothing is written to {@code outPath} then
     */
    public boolean CreateFile(String pngPath, String outPath, String templatePath) {
        try {
            File png = new File(pngPath);
            BufferedImage image = ImageIO.read(png);
            // ImageIO.read returns null when it has no reader for the file; turning that into an
            // exception routes it to the logged false return.
            if (image == null) throw new IllegalArgumentException("not an image: " + pngPath);
            pxWidth = image.getWidth();
            pxHeight = image.getHeight();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The document is built into memory first, so a failure while building it leaves any
            // existing file at outPath untouched.
            write(png, templatePath == null ? null : new File(templatePath), out);
            Files.write(new File(outPath).toPath(), out.toByteArray());
            return true;
        } catch (Exception | LinkageError e) {
            // Any failure, including a LinkageError from a missing document library, is logged
            // with the target path and reported to the caller only through the false return.
            new StudioLogger().error("ImageExporter.CreateFile() " + outPath, e);
            return false;
        }
    }

    /** Builds the document from {@code template} and writes it to {@code out}. */
    protected abstract void write(File png, File template, OutputStream out) throws Exception;

    /** {@code text} with every added variable replaced by its value. */
    protected String replace(String text) {
        if (text == null) return null;
        // Each value is applied in map order to the text the earlier ones produced, so with title
        // Sales the text "_REPORT_TITLE_ 2" becomes "Sales 2".
        for (Map.Entry<String, String> v : variables.entrySet()) text = text.replace(v.getKey(), v.getValue());
        return text;
    }

    /**
     * The texts of one paragraph's runs with the variables replaced; a variable split over several runs
     * is handled by moving the paragraph's whole text into its first run.
     */
    protected String[] replaceRuns(String[] texts) {
        String[] out = new String[texts.length];
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < texts.length; i++) {
            out[i] = replace(texts[i]);
            // Null runs add nothing to the joined text and stay null unless the merge below
            // empties them.
            if (out[i] != null) all.append(out[i]);
        }
        String whole = all.toString();
        // If the joined text still changes under replace, a placeholder straddles runs. With runs
        // "_REPORT" and "_TITLE_", neither changes alone, but the join does, so the first run gets
        // the whole replaced text and the others are emptied, taking the first run's formatting.
        // The length check leaves a paragraph without runs unchanged.
        if (out.length > 0 && !whole.equals(replace(whole))) {
            out[0] = replace(whole);
            for (int i = 1; i < out.length; i++) out[i] = "";
        }
        return out;
    }

    /**
     * Size in points of the PNG scaled to fit a {@code maxWidth} x {@code maxHeight} point box,
     * keeping its aspect ratio; a PNG that already fits keeps its own size.
     */
    protected double[] fit(double maxWidth, double maxHeight) {
        double w = pxWidth * PT_PER_PX, h = pxHeight * PT_PER_PX;
        // The scale is capped at 1 so small pictures are never enlarged. Example: 800 x 600 px is
        // 600 x 450 pt; in a 523 x 730 box the scale is min(1, 0.872, 1.62) = 0.872, giving about
        // 523 x 392 pt.
        double scale = Math.min(1.0, Math.min(maxWidth / w, maxHeight / h));
        return new double[] { w * scale, h * scale };
    }
}
