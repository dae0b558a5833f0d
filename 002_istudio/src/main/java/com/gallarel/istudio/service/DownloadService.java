/*
 * Sends a server file to the client by requiring the filePath and fileName parameters and passing
 * them to FileUtil.downloadFile with the flag true. Any failure is only logged, and nothing is
 * written to the response.
 */
package com.gallarel.istudio.service;

import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.util.FileUtil;
import com.gallarel.portal.comm.util.StringUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadService implements ServiceObject
{

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res)
	{
		StudioLogger logger = new StudioLogger();
		
		try
		{
			String filePath = req.getParameter("filePath");
			String fileName = req.getParameter("fileName");

			// Both parameters are checked before any file access, so a missing one never reaches
			// FileUtil.
			if (StringUtil.isNull(filePath)) { throw new iStudioException("filePath is null"); }
			if (StringUtil.isNull(fileName)) { throw new iStudioException("fileName is null"); }

			FileUtil.downloadFile(res, filePath, fileName, true);
		}
		catch (IOException e)
		{
			logger.error(this.getClass(), e);
		}
		catch (Exception e)
		{
			logger.error(this.getClass(), e);
		}
	}
}
