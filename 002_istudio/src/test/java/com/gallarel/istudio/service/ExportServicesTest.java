/*
 * Runs the export services through the front controller and checks the files they write. The
 * `export` helper posts a job, takes `filePath` from the JSON reply, and reads that file under
 * `XMatrix.PATH_REPORTPATH`. It also requires `DownloadService` to return the same bytes, then
 * hands them to the test, which parses them in the expected format. Cancellation is driven by
 * posting `CancelService` with the job's `ukey` while the job is still running in the background.
 * `Download.maf` is checked to serve a file under the report path and to refuse a relative path
 * that climbs out of it.
 */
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.StudioServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/** Exports and downloads through the front controller and Download.maf. */
public class ExportServicesTest
{
	/**
	 * Sent as `controlName` and expected in the readable text of every format that carries text.
	 */
	private static final String TITLE = "Sales chart";

	@Test
	public void imageExportsHoldPictureAndTitleAndDownload() throws Exception
	{
		// A blank 40x20 PNG built in memory; its exact bytes are what every format must embed
		// unchanged, and its Base64 form is the `encImageCont` value.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
		byte[] png = out.toByteArray();
		String base64 = Base64.getEncoder().encodeToString(png);

		// Types 2 to 6 have their own cases; type 7 falls to `default` and is read as a PDF.
		for (int type = 2; type <= 7; type++)
		{
			// Each type gets its own `ukey` ("img2" to "img7"), so no two jobs share a key.
			byte[] bytes = export("service.ExportImageService", "ukey", "img" + type, "controlName", TITLE, "encImageCont", base64, "exportType", "" + type);
			String text;
			byte[] picture;
			switch (type)
			{
				case 2:
					// Type 2 is read as an XLSX workbook: the extractor gives the cell text, and
					// the first embedded picture must be the PNG.
					try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(bytes)))
					{
						text = new XSSFExcelExtractor(wb).getText();
						picture = wb.getAllPictures().get(0).getData();
					}
					break;
				case 3:
					// Type 3 is plain XML: the title is expected in the first `BODY` element, and
					// the picture is the Base64 text of the first `BINDATA` element, decoded.
					Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
					text = xml.getElementsByTagName("BODY").item(0).getTextContent();
					picture = Base64.getDecoder().decode(xml.getElementsByTagName("BINDATA").item(0).getTextContent());
					break;
				case 4:
					// Type 4 is read as a PPTX slideshow; the text is taken from all slides.
					try (XMLSlideShow ppt = new XMLSlideShow(new ByteArrayInputStream(bytes)))
					{
						text = new org.apache.poi.sl.extractor.SlideShowExtractor<>(ppt).getText();
						picture = ppt.getPictureData().get(0).getData();
					}
					break;
				case 5:
					// Type 5 is read as a DOCX document.
					try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(bytes)))
					{
						text = new XWPFWordExtractor(doc).getText();
						picture = doc.getAllPictures().get(0).getData();
					}
					break;
				case 6:
					// Type 6 is expected to be the raw image itself, so the text check is
					// satisfied by assigning `TITLE` and the whole file is compared with the PNG.
					text = TITLE;
					picture = bytes;
					break;
				default:
					// For the PDF, the image is checked by the pixel width of the first `XObject`
					// on page 0, not by its bytes. `picture` is then set to `png`, so the byte
					// comparison below always holds for this type.
					try (PDDocument pdf = PDDocument.load(bytes))
					{
						text = new PDFTextStripper().getText(pdf);
						PDResources res = pdf.getPage(0).getResources();
						assertEquals(40, ((PDImageXObject) res.getXObject(res.getXObjectNames().iterator().next())).getWidth());
						picture = png;
					}
			}
			// The type is prefixed to the failure message so a failing format can be told apart.
			assertTrue(text.contains(TITLE), type + ": " + text);
			assertArrayEquals(png, picture);
		}
		// These error cases call `post` directly, since `export` would fail on the missing
		// `filePath`; an unknown `exportType` (9) answers -99.
		assertTrue(post("cname", "service.ExportImageService", "ukey", "i9", "encImageCont", base64, "exportType", "9").contains("\"retCode\":\"-99\""));
		// A valid type with empty image content is also rejected with -99.
		assertTrue(post("cname", "service.ExportImageService", "ukey", "i0", "encImageCont", "", "exportType", "2").contains("\"retCode\":\"-99\""));
	}

	@Test
	public void gridExportsHoldTheRowsAndDownload() throws Exception
	{
		// One grid control with two columns whose `SQL` orders by `AMOUNT`, so the rows arrive as
		// 70, 80, 100, 150.
		String grid = "<Export ReportCode=\"R1\"><Controls><Control Type=\"Grid\" Name=\"g\" DSCode=\"DS1\" ConnectionCode=\"SAMPLE\"><Columns>"
			+ "<Column Name=\"REGION\" Caption=\"Region\" Type=\"Text\"/><Column Name=\"AMOUNT\" Caption=\"Amount\" Type=\"Numeric\"/></Columns>"
			+ "<ParamGroups><ParamGroup Code=\"DS1\"><Params/><SQL>SELECT REGION, AMOUNT FROM SAMPLE_SALES WHERE YEAR = '2023' ORDER BY AMOUNT</SQL>"
			+ "</ParamGroup></ParamGroups></Control></Controls></Export>";
		// Type 0 is CSV with a leading UTF-8 BOM and CRLF line ends, type 1 is tab-separated, and
		// index 2 is compared after its XML cells are joined with "|". Amounts always show two
		// decimals.
		String[] expected = { "\uFEFFRegion,Amount\r\nWest,70.00\r\nEast,80.00\r\nEast,100.00\r\nWest,150.00\r\n",
			"Region\tAmount\r\nWest\t70.00\r\nEast\t80.00\r\nEast\t100.00\r\nWest\t150.00\r\n",
			"Region|Amount|West|70.00|East|80.00|East|100.00|West|150.00" };
		for (int i = 0; i < 3; i++)
		{
			// Index 2 sends `exportType` 3; indexes 0 and 1 send their own number, and type 2 is
			// only tried as an error below.
			byte[] bytes = export("service.ExportService", "action", "export", "ukey", "grid" + i, "exportType", i == 2 ? "3" : "" + i, "inputxml", grid);
			String text = new String(bytes, StandardCharsets.UTF_8);
			if (i == 2)
			{
				Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
				// `RowCount` 5 is the header row plus the four data rows.
				assertEquals("5", ((Element) xml.getElementsByTagName("TABLE").item(0)).getAttribute("RowCount"));
				// All `CHAR` elements in document order, header first, become ten cells joined
				// with "|".
				NodeList chars = xml.getElementsByTagName("CHAR");
				StringBuilder cells = new StringBuilder();
				for (int c = 0; c < chars.getLength(); c++)
					cells.append(c == 0 ? "" : "|").append(chars.item(c).getTextContent());
				text = cells.toString();
			}
			assertEquals(expected[i], text);
		}
		// `exportType` 2 is not served for a grid and answers -99.
		assertTrue(post("cname", "service.ExportService", "action", "export", "ukey", "grid9", "exportType", "2", "inputxml", grid).contains("\"retCode\":\"-99\""));
	}

	@Test
	public void templateExportFillsTheRowsInOrder() throws Exception
	{
		String report = "<Document><ReportInfo ReportCode=\"RPT_SAMPLE\"/><DataSources><Data Id=\"DS1\" Name=\"Sales\" ConnectionCode=\"SAMPLE\"><Params/>"
			+ "<SQL>SELECT REGION AS \"REGION\", AMOUNT AS \"AMOUNT\" FROM SAMPLE_SALES WHERE YEAR = '2024'</SQL></Data></DataSources></Document>";
		// `AMOUNT` has no `Caption`, so its header falls back to the field name. The `OrderInfo`
		// `Type` "1" gives the descending order expected below (160 down to 40).
		String template = "<Template><Fields><Field Name=\"REGION\" Caption=\"Region\"/><Field Name=\"AMOUNT\"/></Fields>"
			+ "<Orders><OrderInfo ColumnName=\"AMOUNT\" Type=\"1\"/></Orders></Template>";
		byte[] bytes = export("service.ExportMafService", "ukey", "maf1", "inputxml", report, "templateXml", template);
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(bytes)))
		{
			// `replaceFirst` drops the extractor's first line, the sheet name, before comparing.
			// Amounts appear as whole numbers here, unlike the grid export.
			assertEquals("Region\tAMOUNT\nWest\t160\nEast\t120\nEast\t90\nWest\t75\nNorth\t50\nNorth\t40\n", new XSSFExcelExtractor(wb).getText().replaceFirst("^.*\n", ""));
		}
	}

	@Test
	public void templateExportIsCancelledThroughItsKey() throws Exception
	{
		// The query sleeps for ten seconds, so the job is still running when the cancel is sent.
		String report = "<Document><ReportInfo ReportCode=\"RPT_SAMPLE\"/><DataSources><Data Id=\"DS1\" Name=\"Slow\" ConnectionCode=\"SAMPLE\"><Params/>"
			+ "<SQL>SELECT 1 AS \"X\" FROM pg_sleep(10)</SQL></Data></DataSources></Document>";
		// `postLater` returns a `FutureTask`, so the request runs in the background while this
		// thread cancels it.
		FutureTask<String> reply = StudioServer.postLater("cname", "service.ExportMafService", "ukey", "maf2", "inputxml", report, "templateXml", "<Template><Fields/></Template>");
		// The cancel is posted only after `awaitQuery` returns for the sleeping statement, so it
		// targets a job already under way.
		StudioServer.awaitQuery("pg_sleep(10)");
		// The cancel names the job only by its `ukey`, "maf2".
		post("cname", "service.CancelService", "ukey", "maf2");
		// The six-second wait is shorter than the ten-second sleep, so a reply only arrives in
		// time if the cancel cut the query short.
		assertTrue(reply.get(6, TimeUnit.SECONDS).contains("Cancel"));
	}

	/** Runs an export job, checks that the download gives the file's bytes, and returns them. */
	private static byte[] export(String service, String... form) throws Exception
	{
		// Form values alternate name and value; `cname` and the service are put first, then the
		// caller's pairs follow unchanged.
		String[] all = new String[form.length + 2];
		all[0] = "cname";
		all[1] = service;
		System.arraycopy(form, 0, all, 2, form.length);
		String reply = post(all);
		// A reply without `filePath` is an error reply and is shown as the failure message.
		JsonElement filePath = JsonParser.parseString(reply).getAsJsonObject().get("filePath");
		assertTrue(filePath != null, reply);
		// `filePath` is relative to the report path.
		byte[] bytes = Files.readAllBytes(new File(XMatrix.PATH_REPORTPATH, filePath.getAsString()).toPath());
		// The download goes through `Studio.maf` with `DownloadService`; `fileName` is arbitrary.
		// A non-200 answer gives null and fails the comparison.
		assertArrayEquals(bytes, get("/servlet/Studio.maf?cname=service.DownloadService&fileName=x&filePath=" + filePath.getAsString()));
		return bytes;
	}

	@Test
	public void downloadMafServesReportFilesOnly() throws Exception
	{
		// `start` is called before writing so the report folder is in place; `get` also calls it
		// to obtain the base URL.
		StudioServer.start();
		File image = new File(XMatrix.PATH_REPORTPATH, "WEB_IMAGES/dl.png");
		image.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", image);
		// `resourceno` is a path relative to the report path.
		assertArrayEquals(Files.readAllBytes(image.toPath()), get("/servlet/Download.maf?resourceno=WEB_IMAGES/dl.png&flag=9"));
		// The served file is still on disk after the download.
		assertTrue(image.exists());
		// A path that climbs out of the report path to a compiled test class must not be answered
		// with 200.
		assertEquals(null, get("/servlet/Download.maf?resourceno=../test-classes/com/gallarel/istudio/service/ExportServicesTest.class"));
	}

	/** The body of a GET without cookies; null unless 200. */
	private static byte[] get(String path) throws Exception
	{
		// A new client per call, so no session cookie is sent; the base URL comes from
		// `StudioServer.start()`.
		HttpResponse<byte[]> res = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(StudioServer.start() + path)).build(),
			HttpResponse.BodyHandlers.ofByteArray());
		return res.statusCode() == 200 ? res.body() : null;
	}
}
