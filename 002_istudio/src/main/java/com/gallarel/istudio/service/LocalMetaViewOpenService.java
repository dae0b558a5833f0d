/*
 * Accepts an uploaded .mtv file, stores it under EXPORT in the report path with a generated unique
 * name, and returns that relative path as fileNo. When a meta service URL is configured,
 * MetaViewMigration then posts an open request for the stored file and overwrites the file with
 * the service's reply. The saved content may therefore differ from the upload. Every outcome is
 * printed through the finally block, with failures as code -99.
 */
package com.gallarel.istudio.service;

import com.gallarel.olap.data.Utility;
import com.gallarel.olap.data.io.FileSystemHelper;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.ServiceMultipartObject;
import com.gallarel.portal.comm.bean.RequestBean;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.script.ScriptWebConnector;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;

public class LocalMetaViewOpenService implements ServiceMultipartObject {

	public void execute(RequestBean requestMap, HttpServletResponse res)
	{
		StudioLogger loger		= new StudioLogger();
		ResultBean retBean 		= new ResultBean();
		BufferedReader in 		= null;
		FileOutputStream out 	= null;
		String tempFilePath 	= null;
		
		try
		{
			String fSaveName, fExt, mtvFileName, mtvPath;
			int idx;
			 
			@SuppressWarnings("unchecked")
			List<FileItem> fileItems = (List<FileItem>)requestMap.get("file_list");
			
			
			if (fileItems == null)
				throw new Exception("FileItems is null");
			
			// Only the first uploaded item is used; an empty list throws and becomes a -99
			// response.
			FileItem fileItem = fileItems.get(0);
			fSaveName = fileItem.getName();
			fExt = fSaveName.substring(fSaveName.lastIndexOf(".") + 1);
	
			// The client name may carry a Windows path, so the extension is taken after the last
			// backslash. For example, "C:\a.b\view.MTV" gives "MTV", which the lowercase check
			// accepts.
			idx = fSaveName.lastIndexOf("\\");
			if (idx >= 0)
			{
				fExt = fSaveName.substring(idx);
				idx = fExt.lastIndexOf(".");
				if (idx >= 0)
					fExt = fExt.substring(idx + 1);
				else
					fExt = null;
			}
			else
			{
				// A name with no dot, such as "view", leaves fExt null and is rejected.
				idx = fSaveName.lastIndexOf(".");
				if (idx >= 0)
					fExt = fSaveName.substring(idx + 1);
				else
					fExt = null;
			}
			if (fExt == null || "mtv".equals(fExt.toLowerCase()) == false)
				throw new iStudioException("File format not allowed.");
			
			mtvFileName = Utility.getUniqueKey("MTV") + ".mtv";
			mtvPath = FileSystemHelper.PathCombine("EXPORT", mtvFileName);
			tempFilePath = FileSystemHelper.PathCombine(XMatrix.PATH_REPORTPATH, mtvPath);
			
			in = new BufferedReader(new InputStreamReader(fileItem.getInputStream(), "UTF-8"));
		    StringBuffer sb = new StringBuffer();
		    int ch;
		    // Reading char by char decodes the upload as UTF-8, and the write below encodes it
		    // back as UTF-8.
		    while ((ch = in.read()) != -1) {
		    	sb.append((char) ch);
		    }
		    
		    out = new FileOutputStream(tempFilePath);
		    out.write(sb.toString().getBytes("UTF-8"));
		    out.close();
		    
		    // Runs after the stream is closed, since migration deletes and rewrites the same file.
		    MetaViewMigration("EXPORT", mtvFileName, requestMap.getSession());
		    
			retBean.putRetCode(1L);
			retBean.put("fileNo", "EXPORT/" + mtvFileName);
			
		}
		catch (Exception e)
		{
			loger.error(getClass(), e);
			retBean.putRetCode(-99L);
			retBean.putRetMsg(e.getMessage());
		}
		finally
		{
			try
			{
				if (retBean != null)
					ResponseUtil.printStringByMap(res, retBean);
			}
			catch (Exception e)
			{
				loger.error(getClass(), e);
			}
		}
	}
	
	private void MetaViewMigration(String folderName, String fileName, HttpSession session) throws Exception
	{
		String metaServiceURL = XMatrix.getRepOption("METACUBEURL", "");
		String sendData, mtvText;
		
		// Migration runs only when a service URL is set that does not end in ".svc"
		if (Utility.IsNullOrEmpty(metaServiceURL) || metaServiceURL.toLowerCase().endsWith(".svc"))
			return;
		
		ScriptWebConnector webRequest = new ScriptWebConnector();
		
		// Missing session values fall back to language "ko" and an empty user code.
		String lang = session.getAttribute("LANG_CODE") == null ? "ko" : session.getAttribute("LANG_CODE").toString();
		String userCode = session.getAttribute("USER_CODE") == null ? "" : session.getAttribute("USER_CODE").toString();

		// Backslashes are escaped before quotes, so the backslashes added for quotes aren't
		// doubled and both values stay valid inside the JSON string literals.
		lang = lang.replace("\\", "\\\\").replace("\"", "\\\"");
		userCode = userCode.replace("\\", "\\\\").replace("\"", "\\\"");
		
		sendData = "{\"Method\":\"open\", \"ReportCode\": \"" + folderName + "/" + fileName + "\" "
				+ ", \"Option\" : { \"LanguageCode\": \"" + lang + "\", \"UserID\": \"" + userCode + "\" }"
				+ "} ";
		mtvText = webRequest.SendRequest(metaServiceURL, "POST", sendData, null);
		webRequest = null;
		
		String mtvPath;
		mtvPath = FileSystemHelper.PathCombine(folderName, fileName);
		mtvPath = FileSystemHelper.PathCombine(XMatrix.PATH_REPORTPATH, mtvPath);
		
		FileOutputStream out = null;
		try
		{
			// The reply replaces the uploaded file: the old file is removed first, then the
			// service text is written as UTF-8 under the same name.
			FileSystemHelper.RemoveFile(mtvPath);
			out = new FileOutputStream(mtvPath);
			out.write(mtvText.getBytes("UTF-8"));
			out.close();
			out = null;
		}
		catch (Exception ex)
		{
			if (out != null)
				out.close();
			throw ex;
		}
	}
}
