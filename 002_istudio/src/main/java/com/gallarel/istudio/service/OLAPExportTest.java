/*
 * Streams a file to the client as a download named from the request's "newname". All three
 * parameters must be non-empty. The name is URL-encoded, stripped of characters not allowed in
 * file names, and given the resource's extension if it has none, before cache and attachment
 * headers are set. The bytes come from a fixed local file path and are copied in 1024-byte chunks;
 * any failure is only logged, so the client gets no error body.
 */
package com.gallarel.istudio.service;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.job.olap.DaemonManager;
import com.gallarel.istudio.job.olap.JobExecutor;
import com.gallarel.istudio.job.olap.JobRunningException;
import com.gallarel.portal.comm.ServiceObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OLAPExportTest implements ServiceObject {

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res) {
		String ukey = req.getParameter( "uKey" );
		String resourceno = req.getParameter("resourceno");
		String newname = req.getParameter("newname");
		
		StudioLogger loger     = new StudioLogger(); 
		try {
			if (ukey == null || ukey.length() <= 0) {
				throw new iStudioException("ukey is null");
			}
			if (resourceno == null || resourceno.length() <= 0) {
				throw new iStudioException("resourceno is null");
			}
			if (newname == null || newname.length() <= 0) {
				throw new iStudioException("newname is null");
			}
			// Non-ASCII characters become percent escapes so the header stays ASCII; the dot is
			// kept, so checkFileName can still find an extension.
			newname = URLEncoder.encode(newname, XMatrix.WEB_RESPONSECHARSET);
			newname = newname.replace("\\","").replace("/","").replace(":","").replace("*","").replace("?","").replace("\"","").replace("<","").replace(">","").replace("|","");
			newname = checkFileName(newname, resourceno);
			// Over HTTPS caching is limited to the client; otherwise caching is turned off.
			if( XMatrix.WEB_PROTOCOL.equals("https://") ) {
				res.setHeader("Cache-control", "private");
				res.setHeader("Pragma", "private");
			}else{
				res.setHeader("Cache-Control", "no-cache");
				res.setHeader("Pragma", "No-cache");
			}
			
			res.setContentType("application/octet-stream");
			res.setHeader("Content-Disposition", "attachment; filename=\""+newname+"\";");
			res.setHeader("Content-Transfer-Encoding", "binary");
			res.setHeader("Expires", "-1;");
			
			JobExecutor job = new JobExecutor( DaemonManager.getOlapServerInfo(), "#" );
			job.setKey(ukey);

			OutputStream out = res.getOutputStream();
			File dataFile = new File("c:\\old.xlsx");
			BufferedOutputStream writer = new BufferedOutputStream(out);
			try {
				BufferedInputStream br = new BufferedInputStream( new FileInputStream(dataFile) );

				int bufferSize = 1024;
				byte[] readBuffer = new byte[bufferSize];
				int readCnt = 0;
				while( true ) {
					// A negative count marks end of file; otherwise exactly readCnt bytes are
					// written, so a final partial chunk is not padded.
					readCnt = br.read(readBuffer, 0, bufferSize);
					if (readCnt < 0) {
						br.close();
						br = null;
						break;
					}
					writer.write(readBuffer, 0, readCnt);
				}
			} catch (Exception e) {
				loger.error("OlapServiceExecutor.exportFile error : "+e.toString());
				// Rethrown after logging so the outer handler records it with the key; the finally
				// block still flushes and closes the writer.
				throw e;
			} finally {
				writer.flush();
				writer.close();
			}
			out.flush();
			out.close();
		} catch (JobRunningException e) {
			loger.error( ukey, this.getClass(), e );
		} catch (Exception e) {
			loger.error( ukey, this.getClass(), e );
		}
	}
	
	/**
	 * Falls back to compareName when targetName is empty and borrows compareName's extension, dot
	 * included, when targetName has none: "sales" with "R01.xlsx" gives "sales.xlsx", while
	 * "sales.csv" stays as is. Errors, such as both names null, are logged and the current name,
	 * possibly null, is returned.
	 */
	public String checkFileName(String targetName, String compareName){
		StudioLogger loger     = new StudioLogger();
		String retName = targetName;
		
		try{
			if(retName == null || retName.length() <= 0 ){
				retName = compareName;
			}
			int idx = retName.lastIndexOf(".");
			if (idx<0){
				int idx2 = compareName.lastIndexOf(".");
				if (idx2>=0){
					String compareExt = compareName.substring(idx2);
					retName = retName + compareExt;
				}
			}
		}catch(Exception ex){
			loger.error("OLAPExportService.checkFileName()[targetName:"+retName+"] - "+ex.toString());
		}
		return retName;
	}
}
