/*
 * Stores the first uploaded file of a multipart request in a folder under the report path, sends
 * it on by FTP, and replies with the file details. The request supplies the target folder, an
 * optional saved name, an optional size limit and an optional extension list. The server-wide
 * upload filter and then that list must both accept the extension of the uploaded name and of the
 * saved name. The target is resolved canonically and must lie inside the report path before
 * anything is written.
 */
package com.gallarel.istudio.service;

import com.gallarel.olap.data.Utility;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.comm.FtpManager;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.util.FileUtil;
import com.gallarel.portal.comm.FileService;
import com.gallarel.portal.comm.ServiceMultipartObject;
import com.gallarel.portal.comm.bean.RequestBean;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.portal.comm.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;

/**
 * <pre> 파일 업로드 요청을 처리하는 서블릿 </pre>
 */
public class UploadFileService implements ServiceMultipartObject {
	
	@Override
	public void execute(RequestBean requestMap, HttpServletResponse res) {
		StudioLogger 	loger 	= new StudioLogger();
		ResultBean 	retMap 	= new ResultBean();
		try {
			String folderPath 	= requestMap.getString("folderName");
			String saveName 	= requestMap.getString("saveName");
			String limitSizeStr = requestMap.getString("limitSize");		//저장 가능 사이즈
			String allowExt 	= requestMap.getString("allowExt");
			List<FileItem> fileItems = (List<FileItem>)requestMap.get("file_list");		//업로드된 파일 정보
			if (fileItems == null) {
				throw new iStudioException("FileItems is null");
			}
			loger.debug("UploadFilePath.execute() folderName:"+folderPath+" / saveName:"+saveName+" / limitSize:"+limitSizeStr);
			// -1 means no limit. A limit that does not parse is logged and ignored, so the upload
			// goes on unlimited: "1048576" allows up to 1048576 bytes, while "1MB" leaves no
			// limit.
			long limitSize = -1L;
			try {
				if (!StringUtil.isNull(limitSizeStr)) {
					limitSize = Integer.parseInt(limitSizeStr);
				}
			} catch (Exception e) {
				loger.error(this.getClass(), e);
			}
			// Only the first item is used, and an empty list throws, which the generic handler
			// answers with -99.
			FileItem fileItem = fileItems.get(0);
			String 	fileName = fileItem.getName();								
					// getName strips any client-side directory, so "C:\docs\a.PNG" becomes
					// "a.PNG".
					fileName = FilenameUtils.getName(fileName);
			loger.debug("UploadFilePath.execute() fileName:"+fileName);
			long 	fileSize = fileItem.getSize();
			String fromFileExt = "";
			// The extension is the text after the last dot, lower-cased: "a.PNG" gives "png", and
			// a name with no dot gives an empty extension.
			if (fileName.lastIndexOf(".") > -1) {
				fromFileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
				fromFileExt = fromFileExt.toLowerCase();
			}

			//체크 1. 결과 폴더(folderName)가 없을 경우 error
			if (StringUtil.isNull(folderPath)) {
				throw new iStudioException("folderName is null");
			}
			//체크 2. 실제 파일 저장명 (saveName)이 없을 경우 파일번호로 생성
			if (StringUtil.isNull(saveName)) {
				// A generated name reuses the uploaded extension, so with no extension the name
				// ends in a bare dot.
				saveName = new FileService().generateFileNo("UU") + "." + fromFileExt;
			}
			//체크 3. 파일확장자 체크
			String toFileExt = saveName.substring(saveName.lastIndexOf(".")+1);
					toFileExt = toFileExt.toLowerCase();

			String allowExtList = "";
			allowExtList = XMatrix.UPLOAD_FILTER;
			loger.debug("UploadFilePath.execute() available file ext (uploadfilter) : "+allowExtList);
			if (	!Utility.IsNullOrEmpty(allowExtList) 
					&& allowExtList.length() > 0 
					&& !"*".equals(allowExtList)) {

				if (! FileUtil.checkAllowExt(allowExtList, fromFileExt)
						|| (saveName.lastIndexOf(".") > -1 && ! FileUtil.checkAllowExt(allowExtList, toFileExt)) ) {
					throw new iStudioException("File not available. ["+allowExtList+"] - " + fileName);
				}

			}

			allowExtList = allowExt;
			loger.debug("UploadFilePath.execute() available file ext (allowExt) : "+allowExtList);			
			if (	!Utility.IsNullOrEmpty(allowExtList) 
					&& allowExtList.length() > 0 
					&& !"*".equals(allowExtList)) {

				if (! FileUtil.checkAllowExt(allowExtList, fromFileExt)
						|| (saveName.lastIndexOf(".") > -1 && ! FileUtil.checkAllowExt(allowExtList, toFileExt)) ) {
					throw new iStudioException("File not available. ["+allowExtList+"] - " + fileName);
				}
			}
			
			if (limitSize > -1L && fileSize > limitSize) {
				throw new iStudioException("file size limit exceeded");
			}
			String	uploadFolder 		= XMatrix.PATH_REPORTPATH + File.separatorChar + folderPath; 
			File	dir					= new File(uploadFolder);
			File	baseDir				= new File(XMatrix.PATH_REPORTPATH + File.separatorChar);
			// The folder may equal the base itself, but the file must be strictly inside it.
			// Canonical paths resolve "..", so a folderName of "../x" is rejected.
			if (!isWithin(baseDir, dir, true)
					|| !isWithin(baseDir, new File(uploadFolder + File.separatorChar + saveName), false)) {
				throw new iStudioException("Invalid upload path - " + folderPath + File.separatorChar + saveName);
			}
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String uploadFullPath	= uploadFolder + File.separatorChar + saveName;

			loger.debug("UploadFilePath.execute() uploadPath : " + uploadFullPath);

			File	saveFile				= new File(uploadFullPath);
			
			fileItem.write(saveFile);			
			// The FTP send runs after the local write, so if it throws, the file stays on disk but
			// the reply reports failure.
			new FtpManager(uploadFullPath, folderPath, saveName).send();//FTP전송
			
			retMap.put("FolderName", folderPath);
			retMap.put("SaveFileName", saveName);
			retMap.put("FileName", fileName);
			retMap.put("FileSize", fileSize);
			retMap.put("FileExtention", fromFileExt);
			retMap.put("Success", true);
			
			retMap.putRetCode(1L);

		} catch(iStudioException iex) {
			loger.error(this.getClass(), iex);
			retMap.put("Success", false);
			retMap.putRetCode(-99L);
			retMap.putRetMsg(iex.getMessage());
		} catch(IOException ioex) {
			loger.error(this.getClass(), ioex);
			retMap.put("Success", false);
			retMap.putRetCode(-99L);
			retMap.putRetMsg(ioex.getMessage());
		} catch(Exception ex) {
			loger.error(this.getClass(), ex);
			retMap.put("Success", false);
			retMap.putRetCode(-99L);
			retMap.putRetMsg(ex.getMessage());
		} finally {
			try {
				// This reply uses printStringByMap, and any error while printing is ignored.
				ResponseUtil.printStringByMap(res, retMap);
			} catch(Exception ex) { }
		}
	}

	/**
	 * Compares canonical paths. A separator is appended to the base so that base "/data/rep"
	 * becomes "/data/rep/" and does not count "/data/report2" as inside it. The length test keeps
	 * the base itself out unless allowSame is set.
	 */
	private static boolean isWithin(File base, File target, boolean allowSame) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (allowSame && targetPath.equals(basePath)) {
			return true;
		}
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return targetPath.startsWith(basePath) && targetPath.length() > basePath.length();
	}
}
