/*
 * Accepts one uploaded text file, checks its extension against two allow-lists, and saves its
 * contents as a temporary report file. The extension is cut from the client file name and tested
 * first against the global upload filter and then against the request's own list. Only when both
 * pass is the stream read as UTF-8, written under a generated name, and that name returned as
 * "fileNo". Any failure becomes code -99 with the exception message, and the finally block writes
 * the result map to the response.
 */
package com.gallarel.istudio.service;

import com.gallarel.olap.data.Utility;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.ReportInfoBean;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.util.FileUtil;
import com.gallarel.portal.comm.FileService;
import com.gallarel.portal.comm.ServiceMultipartObject;
import com.gallarel.portal.comm.bean.RequestBean;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.CommUtil;
import com.gallarel.portal.comm.util.ReportUtil;
import com.gallarel.portal.comm.util.ResponseUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

public class LocalTempUploadService implements ServiceMultipartObject {
	public void execute(RequestBean requestMap, HttpServletResponse res) {
		StudioLogger  loger = new StudioLogger();
		ResultBean    retBean = new ResultBean();
		BufferedReader in = null;
		try{
			List<FileItem>  fileItems = (List<FileItem>)requestMap.get("file_list");
			if (fileItems == null) {throw new Exception("FileItems is null");}
			// Only the first item is used; an empty list throws and ends up as code -99.
			FileItem        fileItem  = fileItems.get(0);
			String          fileName  = fileItem.getName();
			String fileExt = null;
			// Only a backslash counts as a path separator: for "C:\dir.v1\report" the part after
			// it is "\report", which has no dot, so the folder's dot is not taken as an extension
			// and the upload is rejected.
			int idx = fileName.lastIndexOf("\\");
			if (idx>=0){
				fileExt = fileName.substring(idx);
				idx = fileExt.lastIndexOf(".");
				if (idx>=0){
					fileExt = fileExt.substring(idx+1);
				} else {
					fileExt = null;
				}
			} else {
				idx = fileName.lastIndexOf(".");
				if (idx>=0){
					fileExt = fileName.substring(idx+1);
				} else {
					fileExt = null;
				}
			}
			if (fileExt == null){
				throw new iStudioException("File format not allowed.");
			}
			String allowExt = requestMap.getString("fileExt");
			// When the request gives no "fileExt", the studio's own extension is the only one
			// allowed by the second check.
			allowExt = CommUtil.IsNullOrEmpty(allowExt) ? StudioEnum.ISTUDIO_EXTENSION : allowExt;
			String allowExtList = "";
			allowExtList = XMatrix.UPLOAD_FILTER;
			loger.debug("LocalTempUploadService.execute() available file ext (uploadfilter) : "+allowExtList);
			// An empty list or "*" turns a check off, so each list can be disabled on its own;
			// otherwise "report.XML" needs "xml" in both lists, since the extension is compared in
			// lower case.
			if(!Utility.IsNullOrEmpty(allowExtList) && allowExtList.length() > 0 && !"*".equals(allowExtList) ){
				if(!FileUtil.checkAllowExt(allowExtList, fileExt.toLowerCase())){
					throw new iStudioException("File not available. ["+allowExtList+"] - "+fileName);
				}
			}
			allowExtList = allowExt;
			loger.debug("UploadFilePath.execute() available file ext (allowExt) : "+allowExtList);
			if(!Utility.IsNullOrEmpty(allowExtList) && allowExtList.length() > 0 && !"*".equals(allowExtList) ){
				if(!FileUtil.checkAllowExt(allowExtList, fileExt.toLowerCase())){
					throw new iStudioException("File not available. ["+allowExtList+"] - "+fileName);
				}
			}

			in = new BufferedReader(new InputStreamReader(fileItem.getInputStream(), "UTF-8"));
			StringBuffer sb = new StringBuffer();
			int ch;
			while((ch=in.read()) != -1){
				sb.append((char)ch);
			}
			// The saved name always ends with the studio extension, whatever the uploaded
			// extension was.
			String tmpName = new FileService().generateFileNo("TMP")+"."+StudioEnum.ISTUDIO_EXTENSION;
			ReportInfoBean reportInfo = new ReportInfoBean();
			reportInfo.setSavePath(tmpName);
			ReportUtil.writeReportFile(sb.toString(), reportInfo);
			
			retBean.putRetCode(1L);
			retBean.put("fileNo", tmpName);
		}catch (Exception e) {
			loger.error(this.getClass(),e);
			retBean.putRetCode(-99L);
			retBean.putRetMsg(e.getMessage());
		} finally {
			try {
				if( retBean != null ) {	ResponseUtil.printStringByMap( res, retBean );	}
			} catch (Exception ex) {loger.error(this.getClass(),ex);}
		}
	}

}
