/*
 * Sends a prepared report file to another server with FtpMessage, choosing between doFtp2 and
 * doSFtp according to XMatrix.WEB_DOUBLEARCH.
 */
package com.gallarel.istudio.comm;

import com.gallarel.common.CLoger;
import com.gallarel.common.XMatrix;
import com.gallarel.core.FtpMessage;
import com.gallarel.istudio.comm.exception.iStudioException;

public class FtpManager {
		
	private FtpMessage	m_ftp		= null;
	
	private String		targetPath = "";
	private String		folder		= "";
	private String		newName		= "";
	
	public FtpManager( String _targetPath, String _folder, String _newName )
	{
		m_ftp = new FtpMessage();
		
		targetPath		= _targetPath;
		folder			= _folder;
		newName		= _newName;
	}
	
	public void send() throws Exception
	{
		CLoger loger = new CLoger();
		
		loger.debug( "FtpManager.send() - targetPath:" + targetPath + " / folder:" + folder + " / newName:" + newName );
		
		// Only the values 3 and 4 trigger a transfer; any other value makes send return without
		// doing anything.
		if(XMatrix.WEB_DOUBLEARCH == 3) {
			
			if(!m_ftp.doFtp2( targetPath , folder, newName )) {
				
				// On a failed transfer the local file at targetPath is deleted when XMatrix.DEBUG
				// is below 3, and then an iStudioException is thrown.
				if(XMatrix.DEBUG < 3)
					loger.deleteFile(targetPath);
			
				throw new iStudioException("Failed to send the report file to another server");
			}
		}
		else if (XMatrix.WEB_DOUBLEARCH == 4) {
			
			if(!m_ftp.doSFtp(targetPath , folder, newName )) {
				
				if(XMatrix.DEBUG < 3)
					loger.deleteFile(targetPath);
					
				throw new iStudioException("Failed to send the report file to another server");
			}
		}
	}
	
	
}
