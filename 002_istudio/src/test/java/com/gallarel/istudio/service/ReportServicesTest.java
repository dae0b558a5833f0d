/*
 * Saves, copies, opens and stores reports through the studio's service front, then checks the
 * database rows and files each service writes. Report bodies come from the /reports/ test
 * resources through report(), and most services receive the user id ADMIN encrypted with Crypt.
 * Replies are checked as return codes, SQL query results or single JSON fields read with field().
 */
package com.gallarel.istudio.service;

import static com.gallarel.istudio.StudioServer.post;
import static com.gallarel.istudio.StudioServer.postMultipart;
import static com.gallarel.istudio.StudioServer.query;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Report save, save as, open, local files and modules through the front controller. */
public class ReportServicesTest
{
	/**
	 * Services take userId in this encrypted form; the external save instead uses the EnUserId
	 * that #001 returns.
	 */
	private static final String USER = new Crypt().getEncrypt("ADMIN");

	@Test
	public void saveSaveAsAndOpenInMgtMode() throws Exception
	{
		String xml = report("two-datasets.xml");
		assertTrue(post("cname", "service.SaveReport", "action", "studio", "inputxml", xml, "userId", USER).contains("\"retCode\":\"0\""));
		assertTrue(postMultipart(null, null, "cname", "service.SaveReportMultipart", "action", "studio", "inputxml", report("one-dataset.json"), "userId", USER).body().contains("\"retCode\":\"0\""));
		// One row packs the report path with the counts of datasets, columns and parameters. The
		// expected value is ADM_REPORTS/RPT_XML.mtsd with 2, 2 and 1.
		assertEquals("ADM_REPORTS/RPT_XML.mtsd 2 2 1", query("SELECT REPORT_PATH || ' ' || (SELECT COUNT(*) FROM MTX_SQL S WHERE S.REPORT_CODE = R.REPORT_CODE) || ' '"
			+ " || (SELECT COUNT(*) FROM MTX_SQL_COLUMN C WHERE C.REPORT_CODE = R.REPORT_CODE) || ' ' || (SELECT COUNT(*) FROM MTX_SQL_PARAM P WHERE P.REPORT_CODE = R.REPORT_CODE)"
			+ " FROM MTX_REPORT R WHERE REPORT_CODE = 'RPT_XML'"));
		assertEquals("LBL_TITLE", query("SELECT DICT_CODE FROM MTX_LANG_DICT_LINK WHERE REPORT_CODE = 'RPT_XML'"));
		assertEquals("2", query("SELECT COUNT(*) FROM MTX_SQL_ATTR_META WHERE REPORT_CODE = 'RPT_XML'"));
		assertEquals("total", query("SELECT MODULE_SUBJECT FROM MTX_MODULE_USE_REPORT WHERE REPORT_CODE = 'RPT_JSON'"));
		assertTrue(new File(XMatrix.PATH_REPORTPATH, "SERVER_SCRIPT/RPT_XML/onLoad.js").isFile());

		// save as: the target comes without SQL and gets the source's
		String copy = xml.replace("RPT_XML", "RPT_COPY").replaceAll("<SQL>.*</SQL>", "");
		assertTrue(post("cname", "service.SaveAsReport", "inputxml", copy, "userId", USER, "frReportCode", "RPT_XML").contains("\"retCode\":\"0\""));
		assertEquals("SELECT PRODUCT FROM SAMPLE_SALES", query("SELECT SQL_TEXT FROM MTX_SQL WHERE REPORT_CODE = 'RPT_COPY' AND SQL_ID = 'DS2'"));
		// The multipart save-as to RPT_RO is refused with SD_010402.
		assertTrue(postMultipart(null, null, "cname", "service.SaveAsReportMultipart", "inputxml", copy.replace("RPT_COPY", "RPT_RO"), "userId", USER, "frReportCode", "RPT_XML")
			.body().contains("\"retCode\":\"SD_010402\""));

		String opened = post("cname", "service.OpenReport", "mode", "mgt", "reportCode", "RPT_COPY");
		// In mgt mode the copy opens as XML with its dataset ids but no SQL text, while the JSON
		// report opens as JSON.
		assertTrue(opened.contains("ReportName=\"Xml report\"") && opened.contains("Id=\"DS2\"") && !opened.contains("SAMPLE_SALES"), opened);
		assertTrue(post("cname", "service.OpenReport", "mode", "mgt", "reportCode", "RPT_JSON").contains("\"ReportName\":\"Json report\""));
	}

	@Test
	public void openAndSaveErrors() throws Exception
	{
		assertTrue(post("cname", "service.OpenReport", "mode", "view", "type", "report", "reportCode", "RPT_RO").contains("<retCode>SD_020410</retCode>"));
		assertTrue(post("cname", "service.OpenReport", "mode", "design", "type", "report", "reportCode", "RPT_RO").contains("<retCode>SD_020411</retCode>"));
		assertTrue(post("cname", "service.OpenReport", "mode", "mgt", "reportCode", "NO_SUCH").contains("<retCode>SD_020210</retCode>"));
		// A save with no inputxml is refused with SD_010111.
		assertTrue(post("cname", "service.SaveReport", "action", "studio", "userId", USER).contains("\"retCode\":\"SD_010111\""));
		// a JSON report without its name is refused, as an XML one is
		String noName = post("cname", "service.SaveReport", "action", "studio", "inputxml", report("one-dataset.json").replace(",\"ReportName\":\"Json report\"", ""), "userId", USER);
		assertTrue(noName.contains("\"retCode\":\"SD_010132\""), noName);
	}

	@Test
	public void metaViewSave() throws Exception
	{
		assertTrue(post("cname", "service.SaveReport", "action", "metaView", "reportCode", "MV1", "reportName", "Meta", "folderCode", "F001",
			"metaReportCodes", "M1,M2", "inputxml", "<MetaView/>").contains("\"retCode\":\"0\""));
		assertEquals("MV 2", query("SELECT MODULE_CODE || ' ' || (SELECT COUNT(*) FROM MTX_META_USE_REPORT WHERE MTX_META_VIEWER_REPORT_CODE = 'MV1') FROM MTX_REPORT WHERE REPORT_CODE = 'MV1'"));
		assertTrue(new File(XMatrix.PATH_REPORTPATH, "F001/MV1.mtv").isFile());
	}

	@Test
	public void externalCodesAndSave() throws Exception
	{
		// #001 returns the SQL encrypted, a generated report code starting "REP", a dataset code
		// starting "DS" and an encrypted user id.
		JsonObject codes = JsonParser.parseString(post("cname", "service.external.ReportService", "action", "#001", "sql", "SELECT 1", "userId", "ADMIN")).getAsJsonObject();
		assertEquals("SELECT 1", new Crypt().getDecrypt(codes.get("EncryptSql").getAsString()));
		assertTrue(codes.get("ReportCode").getAsString().startsWith("REP") && codes.get("DsCode").getAsString().startsWith("DS"));
		String json = report("one-dataset.json").replace("RPT_JSON", "RPT_EXT");
		assertTrue(post("cname", "service.external.ReportService", "action", "#002", "inputxml", json, "userId", codes.get("EnUserId").getAsString()).contains("\"retCode\":\"0\""));
		assertEquals("1", query("SELECT COUNT(*) FROM MTX_SQL WHERE REPORT_CODE = 'RPT_EXT'"));
	}

	@Test
	public void localSaveUploadAndOpen() throws Exception
	{
		String json = report("one-dataset.json");
		HttpResponse<String> saved = postMultipart(null, null, "cname", "service.LocalSaveService", "mode", "design", "saveName", "r", "inputxml", json);
		// The saved file arrives as an attachment named r.mtsd. Uploading it back gives a fileNo,
		// and opening that must return the JSON unchanged.
		assertTrue(saved.headers().firstValue("Content-Disposition").orElse("").contains("r.mtsd"));
		String fileNo = field(postMultipart("r.mtsd", saved.body().getBytes(UTF_8), "cname", "service.LocalTempUploadService").body(), "fileNo");
		assertEquals(json, post("cname", "service.LocalOpenService", "tempNo", fileNo));
		// the service deletes the temp file after the reply is sent
		for (int i = 0; i < 50 && new File(XMatrix.PATH_REPORTPATH, fileNo).exists(); i++)
			Thread.sleep(20);
		assertTrue(post("cname", "service.LocalOpenService", "tempNo", fileNo).contains("<retCode>-99</retCode>"));
	}

	@Test
	public void moduleRegisterAndScript() throws Exception
	{
		assertTrue(post("cname", "service.ModuleService", "actionKey", "insert", "module", "{\"Code\":\"MOD9\",\"ScriptText\":\"return a;\"}").contains("\"retCode\":\"1\""));
		// A module code followed by two <@t@> pairs. The pair 1<@t@>x comes out as the quoted "x"
		// and 2<@t@>7 as the bare 7 in the call of the wrapped script.
		String reply = post("cname", "service.ModuleScriptService", "modules", "MOD9<@c@>1<@t@>x<@n@>2<@t@>7");
		assertEquals("(function() { \r\n return a; \r\n })(\"x\",7); \r\n ", field(reply, "ModuleScriptText"));
	}

	private static String report(String name) throws Exception
	{
		// Trimmed so the text matches what the services return; a missing resource makes
		// getResourceAsStream return null and readAllBytes fail.
		return new String(ReportServicesTest.class.getResourceAsStream("/reports/" + name).readAllBytes(), UTF_8).trim();
	}

	private static String field(String json, String name)
	{
		return JsonParser.parseString(json).getAsJsonObject().get(name).getAsString();
	}
}
