/*
 * Writes a Base64-encoded image from the encFileCont parameter to a file named ukey plus the
 * extension under the UPLOAD folder of XMatrix.PATH_REPORTPATH. Parameters are validated and the
 * path is confined to that folder before ImageUtility writes anything. The outcome always goes
 * back to the client as JSON.
 */
package com.gallarel.istudio.service;

import com.gallarel.common.XMatrix;
import com.gallarel.export.studio.ImageUtility;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UploadFileStreamService implements ServiceObject{
	
	@SuppressWarnings({ "deprecation", "unchecked", "rawtypes" })
	public void execute(HttpServletRequest req, HttpServletResponse res){
		
		StudioLogger loger = new StudioLogger();
		loger.debug("UploadFileStreamService.execute() Start");
		
		String ukey = "";
		
		ResultBean retMap = new ResultBean();
		
		try{	


			 ukey = req.getParameter("ukey");
			 
			 String encFileCont = req.getParameter("encFileCont");  
			 
		     String fileExt = req.getParameter("fileExt");  

		     if(encFileCont == null || encFileCont.length() <= 0) {
		    	 throw new Exception("encFileCont is null"); 
		     }
		     if(fileExt == null || fileExt.length() <= 0) {
		    	 throw new Exception("fileExt is null"); 
		     }
		     // Whole-string, case-insensitive match: png, JPG, jpeg, gif and bmp pass, while svg
		     // or png.exe are refused.
		     if(!fileExt.matches("(?i)png|jpe?g|gif|bmp")) {
		    	 throw new Exception("fileExt is not allowed"); 
		     }
		     
		     String reportFolderPath = XMatrix.PATH_REPORTPATH+File.separatorChar+"UPLOAD";

		     String savePngPath = reportFolderPath+File.separatorChar+ukey+"."+fileExt;
		     

		     loger.debug("UploadFileStreamService.execute() savePngPath - " + savePngPath);   
		     
		     File dir = new File(reportFolderPath);
		     
		     // Canonical resolution keeps ukey from leaving the folder: "../x" resolves beside
		     // UPLOAD and fails the prefix test, and the added separator also rejects a sibling
		     // such as UPLOAD2.
		     String dirCanonicalPath = dir.getCanonicalPath();
		     String saveCanonicalPath = new File(savePngPath).getCanonicalPath();
		     if(!saveCanonicalPath.startsWith(dirCanonicalPath + File.separator)) {
		    	 throw new Exception("invalid file path"); 
		     }
		     
		     // mkdir creates only the UPLOAD level, so PATH_REPORTPATH must already exist.
		     if(!dir.exists()) {
		    	 dir.mkdir();
		     }
		     		     
		    //convert Base64Text to Png File
			if(ImageUtility.ConvertBase64ToPngFile(encFileCont, savePngPath)){
				
				 retMap.putRetCode(1L);
				 retMap.put("filePath", savePngPath);
				 
			}else{
		         throw new Exception("image create fail"); 
			}		
		}catch(Exception e){
			loger.error(this.getClass(), e);
			// Any failure, including a false return from the image writer, ends here with retCode
			// -99 and the exception text.
			retMap.putRetCode(-99L);
			retMap.putRetMsg(e.getMessage());
			
		}finally{
			loger.debug("UploadFileStreamService.execute() End");
			
			try{
				ResponseUtil.printJsonByMap(res, retMap);
			}catch(Exception e){
				loger.error(this.getClass(), e);
			}
		}
	}

}
