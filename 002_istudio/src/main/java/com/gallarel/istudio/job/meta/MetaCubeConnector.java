/*
 * Posts an XML request to the MetaCube URL and copies the response line by line, either to a
 * PrintWriter or into the returned string. The call is bound in StudioJobManager under the given
 * key, first alone and then together with the open connection. Its status is checked after setup,
 * after writing and after reading, and the finally block ends by disconnecting and unbinding the
 * key.
 */
package com.gallarel.istudio.job.meta;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.JobBean;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.StudioJobManager;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.ServerConnectException;
import com.gallarel.istudio.comm.exception.ServiceCancelException;
import com.gallarel.istudio.comm.exception.iStudioException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class MetaCubeConnector
{ 
	public String connect(PrintWriter p_pwWriter, String p_sUKey, String p_sXml, boolean useNewLine)
					throws IOException, ServiceCancelException, iStudioException, ServerConnectException
	{
		StringBuffer sb = new StringBuffer();
		StudioLogger loger = new StudioLogger();
		String metaUrl = XMatrix.PATH_METACUBEURL;
		HttpURLConnection  conn = null;
		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		    
		try
		{  
			StudioJobManager.bound(p_sUKey);
			loger.debug(p_sUKey, "MetaCube URL : " + metaUrl); 

			URL url = new URL(metaUrl);

			boolean isHttps = (metaUrl.toLowerCase().startsWith("https")) ? true : false;

			if(isHttps)
			{
				conn = (HttpsURLConnection)url.openConnection();
			}
			else
			{
				conn = (HttpURLConnection)url.openConnection();
			}

			long startTime = System.currentTimeMillis();
			loger.debug(p_sUKey, "Remote server SSL connected - (META) " + startTime);

			conn.setConnectTimeout(600000);
			conn.setReadTimeout(600000);
			 
			// Wrapping the connection in a JobBean associates it with the key for as long as the
			// request runs.
			JobBean connInfo = new JobBean(conn);
			StudioJobManager.bound(p_sUKey, connInfo);
			 
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Charset", XMatrix.WEB_REQUESTCHARSET);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + XMatrix.WEB_REQUESTCHARSET);   
			StudioJobManager.checkStatus(p_sUKey);
			 
			// Write
			wr = new OutputStreamWriter(conn.getOutputStream(), XMatrix.WEB_REQUESTCHARSET); 
			
			wr.write(p_sXml);
			wr.flush();
			wr.close(); 
			// Nulling the writer after closing it keeps the finally block from closing it a second
			// time; the reader is handled the same way.
			wr = null;
			StudioJobManager.checkStatus(p_sUKey);
			 
			// Read
			rd= new BufferedReader(new InputStreamReader(conn.getInputStream(),  XMatrix.WEB_REQUESTCHARSET)); 
			 
			loger.debug(p_sUKey, "MetaCube result Read Start");

			String line = null;
			 
			// With a writer, lines go to it and the returned string stays empty; without one, they
			// are concatenated. useNewLine appends \n, so lines a and b give "a\nb\n" in the
			// buffer, while println adds its own separator after that \n.
			while((line = rd.readLine()) != null)
			{
				if(useNewLine) line += "\n";

				if(p_pwWriter != null)
					p_pwWriter.println(line);
				else
					sb.append(line);
			}  
			StudioJobManager.checkStatus(p_sUKey);
			 
			rd.close();
			rd = null;
		}
		catch (ConnectException ex)
		{
			loger.error(this.getClass(), ex);
			throw new ServerConnectException(ex.getMessage(), -89);
		}
		catch (iStudioException ex)
		{
			loger.error(this.getClass(), ex);
			throw ex;
		}
		catch (MalformedURLException ex)
		{ 
			loger.error(this.getClass(), ex);
			throw new ServerConnectException(ex.getMessage(), -89);
		}
		catch (IOException ex)
		{ 
			loger.error(this.getClass(), ex);
			throw new iStudioException(ErrorCode.ERR_0601, this.getClass(), ex);
		}
		catch (ServiceCancelException ex)
		{ 
			loger.error(this.getClass(), ex);
			throw ex;
		}
		finally
		{
			if(wr != null) wr.close(); 
			if(rd != null) rd.close(); 

			wr = null;
			rd = null;

			// Disconnect
			if(conn != null) conn.disconnect();
			
			StudioJobManager.unbound(p_sUKey);
		}
		
		return sb.toString();
	}
}
