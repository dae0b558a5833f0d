package com.gallarel.script;

import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;
import com.gallarel.olap.data.InvalidateParameterException;
import com.gallarel.olap.data.io.FileSystemHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Server scripts of a report: one file per script key under
 * {@code <report path>/SERVER_SCRIPT/<report code>/<key>.js}, kept as plain text.
 */
public class BizScript
{
	private static final String FOLDER = "SERVER_SCRIPT";

	private static File getFolder(String reportCode)
	{
		return new File(FileSystemHelper.PathCombine(XMatrix.PATH_REPORTPATH, FOLDER), reportCode);
	}

	/** Deletes every stored server script of the report; false when one cannot be deleted. */
	public static boolean RemoveAllScripts(String reportCode)
	{
		File folder = getFolder(reportCode);
		File[] files = folder.listFiles();
		if (files == null) return true;
		for (File file : files)
		{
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
			if (encrypted) text = new Crypt().getDecrypt(text);
			File folder = getFolder(reportCode);
			File file = new File(folder, key + ".js");
			// A key may not place the script outside the report's folder.
			if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) return false;
			folder.mkdirs();
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
