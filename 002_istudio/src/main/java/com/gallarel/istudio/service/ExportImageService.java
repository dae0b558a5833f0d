/*
 * Turns a Base64-encoded image sent by the client into a downloadable file in the report work
 * folder. The result is either the PNG itself or an Excel, PowerPoint, Word, HML or PDF document
 * that embeds it. The single execute method validates the request parameters and writes the
 * decoded PNG under a name taken from ukey. It then hands that PNG, together with a template from
 * SYSTEM_TEMPLATE/export, to the exporter chosen by exportType, and removes the PNG once a
 * document was built from it. The outcome is always written back as JSON: code 1 with the file
 * extension and a path relative to the report folder, or -99 with the exception message.
 */
package com.gallarel.istudio.service;

import com.gallarel.common.XMatrix;
import com.gallarel.export.studio.ExcelImageExporter;
import com.gallarel.export.studio.HMLImageExporter;
import com.gallarel.export.studio.ImageExporter;
import com.gallarel.export.studio.ImageUtility;
import com.gallarel.export.studio.PDFImageExporter;
import com.gallarel.export.studio.PPTImageExporter;
import com.gallarel.export.studio.WordImageExporter;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ExportImageService implements ServiceObject {
    /**
     * Overwritten with the request's session on every execute call; nothing else in this class
     * reads it.
     */
    HttpSession session = null;

	public void execute(HttpServletRequest req, HttpServletResponse res) {
		StudioLogger loger = new StudioLogger();
		loger.debug("ExportImageService.execute() Start");

    	ResultBean retMap = new ResultBean();
    	session = req.getSession();

        try{

        	String ukey = req.getParameter("ukey"); 
        	String controlName = req.getParameter("controlName");
        	String encImageCont = req.getParameter("encImageCont");
        	String exportType = req.getParameter("exportType");
            
                        
        	// Both the image payload and the export type are required; a missing or empty value
        	// ends in the -99 response carrying one of these messages.
        	if ( encImageCont == null || encImageCont.length() <= 0 ) {
                throw new Exception("encImageCont is null");
            }
        	if ( exportType == null || exportType.length() <= 0 ) {
                throw new Exception("exportType is null");
            }
        	
        	String filePath = "";
        	String fileExt = "";
        	String saveFullPath = ""; // path of the exported file
        	// Every file path below is built under the configured report path, and the filePath
        	// values sent back to the client are relative to this folder.
        	String reportFolderPath = XMatrix.PATH_REPORTPATH + File.separatorChar;
			
        	String targetFolderName = "UPLOAD";
			// When the WORK_TEMP option is set, it replaces the default UPLOAD folder name for
			// both the PNG and the exported document.
			String tempDir = (String) XMatrix.getOptionMap().get("WORK_TEMP");
			if(tempDir!=null) targetFolderName = tempDir; 
			// With ukey "abc" and no WORK_TEMP option this is <report path>/UPLOAD/abc.png; a null
			// ukey yields a name ending in null.png, which the check below rejects.
			String savePngPath = reportFolderPath + targetFolderName + File.separatorChar + ukey + ".png";
			loger.debug("ExportImageService.execute() savePngPath - " + savePngPath);
			
        	File dir = new File(reportFolderPath + targetFolderName);
        	// mkdir creates only the last folder level, so the report path itself has to exist
        	// already.
        	if(!dir.exists()){
        		dir.mkdir();
        	}
        	
        	String dirCanonicalPath = dir.getCanonicalPath() + File.separator;
        	// The PNG must resolve inside the work folder: for ukey "../x" the path <report
        	// path>/UPLOAD/../x.png canonicalizes to <report path>/x.png, which does not start
        	// with <report path>/UPLOAD/ and is rejected. The trailing separator also stops a
        	// sibling folder such as UPLOAD2 from matching.
        	if ( ukey == null || !new File(savePngPath).getCanonicalPath().startsWith(dirCanonicalPath) ) {
                throw new Exception("ukey is invalid");
        	}
			
	        String base64Text = encImageCont;
	        
	        // The PNG is written before any format branch because every exporter reads the image
	        // from savePngPath; a false return stops the request before any document is created.
	        if( false == ImageUtility.ConvertBase64ToPngFile(base64Text, savePngPath) ) {
                throw new Exception("image create fail");
	        }
	        
	        // Cleared only for the PNG type, where the written PNG is itself the result and has to
	        // remain on disk.
	        boolean deleteFlag = true;
	        if(exportType.equals(StudioEnum.EXPORT_TYPE_EXCEL)) {
	        	//Export Excel
	        	fileExt = ".xlsx";
	        	// filePath uses a forward slash and is what the client receives; saveFullPath
	        	// prefixes it with the report folder, e.g. UPLOAD/abc.xlsx and <report
	        	// path>/UPLOAD/abc.xlsx.
	        	filePath = targetFolderName + "/" + ukey + fileExt;
	        	saveFullPath = reportFolderPath + filePath; 
	        	loger.debug("ExportImageService.execute() saveFullPath - " + saveFullPath);
	        	loger.debug("ExportImageService.execute() controlName - " + controlName);
	        	
	        	ImageExporter imgExp = new ExcelImageExporter();
	        	// The control name becomes the value of the _REPORT_TITLE_ variable handed to the
	        	// exporter; every document branch sets the same variable.
	        	imgExp.AddVariables("_REPORT_TITLE_", controlName);
	        	
	        	String templatePath =  reportFolderPath + "SYSTEM_TEMPLATE/export/template.xlsx";
	        	loger.debug("ExportImageService.execute() templatePath - " + templatePath);
	        	File tempFile = new File(templatePath);
	        	// Excel is the only type whose template is optional: when template.xlsx is present
	        	// it is used, otherwise the two-argument CreateFile of ExcelImageExporter builds
	        	// the workbook from the image alone.
	        	if( tempFile.exists() ) {
		        	if( !imgExp.CreateFile(savePngPath, saveFullPath, templatePath) ) {
		                throw new Exception("excel export fail");
		        	}	        		
	        	} else {
		        	if( !((ExcelImageExporter)imgExp).CreateFile(savePngPath, saveFullPath) )  {
		                throw new Exception("excel export fail");
		        	}
	        	}
	        	
	        } else if(exportType.equals(StudioEnum.EXPORT_TYPE_PPT)) {
	        	//Export PPT
	        	fileExt = ".pptx";
	        	filePath = targetFolderName + "/" + ukey + fileExt;
	        	saveFullPath = reportFolderPath + filePath; 
	        	loger.debug("ExportImageService.execute() saveFullPath - " + saveFullPath);
	        	loger.debug("ExportImageService.execute() controlName - " + controlName);
	        	
	        	ImageExporter imgExp = new PPTImageExporter();
	        	imgExp.AddVariables("_REPORT_TITLE_", controlName);
	        	
	        	String templatePath =  reportFolderPath + "SYSTEM_TEMPLATE/export/template.pptx";
	        	loger.debug("ExportImageService.execute() templatePath - " + templatePath);
	        	// The template path is passed as is, and a false return from CreateFile becomes a
	        	// type-specific failure message; the Word, HML and PDF branches below follow the
	        	// same pattern.
	        	if( !imgExp.CreateFile(savePngPath, saveFullPath, templatePath) ) {
	                throw new Exception("ppt export fail");
	        	}
	        	
	        } else if(exportType.equals(StudioEnum.EXPORT_TYPE_DOC)) {
	        	//Export WORD
	        	fileExt = ".docx";
	        	filePath = targetFolderName + "/" + ukey + fileExt;
	        	saveFullPath = reportFolderPath + filePath; 
	        	loger.debug("ExportImageService.execute() saveFullPath - " + saveFullPath);
	        	loger.debug("ExportImageService.execute() controlName - " + controlName);
	        	
	        	ImageExporter imgExp = new WordImageExporter();
	        	imgExp.AddVariables("_REPORT_TITLE_", controlName);
	        	
	        	String templatePath =  reportFolderPath + "SYSTEM_TEMPLATE/export/template.docx";
	        	loger.debug("ExportImageService.execute() templatePath - " + templatePath);
	        	if( !imgExp.CreateFile(savePngPath, saveFullPath, templatePath) ) {
	                throw new Exception("docx export fail");
	        	}
	        	
	        } else if(exportType.equals(StudioEnum.EXPORT_TYPE_HML)) {
	        	//Export HWP
	        	fileExt = ".hml";
	        	filePath = targetFolderName + "/" + ukey + fileExt;
	        	saveFullPath = reportFolderPath + filePath; 
	        	loger.debug("ExportImageService.execute() saveFullPath - " + saveFullPath);
	        	loger.debug("ExportImageService.execute() controlName - " + controlName);
	        	
	        	ImageExporter imgExp = new HMLImageExporter();
	        	imgExp.AddVariables("_REPORT_TITLE_", controlName);
	        	
	        	String templatePath =  reportFolderPath + "SYSTEM_TEMPLATE/export/template.hml";
	        	loger.debug("ExportImageService.execute() templatePath - " + templatePath);
	        	if( !imgExp.CreateFile(savePngPath, saveFullPath, templatePath) ) {
	                throw new Exception("hml export fail");
	        	}
	        	
	        } else if(exportType.equals(StudioEnum.EXPORT_TYPE_PDF)) {
	        	//Export PDF
	        	fileExt = ".pdf";
	        	filePath = targetFolderName + "/" + ukey + fileExt;
	        	saveFullPath = reportFolderPath + filePath; 
	        	loger.debug("ExportImageService.execute() saveFullPath - " + saveFullPath);
	        	loger.debug("ExportImageService.execute() controlName - " + controlName);
	        	
	        	ImageExporter imgExp = new PDFImageExporter();
	        	imgExp.AddVariables("_REPORT_TITLE_", controlName);
	        	
	        	String templatePath =  reportFolderPath + "SYSTEM_TEMPLATE/export/template.pdf";
	        	loger.debug("ExportImageService.execute() templatePath - " + templatePath);
	        	if( !imgExp.CreateFile(savePngPath, saveFullPath, templatePath) ) {
	                throw new Exception("pdf export fail");
	        	}
	        	
	        } else if(exportType.equals(StudioEnum.EXPORT_TYPE_PNG)) {
		        fileExt = ".png";
		        filePath = targetFolderName + "/" + ukey + fileExt;		        
		        // No exporter runs for PNG; the response points at the decoded image written
		        // above, e.g. UPLOAD/abc.png.
		        deleteFlag = false;
		        
	        } else {
	            // An unrecognized type is caught by the generic handler below like every other
	            // failure, giving code -99 with this message.
	            throw new iStudioException("exportType is invalid. Please check parameter");
	        }
	        
	        // Reached only after the exporter returned true, since each exporter needed the PNG as
	        // its input.
	        if(deleteFlag) {
	        	File imgFile = new File(savePngPath);
	        	imgFile.delete();
	        }
	        
            retMap.putRetCode(1L);
            retMap.put("fileExt", fileExt);
            retMap.put("filePath", filePath);
            
        } catch(Exception e) {
            loger.error(this.getClass(), e);
            retMap.putRetCode(-99L);
            retMap.putRetMsg(e.getMessage());
            
        } finally {
        	loger.debug("ExportImageService.execute() End");
            try {
                // Runs in finally so the client receives a JSON reply on success and failure
                // alike; an error while writing that reply is only logged.
                ResponseUtil.printJsonByMap(res, retMap);
            } catch (Exception e) {
                loger.error(this.getClass(), e);
            }
        }
	}
}
