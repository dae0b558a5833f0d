package com.gallarel.common;

import java.io.File;

import com.gallarel.olap.data.LogManager;

/** Studio logger over the engine's LogManager. */
public class CLoger
{
	public void debug(String message)
	{
		LogManager.Debug(message);
	}

	public void error(String message)
	{
		LogManager.WriteLog("ERROR", message);
	}

	public boolean deleteFile(String path)
	{
		return new File(path).delete();
	}
}
