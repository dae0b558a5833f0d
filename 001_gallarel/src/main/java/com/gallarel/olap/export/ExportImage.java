/*
 * Describes one image to embed in a spreadsheet export. The constructor parses a key/value string
 * into a name and a size. LoadImage downloads the image from the data service and saves it under
 * the export root. The Write methods emit the drawing anchor XML, the drawing relationship and the
 * image bytes into a zip stream. ReferenceIndex ties those three outputs together through the rId
 * and the media file name, so it and Column/Row must be set before writing, and WriteImage reads
 * the FilePath that a successful LoadImage sets.
 */
package com.gallarel.olap.export;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.data.io.FileSystemHelper;
import com.gallarel.olap.data.io.StreamHelper;
import com.gallarel.olap.service.ServiceVariables;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class ExportImage {

	private boolean mIsDownloadSuccess;
	
	/**
	 * Once set by a failed download, this makes every later LoadImage call return false at once,
	 * with no retry.
	 */
	private boolean mDownloadImageFaild = false;
	
	public String Name;
	
	public int Width;
	
	public int Height;
	
	public int Column;
	
	public int Row;
	
	public String FilePath;
	
	public int ReferenceIndex;
	
	/**
	 * Holds the extension with its leading dot, such as ".gif", or null when the name has no dot.
	 */
	private String FileExtention;
	
	public ExportImage()
	{
		
	}
	
	public ExportImage (String imageString)
	{
		try
		{
			mDownloadImageFaild = false;
			Width  = 16;
			Height = 16;
			
			// Quotes and braces are stripped, then the text is split on commas and colons, so
			// {"Image":"logo.gif","Width":"32"} gives Name logo.gif, extension ".gif", Width 32
			// and Height 16; a pair whose value contains a colon splits into three parts and is
			// ignored.
			String tmpStr = imageString.replaceAll("\\\"", "");
			tmpStr = tmpStr.replaceAll("\\{", "").replaceAll("\\}", "");
			String[] pairs = tmpStr.split(",");
			for (int i=0; i<pairs.length; i++)
			{
			    String pair = pairs[i];
			    String[] keyValue = pair.split(":");
			    if (keyValue.length == 2)
			    {
			    	if ("Image".equals(keyValue[0].trim()))
			    	{
			    		Name = keyValue[1].trim();
			    		if (Name.lastIndexOf(".") >= 0)
			    		{
			    			FileExtention = Name.substring(Name.lastIndexOf("."));
			    		}
			    	}
			    	else if ("Width".equals(keyValue[0].trim()))
			    	{
			    		// Width and Height start at 16, and the parsed text goes through
			    		// Utility.ToInteger with 16 as its second argument.
			    		Width = Utility.ToInteger(keyValue[1].trim(), 16);
			    	}
			    	else if ("Height".equals(keyValue[0].trim()))
			    	{
			    		Height = Utility.ToInteger(keyValue[1].trim(), 16);
			    	}
			    }
			}
		}
		catch (Exception ex)
		{
			LogManager.WriteLog("ExportImage", ex);
		}
	}
	
	public boolean LoadImage()
	{
		try
		{
			if (mDownloadImageFaild) return false;
			
			String serviceUrl = ServiceVariables.DATA_SERVICE_URL;
			// The download address keeps the service URL up to "/servlet/" and appends the
			// download servlet path; if "/servlet/" is absent, idx is -1 and substring throws,
			// which the catch below records as a failed download.
			int idx = serviceUrl.indexOf("/servlet/");
			String downloadUrl = serviceUrl.substring(0, idx) + "/servlet/Download.maf?resourceno=WEB_IMAGES/" + Name + "&flag=9";
			// Each load writes to a new uniquely keyed file, using the extension or ".png".
			FilePath = ServiceVariables.EXPORT_ROOT_PATH + File.separator + Utility.getUniqueKey("IMAGE_") + this.getFileExtention();
			FileSystemHelper.CreateFolder(FilePath, true);

			LogManager.WriteLog("ExportImage FROM=" + downloadUrl + ", SAVE_PATH=" +  FilePath);
			File imgFile = new File(FilePath);
			if (imgFile.exists()) imgFile.delete();
			URL url = new URL(downloadUrl);
			// ImageIO.read returns null when no reader recognizes the data, and ImageIO.write then
			// throws IllegalArgumentException, which reaches the general catch.
			BufferedImage img = ImageIO.read(url);
			// The format name is the extension without its dot, for example "png".
			ImageIO.write(img, this.getFileExtention().substring(1), imgFile);
			mIsDownloadSuccess = true;
			
			return true;
		}
		catch (IOException ex)
		{
			FilePath = null;
			
			mDownloadImageFaild = true;
			mIsDownloadSuccess = false;
			LogManager.WriteLog("ExportImage.LoadImage()", ex);
		}
		catch (Exception ex)
		{
			FilePath = null;
			
			mDownloadImageFaild = true;
			mIsDownloadSuccess = false;
			LogManager.WriteLog("ExportImage.LoadImage()", ex);
		}
		
		return false;
	}
	
	public void Delete()
	{
		try
		{
			if (!Utility.IsNullOrEmpty(FilePath))
			{
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	public boolean IsDownloadSuccess()
	{
		return mIsDownloadSuccess;
	}
	
	public ExportImage Clone()
	{
		// Column, Row and both download flags are not copied, so the clone starts with Column and
		// Row at 0 and IsDownloadSuccess false.
		ExportImage img = new ExportImage();
		img.Name = this.Name;
		img.setFileExtention(this.FileExtention);
		img.Width = this.Width;
		img.Height = this.Height;
		img.FilePath = this.FilePath;
		img.ReferenceIndex = this.ReferenceIndex;
		return img;
	}

	public String getFileExtention() {
		if (Utility.IsNullOrEmpty(FileExtention))
		{
			return ".png";
		}
		else
		{
			return FileExtention;
		}
	}

	public void setFileExtention(String fileExtention) {
		this.FileExtention = fileExtention;
	}
	
	public void WriteTwoCellAnchor(ZipOutputStream zipStream, int shapeId) throws IOException
	{
		// Shape ids start one above the given value, so shapeId 1 yields id 2.
		int id = shapeId + 1;
	
		zipStream.write(StreamHelper.toByteArray("<xdr:twoCellAnchor editAs=\"oneCell\">"));
		
		zipStream.write(StreamHelper.toByteArray("<xdr:from>"));
		zipStream.write(StreamHelper.toByteArray("<xdr:col>" + this.Column + "</xdr:col>"));
		zipStream.write(StreamHelper.toByteArray("<xdr:colOff>0</xdr:colOff>"));
		zipStream.write(StreamHelper.toByteArray("<xdr:row>" + this.Row + "</xdr:row>"));
		zipStream.write(StreamHelper.toByteArray("<xdr:rowOff>0</xdr:rowOff>"));
		zipStream.write(StreamHelper.toByteArray("</xdr:from>"));
		
		zipStream.write(StreamHelper.toByteArray("<xdr:to>"));
		
		// Sizes are scaled and truncated: Width 16 gives 16 * 12968.4 = 207494.4, written as
		// 207494, and the "to" corner keeps the same column and row and only adds these offsets.
		Double imgHeight = Height * 12968.4;
		int imageHeight = imgHeight.intValue();
		Double imgWidth = Width * 12968.4;
		int imageWidth = imgWidth.intValue();
		
		zipStream.write(StreamHelper.toByteArray("<xdr:col>" + this.Column + "</xdr:col>"));
		zipStream.write(StreamHelper.toByteArray("<xdr:colOff>" + imageWidth + "</xdr:colOff>"));
		zipStream.write(StreamHelper.toByteArray("<xdr:row>" + this.Row + "</xdr:row>"));
		zipStream.write(StreamHelper.toByteArray("<xdr:rowOff>" + imageHeight + "</xdr:rowOff>"));
		zipStream.write(StreamHelper.toByteArray("</xdr:to>"));
		
		zipStream.write(StreamHelper.toByteArray("<xdr:pic>"));
		zipStream.write(StreamHelper.toByteArray("<xdr:nvPicPr>"));
		// The description reuses the media name that WriteDrawingRels targets, e.g. image3.png for
		// ReferenceIndex 3.
		String imageDescrp = "image" + this.ReferenceIndex + this.getFileExtention();
		
		zipStream.write(StreamHelper.toByteArray("<xdr:cNvPr id=\"" + id + "\" name=\"그림 " + id + "\" descr=\""  + imageDescrp + "\"/>"));
		zipStream.write(StreamHelper.toByteArray("<xdr:cNvPicPr>"));
		zipStream.write(StreamHelper.toByteArray("<a:picLocks noChangeAspect=\"1\"/>"));
		zipStream.write(StreamHelper.toByteArray("</xdr:cNvPicPr>"));
		zipStream.write(StreamHelper.toByteArray("</xdr:nvPicPr>"));
		
		zipStream.write(StreamHelper.toByteArray("<xdr:blipFill>"));
		// The embed id rId plus ReferenceIndex must equal the Id written by WriteDrawingRels for
		// the picture to resolve.
		zipStream.write(StreamHelper.toByteArray("<a:blip xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" r:embed=\"rId" 
				+ this.ReferenceIndex + "\" cstate=\"print\"/>"));
		zipStream.write(StreamHelper.toByteArray("<a:stretch>"));
		zipStream.write(StreamHelper.toByteArray("<a:fillRect/>"));
		zipStream.write(StreamHelper.toByteArray("</a:stretch>"));
		zipStream.write(StreamHelper.toByteArray("</xdr:blipFill>"));
		
		zipStream.write(StreamHelper.toByteArray("<xdr:spPr>"));
		zipStream.write(StreamHelper.toByteArray("<a:xfrm>"));
		// The y offset scales with Height: 16 * 20955.0 gives 335280.
		Double imgStartHeight = Height * 20955.0;
		zipStream.write(StreamHelper.toByteArray("<a:off x=\"1371600\" y=\"" + imgStartHeight.intValue() + "\"/>"));
		
		// These repeat the values computed for the "to" corner, so ext matches the anchor offsets.
		imgHeight = Height * 12968.4;
		imageHeight = imgHeight.intValue();
		imgWidth = Width * 12968.4;
		imageWidth = imgWidth.intValue();
		
		zipStream.write(StreamHelper.toByteArray("<a:ext cx=\"" + imageWidth + "\" cy=\"" + imageHeight + "\"/>"));
		zipStream.write(StreamHelper.toByteArray("</a:xfrm>"));
		zipStream.write(StreamHelper.toByteArray("<a:prstGeom prst=\"rect\">"));
		zipStream.write(StreamHelper.toByteArray("<a:avLst/>"));
		zipStream.write(StreamHelper.toByteArray("</a:prstGeom>"));
		zipStream.write(StreamHelper.toByteArray("</xdr:spPr>"));

		zipStream.write(StreamHelper.toByteArray("</xdr:pic>"));
		zipStream.write(StreamHelper.toByteArray("<xdr:clientData/>"));
		zipStream.write(StreamHelper.toByteArray("</xdr:twoCellAnchor>"));
	}
	
	public void WriteDrawingRels(ZipOutputStream zipStream) throws IOException
	{
		String imageExtension = this.getFileExtention();
		zipStream.write(StreamHelper.toByteArray("<Relationship Target=\"../media/image" 
												+ this.ReferenceIndex + imageExtension + "\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" Id=\"rId" + this.ReferenceIndex + "\"/>"));
	}
	
	public void WriteImage(ZipOutputStream zipStream, String imageFileName) throws IOException
	{
		ZipEntry imageEntry = new ZipEntry(imageFileName);
		zipStream.putNextEntry(imageEntry);
		
		byte[] buf = new byte[1024];
		int len;
		InputStream fileStream = null;
				
		try
		{
			fileStream = new FileInputStream(new File(this.FilePath));
			while ((len = fileStream.read(buf)) >= 0) zipStream.write(buf, 0, len);
			fileStream.close();
			fileStream = null;
		}
		catch (IOException ex)
		{
			// On a read or write failure the input file is closed and the original exception is
			// rethrown, and the open zip entry is left to the caller.
			if (fileStream != null)
			{
				try
				{
					fileStream.close();
					fileStream = null;
				}
				catch (Exception ex2){}
			}
			
			throw ex;
		}
	}
}
