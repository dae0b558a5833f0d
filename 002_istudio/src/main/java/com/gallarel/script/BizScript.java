/*
 * Keeps a report's server scripts as UTF-8 text files, one folder per report code, beneath the
 * script root under XMatrix.PATH_REPORTPATH. getFolder and isInside compare canonical paths, so a
 * report code or key that resolves outside its folder is refused before anything is written or
 * deleted. Such a code or key might use "..", for example. SaveScript writes or replaces one file,
 * and RemoveAllScripts empties the report's folder.
 */
package com.gallarel.script;

import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;
import com.gallarel.olap.data.InvalidateParameterException;
import com.gallarel.olap.data.io.FileSystemHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Server scripts of a report: one file per script key under
 * {@code <report path>/SERVER_SCRIPT/<report code>/<key>.js}, kept as plain text.
 */
public class BizScript
{
	private static final String FOLDER = "SERVER_SCRIPT";

	/** The report's script folder; null when the report code would place it outside the script root. */
	private static File getFolder(String reportCode) throws IOException
	{
		// The root is rebuilt on every call from XMatrix.PATH_REPORTPATH, so a changed report path
		// takes effect at once.
		File root = new File(FileSystemHelper.PathCombine(XMatrix.PATH_REPORTPATH, FOLDER));
		File folder = new File(root, reportCode);
		return isInside(root, folder) ? folder : null;
	}

	private static boolean isInside(File folder, File file) throws IOException
	{
		// The appended separator makes the folder itself count as outside, so an empty report
		// code, which resolves to the root, is refused. It also keeps a sibling such as
		// SERVER_SCRIPTX from passing the prefix test.
		return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
	}

	/** Deletes every stored server script of the report; false when one cannot be deleted. */
	public static boolean RemoveAllScripts(String reportCode) throws IOException
	{
		File folder = getFolder(reportCode);
		if (folder == null) return false;
		File[] files = folder.listFiles();
		// listFiles answers null when the folder does not exist yet, and that counts as nothing to
		// delete.
		if (files == null) return true;
		for (File file : files)
		{
			// Deletion stops at the first failure, so files listed before it are already gone.
			// Only direct entries are deleted, so a non-empty subfolder makes delete fail.
			if (!file.delete()) return false;
		}
		return true;
	}

	/**
	 * Stores one server script of the report under its key. An encrypted text is decrypted first.
	 * Throws for an empty report code or key; false when the file cannot be written.
	 */
	public static boolean SaveScript(String reportCode, String key, String scriptText, boolean encrypted) throws InvalidateParameterException
	{
		if (reportCode == null || reportCode.length() == 0) throw new InvalidateParameterException("BizScript.SaveScript - empty report code");
		if (key == null || key.length() == 0) throw new InvalidateParameterException("BizScript.SaveScript - empty script key");
		try
		{
			String text = scriptText == null ? "" : scriptText;
			// Decryption happens before the path checks; a decryption failure ends in the catch
			// below and answers false.
			if (encrypted) text = new Crypt().getDecrypt(text);
			File folder = getFolder(reportCode);
			// Neither the report code nor the key may place the script outside the script root.
			if (folder == null) return false;
			// For report RPT1 and key "../RPT2/x" the file resolves to the sibling folder RPT2,
			// and isInside refuses it.
			File file = new File(folder, key + ".js");
			if (!isInside(folder, file)) return false;
			folder.mkdirs();
			// Files.write with no options creates the file or truncates it, so saving an existing
			// key replaces its text.
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (Exception e)
		{
			// Every failure answers false rather than being thrown. That covers a failed
			// decryption, an IOException from getCanonicalPath, and a folder that mkdirs could not
			// create.
			return false;
		}
	}
}
