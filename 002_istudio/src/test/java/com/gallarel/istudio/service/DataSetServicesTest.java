package com.gallarel.istudio.service;

import static com.gallarel.istudio.StudioServer.post;
import static com.gallarel.istudio.StudioServer.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

import com.gallarel.Data.DataSet;
import com.gallarel.Data.ICancelSupport;
import com.gallarel.Data.IDataSourceExecuteSupport;
import com.gallarel.Data.IGridExecuteSupport;
import com.gallarel.Data.Packet;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.StudioServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/** Report datasets on the sample table SAMPLE_SALES (data source SAMPLE), the studio's lists, the grid library's calls. */
public class DataSetServicesTest
{
	private static String doc(String name) throws Exception
	{
		return new String(DataSetServicesTest.class.getResourceAsStream("/datasets/" + name).readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Rows of table t of a dataset reply, cells joined by "|". */
	private static List<String> rows(String reply, String t)
	{
		List<String> rows = new ArrayList<String>();
		for (JsonElement r : JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("items").getAsJsonObject(t).getAsJsonArray("DATA"))
			rows.add(String.join("|", r.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList()));
		return rows;
	}

	private static String exec(String service, String ukey, String doc) throws Exception
	{
		return post("cname", service, "action", "exec", "ukey", ukey, "inputxml", doc);
	}

	private static final List<String> NORTH_EAST = List.of("East|A|2023|100.00", "East|A|2024|120.00", "East|B|2023|80.00", "East|B|2024|90.00",
		"North|A|2024|50.00", "North|B|2024|40.00");

	@Test
	public void execBindsXmlParameters() throws Exception
	{
		assertEquals(NORTH_EAST, rows(exec("service.DataSetService", "X1", doc("sales.xml")), "DS1"));
		assertEquals(NORTH_EAST, rows(exec("service.DataExecutorService", "X2", doc("sales.xml")), "DS1"));
	}

	@Test
	public void execPagesJsonReportAndCountsIt() throws Exception
	{
		String json = doc("sales.json");
		assertEquals(List.of("North|B|4", "North|A|5", "West|B|5", "East|B|9"), rows(exec("service.DataSetService", "J1", json), "DS1"));
		assertEquals(List.of("East|A|12", "West|A|16"), rows(exec("service.DataSetService", "J2", json.replace("\"PageIndex\": \"1\"", "\"PageIndex\": \"2\"")), "DS1"));
		assertEquals("{\"items\": {\"TOTAL_COUNT\": \"6.0\"}}", post("cname", "service.DataSetService", "action", "totcnt", "ukey", "J3", "inputxml", json));
	}

	@Test
	public void failingSqlAndUnknownConnectionAnswerErrorCodes() throws Exception
	{
		int debug = XMatrix.DEBUG;
		XMatrix.DEBUG = 3;
		try
		{
			String reply = exec("service.DataSetService", "E1", doc("sales.xml").replace("AMOUNT FROM", "PRICE FROM"));
			assertTrue(reply.contains("\"retCode\":\"SD_040505\"") && reply.contains("column \\\"price\\\" does not exist"), reply);
			reply = exec("service.DataSetService", "E2", doc("sales.xml").replace("\"SAMPLE\"", "\"NOSUCH\""));
			assertTrue(reply.contains("\"retCode\":\"SD_040307\""), reply);
		}
		finally
		{
			XMatrix.DEBUG = debug;
		}
	}

	private interface Step
	{
		void run() throws Exception;
	}

	/** doc whose query sleeps s seconds in the database. */
	private static String slow(String doc, int s) throws Exception
	{
		return doc(doc).replace("FROM SAMPLE_SALES", "FROM SAMPLE_SALES, (SELECT pg_sleep(" + s + ")) S");
	}

	/** Starts run, cancels once the database runs the query of slow(…, s), and returns what run threw or answered. */
	private static String cancelWhileRunning(int s, Callable<String> run, Step cancel) throws Exception
	{
		CompletableFuture<String> result = CompletableFuture.supplyAsync(() -> {
			try
			{
				return run.call();
			}
			catch (Exception e)
			{
				return e.toString();
			}
		});
		StudioServer.awaitQuery("pg_sleep(" + s + ")");
		cancel.run();
		return result.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void cancelServiceStopsRunningQuery() throws Exception
	{
		String reply = cancelWhileRunning(30, () -> exec("service.DataSetService", "C1", slow("sales.xml", 30)),
			() -> assertEquals("{\"retMsg\":\"success\"}", post("cname", "service.CancelService", "ukey", "C1")));
		assertTrue(reply.contains("\"retCode\":\"SD_040506\""), reply);
	}

	@Test
	public void packetSavesGridEdits() throws Exception
	{
		String packet = doc("packet.xml");
		assertEquals("{}", post("cname", "service.DataSetPacketService", "inputxml", packet.replace("ROWS",
			"<Row RowState=\"N\" REGION=\"South\" PRODUCT=\"A\" YEAR=\"2025\" AMOUNT=\"10\" QTY=\"1\"/><Row RowState=\"N\" REGION=\"South\" PRODUCT=\"B\" YEAR=\"2025\"/>")));
		assertEquals("2", query("SELECT COUNT(*) FROM SAMPLE_SALES WHERE REGION = 'South'"));
		post("cname", "service.DataSetPacketService", "inputxml", packet.replace("ROWS",
			"<Row RowState=\"U\" REGION=\"South\" PRODUCT=\"A\" YEAR=\"2025\" AMOUNT=\"11.5\" QTY=\"2\"/><Row RowState=\"D\" REGION=\"South\" PRODUCT=\"B\" YEAR=\"2025\"/>"));
		assertEquals("A 11.50 2 1", query("SELECT CONCAT_WS(' ', PRODUCT, AMOUNT, QTY, COUNT(*) OVER ()) FROM SAMPLE_SALES WHERE REGION = 'South'"));
		query("DELETE FROM SAMPLE_SALES WHERE REGION = 'South' RETURNING 1");
	}

	@Test
	public void templateAndLayoutLists() throws Exception
	{
		assertEquals(List.of("TPL01|Sales summary|SD", "TPL02|Blank grid|SD"), rows(post("cname", "service.ReportService", "actionKey", "selectTemplateList", "moduleCodes", "SD"), "001"));
		assertEquals(3, rows(post("cname", "service.ReportService", "actionKey", "selectTemplateList", "moduleCodes", "SD,MV"), "001").size());
		assertEquals(List.of("LAY01|One column", "LAY02|Two columns"), rows(post("cname", "service.ReportService", "actionKey", "selectLayoutList"), "001"));
	}

	@Test
	public void languageSearchByKeyAndByName() throws Exception
	{
		String reply = post("cname", "service.LanguageService", "actionKey", "search", "searchField", "0", "searchValue", ".BTN.");
		assertTrue(reply.startsWith("{\"retCode\":\"0\",\"retList\":[{\"DICTIONARY_OBJECT_CODE\":\"SD.BTN.RUN\",\"COMMENTS1\":\"실행\",\"COMMENTS2\":\"Run\"},{\"DICTIONARY_OBJECT_CODE\":\"SD.BTN.SAVE\""), reply);
		assertTrue(reply.contains("\"LANG_NAME_COLUMN\":\"COMMENTS2\""), reply);
		reply = post("cname", "service.LanguageService", "actionKey", "search", "searchField", "1", "searchValue", "e");
		assertTrue(reply.contains("MA.MENU.HOME") && reply.contains("SD.BTN.SAVE") && !reply.contains("MV.MENU.META") && !reply.contains("RUN"), reply);
	}

	private static HttpSession session()
	{
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
			(p, m, a) -> m.getName().equals("getAttribute") && "USER_CODE".equals(a[0]) ? "ADMIN" : null);
	}

	private static String json(DataSet ds) throws Exception
	{
		StringWriter w = new StringWriter();
		ds.WriteStreamJson(new PrintWriter(w));
		return w.toString();
	}

	@Test
	public void gridLibraryCallsExecutorsThroughInterfaces() throws Exception
	{
		StudioServer.start();
		Packet packet = new Packet();
		packet.setSession(session());
		packet.setParam("VS_YEAR", "2023");
		IGridExecuteSupport grid = new IGridExecutorService();
		assertEquals(List.of("West|B|7", "East|B|8", "East|A|10", "West|A|15"), rows(json(grid.ExecuteDataSet(doc("sales.json"), packet)), "DS1"));
		grid.Close();

		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
			(p, m, a) -> m.getName().equals("getSession") ? session() : null);
		IDataSourceExecuteSupport source = new DataSetExecutorService();
		assertEquals(NORTH_EAST, rows(json(source.ExecuteDataSet(doc("sales.xml"), "G1", req, null)), "DS1"));
		source.Close();

		IGridExecuteSupport slowGrid = new IGridExecutorService();
		assertTrue(cancelWhileRunning(31, () -> json(slowGrid.ExecuteDataSet(slow("sales.json", 31), packet)), ((ICancelSupport) slowGrid)::Cancel)
			.contains("Service Execute Cancel"));
		IDataSourceExecuteSupport slowSource = new DataSetExecutorService();
		assertTrue(cancelWhileRunning(32, () -> json(slowSource.ExecuteDataSet(slow("sales.xml", 32), "G2", req, null)),
			((ICancelSupport) slowSource)::Cancel).contains("Service Execute Cancel"));
	}
}
