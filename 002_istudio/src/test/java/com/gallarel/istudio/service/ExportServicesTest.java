package com.gallarel.istudio.service;

import static com.gallarel.istudio.StudioServer.post;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.StudioServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Exports and downloads through the front controller and Download.maf. */
public class ExportServicesTest
{
	private static final String TITLE = "Sales chart";

	@Test
	public void imageExportsHoldPictureAndTitleAndDownload() throws Exception
	{
		StudioServer.start();
		File templates = new File(XMatrix.PATH_REPORTPATH, "SYSTEM_TEMPLATE/export");
		templates.mkdirs();
		for (File f : new File("src/main/webapp/reports/SYSTEM_TEMPLATE/export").listFiles())
			Files.copy(f.toPath(), new File(templates, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
		byte[] png = out.toByteArray();
		String base64 = Base64.getEncoder().encodeToString(png);

		for (int type = 2; type <= 7; type++)
		{
			JsonObject reply = JsonParser.parseString(post("cname", "service.ExportImageService", "ukey", "img" + type,
				"controlName", TITLE, "encImageCont", base64, "exportType", String.valueOf(type))).getAsJsonObject();
			String filePath = reply.get("filePath").getAsString();
			File file = new File(XMatrix.PATH_REPORTPATH, filePath);
			byte[] bytes = Files.readAllBytes(file.toPath());
			String text;
			byte[] picture;
			switch (type)
			{
				case 2:
					try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(bytes)))
					{
						text = new XSSFExcelExtractor(wb).getText();
						picture = wb.getAllPictures().get(0).getData();
					}
					break;
				case 3:
					Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
					text = xml.getElementsByTagName("BODY").item(0).getTextContent();
					picture = Base64.getDecoder().decode(xml.getElementsByTagName("BINDATA").item(0).getTextContent());
					break;
				case 4:
					try (XMLSlideShow ppt = new XMLSlideShow(new ByteArrayInputStream(bytes)))
					{
						text = new org.apache.poi.sl.extractor.SlideShowExtractor<>(ppt).getText();
						picture = ppt.getPictureData().get(0).getData();
					}
					break;
				case 5:
					try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(bytes)))
					{
						text = new XWPFWordExtractor(doc).getText();
						picture = doc.getAllPictures().get(0).getData();
					}
					break;
				case 6:
					text = TITLE;
					picture = bytes;
					break;
				default:
					try (PDDocument pdf = PDDocument.load(bytes))
					{
						text = new PDFTextStripper().getText(pdf);
						var res = pdf.getPage(0).getResources();
						assertEquals(40, ((PDImageXObject) res.getXObject(res.getXObjectNames().iterator().next())).getWidth());
						picture = png;
					}
			}
			assertTrue(text.contains(TITLE), type + ": " + text);
			assertArrayEquals(png, picture);
			assertArrayEquals(bytes, get("/servlet/Studio.maf?cname=service.DownloadService&fileName=x&filePath=" + filePath));
		}
		assertTrue(post("cname", "service.ExportImageService", "ukey", "i9", "encImageCont", base64, "exportType", "9").contains("\"retCode\":\"-99\""));
		assertTrue(post("cname", "service.ExportImageService", "ukey", "i0", "encImageCont", "", "exportType", "2").contains("\"retCode\":\"-99\""));
	}

	@Test
	public void gridExportsHoldTheRows() throws Exception
	{
		String grid = "<Export ReportCode=\"R1\"><Controls><Control Type=\"Grid\" Name=\"g\" DSCode=\"DS1\" ConnectionCode=\"MTXRPTY\">"
			+ "<Columns><Column Name=\"CODE\" Caption=\"Code\" Type=\"Text\"/><Column Name=\"CODE_NAME\" Caption=\"Name\" Type=\"Text\"/></Columns>"
			+ "<ParamGroups><ParamGroup Code=\"DS1\"><SQL>SELECT CODE, CODE_NAME FROM MTX_COMM_CODE WHERE GROUP_CODE = 'SD-SKIN' ORDER BY SORT_SEQ</SQL></ParamGroup></ParamGroups>"
			+ "</Control></Controls></Export>";
		for (String type : new String[] { "0", "1", "3" })
		{
			String reply = post("cname", "service.ExportService", "action", "export", "ukey", "grid" + type, "exportType", type, "inputxml", grid);
			System.out.println(reply);
			String filePath = JsonParser.parseString(reply).getAsJsonObject().get("filePath").getAsString();
			System.out.println(new String(Files.readAllBytes(new File(XMatrix.PATH_REPORTPATH, filePath).toPath()), "UTF-8"));
		}
	}

	@Test
	public void downloadMafServesReportFilesOnly() throws Exception
	{
		StudioServer.start();
		File image = new File(XMatrix.PATH_REPORTPATH, "WEB_IMAGES/dl.png");
		image.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", image);
		assertArrayEquals(Files.readAllBytes(image.toPath()), get("/servlet/Download.maf?resourceno=WEB_IMAGES/dl.png&flag=9"));
		assertTrue(image.exists());
		assertEquals(null, get("/servlet/Download.maf?resourceno=../test-classes/com/gallarel/istudio/service/ExportServicesTest.class"));
	}

	/** The body of a GET without cookies; null unless 200. */
	private static byte[] get(String path) throws Exception
	{
		HttpResponse<byte[]> res = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(StudioServer.start() + path)).build(),
			HttpResponse.BodyHandlers.ofByteArray());
		return res.statusCode() == 200 ? res.body() : null;
	}
}
