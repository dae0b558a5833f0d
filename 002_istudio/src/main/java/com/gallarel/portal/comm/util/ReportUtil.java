/*
 * Saves a report's XML straight to its repository save path and records the written byte count on
 * the bean; a failed write becomes an iStudioException with ERR_0201.
 */
package com.gallarel.portal.comm.util;

import java.io.File;

import com.gallarel.istudio.bean.ReportInfoBean;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.exception.iStudioException;

/**
 * The portal name of com.gallarel.istudio.comm.util.ReportUtil. Its writeReportFile writes the
 * report under the save path itself (not "<save path>.tmp"): the studio stores uploaded reports
 * through it under a temporary name that it then hands to the client to open.
 */
public class ReportUtil extends com.gallarel.istudio.comm.util.ReportUtil {

	/**
	 * A static method hides rather than overrides, so only calls made through this class name
	 * reach this version.
	 */
	public static void writeReportFile(String inputxml, ReportInfoBean reportInfo) throws iStudioException
	{
		File file = FileUtil.getRepositoryFile(reportInfo.getSavePath());
		if( !FileUtil.uploadFile( file, inputxml ) )
			throw new iStudioException(ErrorCode.ERR_0201, ReportUtil.class, "Failed to save - Temp File write");
		reportInfo.setReportSize( file.length() );
	}
}
