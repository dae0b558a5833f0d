/*
 * Handles image requests chosen by the actionKey parameter: listing, inserting and deleting image
 * records through the job classes, or writing a Base64 PNG under the report path. Each branch
 * fills one ResultBean, and the finally block always prints it as JSON, so an error becomes a -99
 * code with the exception text. An actionKey that matches no branch returns an empty bean with no
 * result code.
 */
package com.gallarel.istudio.service;

import com.gallarel.common.XMatrix;
import com.gallarel.export.studio.ImageUtility;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.job.view.DeleteImageFileInfo;
import com.gallarel.istudio.job.view.InsertImageFileInfo;
import com.gallarel.istudio.job.view.SelectImageFileList;
import com.gallarel.portal.comm.FileService;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.portal.comm.util.StringUtil;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * <PRE>
 * 
 *    1. 설명 : Image Service 객체
 *     
 *       예 ) Disk에 업로드된 이미지 파일에 대한 출력 및 삽입, 삭제 기능을 수행한다.
 *       
 * </PRE>
 */
public class ImageService implements ServiceObject
{
	/* (non-Javadoc)
	 * @see com.gallarel.portal.comm.ServiceObject#execute(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res)
	{
		StudioLogger loger		= new StudioLogger();
		ResultBean resultBean	= new ResultBean();
		
		try
		{
			// A missing actionKey makes the equals calls throw, and the catch turns that into a
			// -99 response.
			String actionKey= req.getParameter("actionKey");
			
			//Image 파일 목록
			if(actionKey.equals("selectImageFileList"))
			{
				resultBean = new SelectImageFileList().execute(req);
			}
			//Image 파일 삽입
			else if(actionKey.equals("insertImageFileInfo"))
			{
				int result = new InsertImageFileInfo().execute(req);
				// The job's return count must be positive; zero counts as failure and becomes a
				// -99 response with the "Save Fail" message.
				if(result > 0)
					resultBean.putRetCode(1L);
				else
					throw new Exception("Save Fail");
			}
			//Image 파일 삭제
			else if(actionKey.equals("deleteImageFileInfo"))
			{
				int result = new DeleteImageFileInfo().execute(req);
				if(result > 0)
					resultBean.putRetCode(1L);
				else
					throw new Exception("Delete Fail");
			}
			//Image 파일 업로드
			else if(actionKey.equals("saveBase64ToFile"))
			{
				String folderName = req.getParameter("folderName");
				String saveName = req.getParameter("saveName");
				String base64Text = req.getParameter("base64Text");
				
				loger.debug("ImageService.execute() actionKey: saveBase64ToFile / folderPath:" + folderName + " / saveName:" + saveName);
				
				if(StringUtil.isNull(folderName)) throw new iStudioException("folderName is null");
				if(StringUtil.isNull(base64Text)) throw new iStudioException("base64Text is null");
				
				//이미지 파일명 없을 경우 생성
				if(StringUtil.isNull(saveName))
				{
					// Without a saveName, a generated number with the "UU" prefix plus ".png"
					// becomes the file name, and that name is returned as ImageName.
					saveName = new FileService().generateFileNo("UU") + ".png";
				}
				
				String uploadFullPath = XMatrix.PATH_REPORTPATH + File.separatorChar + folderName + File.separatorChar + saveName;
				loger.debug("UploadFilePath.execute() uploadPath : " + uploadFullPath);
				
				// The upload file must stay inside the report path
				String basePath = new File(XMatrix.PATH_REPORTPATH).getCanonicalPath() + File.separator;
				// Canonical paths resolve ".." segments, so a folderName such as "../x" that
				// resolves outside the report path fails here before any write. The trailing
				// separator keeps a sibling folder that shares the prefix from passing.
				if(!new File(uploadFullPath).getCanonicalPath().startsWith(basePath)) throw new iStudioException("Invalid upload path");
				
				if(ImageUtility.ConvertBase64ToPngFile(base64Text, uploadFullPath))
				{
					//Get Image Width, Height
					BufferedImage img = ImageIO.read(new File(uploadFullPath));
					
					//Result Value Set 
					resultBean.put("FolderName", folderName);
					resultBean.put("ImageName", saveName);
					// Width and height come from reading the saved file back with ImageIO.
					resultBean.put("ImageWidth", img.getWidth());
					resultBean.put("ImageHeight", img.getHeight());
					
					resultBean.putRetCode(1L);
				}
				else
				{
					throw new Exception("Upload Fail");
				}				
			}
		}
		catch(Exception e)
		{
			loger.error(getClass(), e);
			resultBean.putRetCode(-99L);
			// toString keeps the exception class name in the message, unlike the services that
			// send getMessage alone.
			resultBean.putRetMsg(e.toString());
		}
		finally
		{
			try
			{
				ResponseUtil.printJsonByMap(res, resultBean);
			}
			catch (Exception e)
			{
				loger.error(getClass(), e);
			}
		}
	}
}
