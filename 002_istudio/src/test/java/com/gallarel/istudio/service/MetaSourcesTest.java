/*
 * Tests meta views, menus, dataset sources and OLAP on meta SQL against two local HTTP servers
 * started in standIns, one for meta cubes and one for iBIG. Their URLs go into XMatrix and the
 * studio options, and the OLAP test also sets ServiceVariables. meta() builds the SOAP MakeSQL
 * request, and BY_YEAR, PARAMS and CACHED are shared request parts; rows and names turn replies
 * into comparable values. Tests that point a URL at port 1 put it back in finally, so later tests
 * still reach the working servers.
 */
package com.gallarel.istudio.service;

import static com.gallarel.istudio.StudioServer.post;
import static com.gallarel.istudio.StudioServer.query;
import static com.gallarel.istudio.StudioServer.rows;
import static com.gallarel.istudio.StudioServer.setOption;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.StudioServer;
import com.gallarel.istudio.olap.OlapServiceTest;
import com.gallarel.olap.service.ServiceVariables;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import stubs.ibig.IBigServer;
import stubs.metacube.MetaCubeServer;

/** Meta views, menus, and the iBIG, meta-cube and connector sources through their stand-ins. */
public class MetaSourcesTest
{
	/**
	 * Kept so IBIGURL can be restored after metaErrors and reused by the OLAP test.
	 */
	private static String ibigUrl;

	/** A meta request on SAMPLE_SALES: the items, then the conditions. */
	static String meta(String items, String conditions)
	{
		// Every request targets MV_REGION on connection SAMPLE and cube SAMPLE_SALES. Each
		// comma-separated item becomes a MetaItem, and conditions are inserted as raw XML. An
		// empty items string still yields one MetaItem with an empty Name, since "".split(",")
		// returns one empty string.
		StringBuilder xml = new StringBuilder("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><MakeSQL xmlns=\"http://tempuri.org/\"><arg>"
			+ "<ReportCode>MV_REGION</ReportCode><ConnectionCode>SAMPLE</ConnectionCode><CubeCode>SAMPLE_SALES</CubeCode><SelectedItems>");
		for (String item : items.split(","))
			xml.append("<MetaItem Name=\"").append(item).append("\"/>");
		return xml.append("</SelectedItems><Conditions>").append(conditions).append("</Conditions></arg></MakeSQL></soap:Body></soap:Envelope>").toString();
	}

	/**
	 * BY_YEAR selects REGION and AMOUNT with YEAR bound to :VS_YEAR, which PARAMS sets to 2024;
	 * REGIONS_2024 is the expected answer, sorted by region.
	 */
	static final String BY_YEAR = meta("REGION,AMOUNT", "<Condition Name=\"YEAR\" Operator=\"=\" Value=\":VS_YEAR\"/>");
	static final String PARAMS = "<Params><Param Name=\":VS_YEAR\" ParamType=\"String\"><Value>2024</Value></Param></Params>";
	/**
	 * A UseCache dataset; metaErrors shows it depends on IBIGURL, since an unreachable IBIGURL
	 * makes it fail with -87.
	 */
	static final String CACHED = "<Document><ReportInfo ReportCode=\"RPT_SAMPLE\"/><DataSources><Data Id=\"DS1\" Name=\"Cached\" ConnectionCode=\"SAMPLE\" UseCache=\"True\">"
		+ "<SQL><![CDATA[SELECT REGION, SUM(AMOUNT) AS AMOUNT FROM SAMPLE_SALES WHERE YEAR = :VS_YEAR GROUP BY REGION ORDER BY REGION]]></SQL>" + PARAMS + "</Data></DataSources></Document>";
	static final List<String> REGIONS_2024 = Arrays.asList("East|210.00", "North|90.00", "West|235.00");

	@BeforeAll
	public static void standIns() throws Exception
	{
		StudioServer.start();
		// Port 0 lets the system pick a free port, which is read back from getAddress().
		HttpServer meta = MetaCubeServer.start(0, XMatrix.PATH_REPORTPATH);
		HttpServer ibig = IBigServer.start(0);
		String metaUrl = "http://127.0.0.1:" + meta.getAddress().getPort();
		// Two endpoints of the same meta server: /MakeSQL through XMatrix and /MetaView through
		// the studio option.
		XMatrix.PATH_METACUBEURL = metaUrl + "/MakeSQL";
		setOption("METACUBEURL", metaUrl + "/MetaView");
		ibigUrl = "http://127.0.0.1:" + ibig.getAddress().getPort() + "/ibig";
		setOption("IBIGURL", ibigUrl);
	}

	static String names(String reply, String key)
	{
		// Joins the value under key from each retList entry with commas, giving e.g.
		// "F110,MV_REGION,MV_PRODUCT".
		StringBuilder s = new StringBuilder();
		for (JsonElement e : JsonParser.parseString(reply).getAsJsonObject().getAsJsonArray("retList"))
			s.append(s.length() == 0 ? "" : ",").append(e.getAsJsonObject().get(key).getAsString());
		return s.toString();
	}

	@Test
	public void metaExecAnswersTheServersSql() throws Exception
	{
		// The returned SQL is cut from between the SQLText tags and run as a subquery. The quoted
		// "YEAR" and "QTY" require those exact upper-case column names, and the sums must be 40
		// for 2023 and 51 for 2024.
		String reply = post("cname", "service.meta.MetaCubeService", "action", "exec", "ukey", "M1", "xml", meta("YEAR,QTY", ""));
		String sql = reply.substring(reply.indexOf("<SQLText>") + "<SQLText>".length(), reply.indexOf("</SQLText>"));
		assertEquals("2023=40,2024=51", query("SELECT STRING_AGG(\"YEAR\" || '=' || \"QTY\", ',' ORDER BY \"YEAR\") FROM (" + sql + ") S"));
	}

	@Test
	public void metaQueryAndCount() throws Exception
	{
		// The 2024 rows sort East, North, West. With PageSize 2, PageIndex 2 holds only West,
		// while the total count stays 3 and comes back as "3.0".
		String page = "<Data Id=\"DS1\" ReportCode=\"MV_REGION\" ConnectionCode=\"SAMPLE\" PageSize=\"2\" PageIndex=\"2\">" + PARAMS + "</Data>";
		assertEquals(Arrays.asList("West|235.00"), rows(post("cname", "service.meta.MetaCubeService", "action", "executeQuery", "ukey", "M2", "xml", BY_YEAR, "pageXml", page), "DS1"));
		assertEquals("{\"items\":{\"TOTAL_COUNT\":\"3.0\"}}", post("cname", "service.meta.MetaCubeService", "action", "executeQuery_totcnt", "ukey", "M3", "xml", BY_YEAR, "pageXml", page).replace(" ", ""));
	}

	@Test
	public void metaLanguageList() throws Exception
	{
		// The two language codes are joined by <@lc@>; names reads the VAL of each entry.
		assertEquals("메타,실행", names(post("cname", "service.meta.MetaCubeService", "action", "getLangList", "langCodes", "SD.BTN.RUN<@lc@>MV.MENU.META"), "VAL"));
	}

	@Test
	public void menuListsReadableMetaViews() throws Exception
	{
		// sortType 1 swaps the order of MV_REGION and MV_PRODUCT, while F110 comes first both
		// times.
		assertEquals("F110,MV_REGION,MV_PRODUCT", names(post("cname", "service.meta.MenuService", "action", "searchMenu", "folderCode", "F100"), "ITEM_CODE"));
		assertEquals("F110,MV_PRODUCT,MV_REGION", names(post("cname", "service.meta.MenuService", "action", "searchMenu", "folderCode", "F100", "sortType", "1"), "ITEM_CODE"));
		assertEquals("MV_REGION", names(post("cname", "service.meta.MenuService", "action", "searchReport", "keyword", "region"), "REPORT_CODE"));
	}

	@Test
	public void metaErrors() throws Exception
	{
		String page = "<Data Id=\"DS1\" ReportCode=\"MV_REGION\" ConnectionCode=\"SAMPLE\">" + PARAMS + "</Data>";
		// PRICE is not an item of the meta cube, so the server's error text comes back in the
		// reply.
		String reply = post("cname", "service.meta.MetaCubeService", "action", "executeQuery", "ukey", "M4", "xml", meta("REGION,PRICE", ""), "pageXml", page);
		assertTrue(reply.contains("[2] Unknown meta item: PRICE"), reply);
		String url = XMatrix.PATH_METACUBEURL;
		// Port 1 is unreachable, which must give -89; the working URL is restored even when the
		// assertion fails.
		XMatrix.PATH_METACUBEURL = "http://127.0.0.1:1/MakeSQL";
		try
		{
			reply = post("cname", "service.meta.MetaCubeService", "action", "executeQuery", "ukey", "M5", "xml", BY_YEAR, "pageXml", page);
			assertTrue(reply.contains("-89"), reply);
		}
		finally
		{
			XMatrix.PATH_METACUBEURL = url;
		}
		setOption("IBIGURL", "http://127.0.0.1:1/ibig");
		try
		{
			reply = post("cname", "service.DataSetService", "action", "exec", "ukey", "M6", "inputxml", CACHED);
			assertTrue(reply.contains("\"retCode\":\"-87\""), reply);
		}
		finally
		{
			setOption("IBIGURL", ibigUrl);
		}
	}

	@Test
	public void cacheAndConnectorDatasets() throws Exception
	{
		// The iBIG answer shows one decimal (210.0), while SQL run on the connection shows two
		// (210.00).
		assertEquals(Arrays.asList("East|210.0", "North|90.0", "West|235.0"), rows(post("cname", "service.DataSetService", "action", "exec", "ukey", "I1", "inputxml", CACHED), "DS1"));
		// a first column named in Korean keeps its name
		String named = post("cname", "service.DataSetService", "action", "exec", "ukey", "I4", "inputxml", CACHED.replace("SELECT REGION,", "SELECT REGION AS \"지역\","));
		assertTrue(named.contains("\"지역\""), named);
		// SAMPLE_EXT without UseCache, filtered to AMOUNT > 100, which drops North at 90, and
		// ordered with Type 1, which puts West 235 before East 210.
		String ext = CACHED.replace("\"SAMPLE\" UseCache=\"True\"", "\"SAMPLE_EXT\"").replace("</SQL>",
			"</SQL><Filters><Filter Type=\"M\" ColumnName=\"AMOUNT\" IsAnd=\"true\"><Condition Operator=\"&gt;\" Value=\"100\"/></Filter></Filters><Orders><OrderInfo ColumnName=\"AMOUNT\" Type=\"1\"/></Orders>");
		assertEquals(Arrays.asList("West|235.00", "East|210.00"), rows(post("cname", "service.DataSetService", "action", "exec", "ukey", "I2", "inputxml", ext), "DS1"));
		// DistinctColumnName REGION leaves only the distinct region values.
		String lov = CACHED.replace("\"SAMPLE\" UseCache=\"True\"", "\"SAMPLE_EXT\" DistinctColumnName=\"REGION\"");
		assertEquals(Arrays.asList("East", "North", "West"), rows(post("cname", "service.DataSetService", "action", "exec", "ukey", "I3", "inputxml", lov), "DS1"));
	}

	@Test
	public void openedMetaViewGetsTheCubesItems() throws Exception
	{
		String mtv = "<MetaView><arg><ConnectionCode>SAMPLE</ConnectionCode><CubeCode>SAMPLE_SALES</CubeCode><SelectedItems><MetaItem Name=\"amount\"/></SelectedItems></arg></MetaView>";
		// The MTV file is uploaded as multipart, and the reply's fileNo names the file written
		// under PATH_REPORTPATH. The item "amount" must come back with the cube's column name,
		// caption and data type, plus the session's user and language.
		String reply = StudioServer.postMultipart("view.MTV", mtv.getBytes(StandardCharsets.UTF_8), "cname", "service.LocalMetaViewOpenService").body();
		String text = Files.readString(new File(XMatrix.PATH_REPORTPATH, JsonParser.parseString(reply).getAsJsonObject().get("fileNo").getAsString()).toPath());
		assertTrue(text.contains("UserID=\"ADMIN\"") && text.contains("LanguageCode=\"ko\"") && text.contains("<MetaItem Caption=\"AMOUNT\" ColumnName=\"AMOUNT\" DataType=\"2\" Name=\"amount\"/>"), text);
	}

	@Test
	public void metaSourceDatasetAndExports() throws Exception
	{
		// The dataset's SQL comes from the meta layout, BY_YEAR in CDATA, with the 2024 parameter.
		String doc = "<Document><ReportInfo ReportCode=\"MV_REGION\"/><DataSources><Data Id=\"DS1\" Name=\"Meta\" ConnectionCode=\"SAMPLE\"><MetaLayout><![CDATA["
			+ BY_YEAR + "]]></MetaLayout>" + PARAMS + "</Data></DataSources></Document>";
		assertEquals(REGIONS_2024, rows(post("cname", "service.DataExecutorService", "action", "exec", "ukey", "D1", "inputxml", doc), "DS1"));

		// A second dataset sleeps 35 seconds. CancelService with ukey D2 must end the whole
		// request within 20 seconds.
		String slow = doc.replace("</DataSources>", "<Data Id=\"DS2\" Name=\"Slow\" ConnectionCode=\"SAMPLE\"><SQL>SELECT 1 AS \"X\" FROM pg_sleep(35)</SQL><Params/></Data></DataSources>");
		FutureTask<String> run = StudioServer.postLater("cname", "service.DataExecutorService", "action", "exec", "ukey", "D2", "inputxml", slow);
		StudioServer.awaitQuery("pg_sleep(35)");
		assertEquals("{\"retMsg\":\"success\"}", post("cname", "service.CancelService", "ukey", "D2"));
		String reply = run.get(20, TimeUnit.SECONDS);
		assertTrue(reply.contains("Service Execute Cancel"), reply);

		String grid = "<Export ReportCode=\"MV_REGION\"><Controls><Control Type=\"Grid\" Name=\"g\" DSCode=\"DS1\" ConnectionCode=\"SAMPLE\"><Columns><Column Name=\"REGION\" Caption=\"Region\" Type=\"Text\"/>"
			+ "<Column Name=\"AMOUNT\" Caption=\"Amount\" Type=\"Number\"/></Columns><ParamGroups><ParamGroup Code=\"DS1\"><SQL/>" + PARAMS + "</ParamGroup></ParamGroups></Control></Controls></Export>";
		// exportType 0 writes a file named by filePath. Containing West and 235 but not 2023 shows
		// the 2024 condition from metaxml was applied.
		JsonObject csv = JsonParser.parseString(post("cname", "service.ExportService", "action", "exportMeta", "ukey", "E1", "exportType", "0", "inputxml", grid, "metaxml", BY_YEAR)).getAsJsonObject();
		String text = Files.readString(new File(XMatrix.PATH_REPORTPATH, csv.get("filePath").getAsString()).toPath(), StandardCharsets.UTF_8);
		assertTrue(text.contains("West") && text.contains("235") && !text.contains("2023"), text);

		// The MetaLayout is renamed to an unknown X element after an empty SQL, so the layout
		// reaches the service only through metaXml.
		JsonObject xlsx = JsonParser.parseString(post("cname", "service.ExportMafService", "action", "exportMeta", "ukey", "E2", "inputxml", doc.replace("<MetaLayout", "<SQL/><X").replace("</MetaLayout>", "</X>"),
			"templateXml", "<Template><Fields><Field Name=\"REGION\"/><Field Name=\"AMOUNT\"/></Fields></Template>", "metaXml", BY_YEAR)).getAsJsonObject();
		try (XSSFWorkbook wb = new XSSFWorkbook(new File(XMatrix.PATH_REPORTPATH, xlsx.get("filePath").getAsString())))
		{
			String cells = new XSSFExcelExtractor(wb).getText();
			// endsWith is used because the extractor's text may start with the sheet name.
			assertTrue(cells.endsWith("REGION\tAMOUNT\nEast\t210\nNorth\t90\nWest\t235\n"), cells);
		}
	}

	@Test
	public void olapOnMetaSqlAndOnIBig() throws Exception
	{
		// Sets up the OLAP context and gives the engine the iBIG server's URL.
		OlapServiceTest.context();
		ServiceVariables.IBIG_SERVICE_URL = ibigUrl;
		String cube = "<OlapQuery><Command Type=\"Refresh\" OutputType=\"JSON\"/><DATA_SOURCE><Document><ReportInfo ReportCode=\"MV_REGION\"/><DataSources>"
			+ "<Data Id=\"DS1\" Name=\"DS1\" ConnectionCode=\"SAMPLE\" Type=\"SQLText\"><SQL/>" + PARAMS + "</Data></DataSources></Document></DATA_SOURCE>"
			+ "<Fields><Field Key=\"REGION\" Area=\"Row\"/><Field Key=\"AMOUNT\" Area=\"Data\" Category=\"Measure\" SummaryType=\"Sum\"/></Fields></OlapQuery>";
		// metaExec fills the empty SQL from metaXml; 535 is the 2024 total, 210 + 90 + 235.
		String reply = post("cname", "service.OLAPService", "action", "metaExec", "uKey", "O1", "inputxml", cube, "metaXml", BY_YEAR);
		assertTrue(reply.contains("\"Key\":\"North\"") && reply.contains("\"Value\":535"), reply);
		// UseCache SQL for 2023 goes through iBIG; the expected total is 400 and North must not
		// appear.
		reply = post("cname", "service.OLAPService", "action", "exec", "uKey", "O2", "inputxml", cube.replace("\"SQLText\"><SQL/>",
			"\"SQLText\" UseCache=\"True\"><SQL>SELECT REGION AS \"REGION\", AMOUNT AS \"AMOUNT\" FROM SAMPLE_SALES WHERE YEAR = '2023'</SQL>"));
		assertTrue(!reply.contains("\"Key\":\"North\"") && reply.contains("\"Value\":400"), reply);
	}
}
