/*
 * Exercises the dataset services over Studio.maf with XML and JSON report documents loaded from
 * the /datasets test resources. It also exercises the executor classes called directly through
 * IGridExecuteSupport, IDataSourceExecuteSupport and ICancelSupport. Replies are reduced to
 * "|"-joined rows with StudioServer.rows, and database state is checked or cleaned with
 * StudioServer.query. Slow variants cross join pg_sleep so a cancel can be sent while the query is
 * known to be running. Each variant uses its own number of seconds, so awaitQuery matches only its
 * own statement.
 */
package com.gallarel.istudio.service;

import static com.gallarel.istudio.StudioServer.post;
import static com.gallarel.istudio.StudioServer.query;
import static com.gallarel.istudio.StudioServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import com.gallarel.Data.DataSet;
import com.gallarel.Data.ICancelSupport;
import com.gallarel.Data.IDataSourceExecuteSupport;
import com.gallarel.Data.IGridExecuteSupport;
import com.gallarel.Data.Packet;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.StudioServer;

/** Report datasets on the sample table SAMPLE_SALES (data source SAMPLE), the studio's lists, the grid library's calls. */
public class DataSetServicesTest
{
	private static String doc(String name) throws Exception
	{
		// Reads a test class-path resource as UTF-8; an absent name makes getResourceAsStream
		// answer null and the call throws.
		return new String(DataSetServicesTest.class.getResourceAsStream("/datasets/" + name).readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String exec(String service, String ukey, String doc) throws Exception
	{
		// Dataset services take the key as lowercase ukey, unlike the uKey of OLAPService.
		return post("cname", service, "action", "exec", "ukey", ukey, "inputxml", doc);
	}

	/**
	 * The rows sales.xml yields, in reply order, with amounts at two decimals.
	 */
	private static final List<String> NORTH_EAST = Arrays.asList("East|A|2023|100.00", "East|A|2024|120.00", "East|B|2023|80.00", "East|B|2024|90.00",
		"North|A|2024|50.00", "North|B|2024|40.00");

	@Test
	public void execBindsXmlParameters() throws Exception
	{
		assertEquals(NORTH_EAST, rows(exec("service.DataSetService", "X1", doc("sales.xml")), "DS1"));
		// DataExecutorService must answer the same rows as DataSetService for the same document.
		assertEquals(NORTH_EAST, rows(exec("service.DataExecutorService", "X2", doc("sales.xml")), "DS1"));
		// In a NotIn filter the empty value stands for null: East and blank regions are left out.
		String notEast = doc("sales.xml").replace("\"SAMPLE\">", "\"SAMPLE\" DistinctColumnName=\"REGION\">").replace("SELECT REGION", "SELECT REGION AS \"REGION\"").replace("</Params>",
			"</Params><Filters><Filter Type=\"0\" ColumnName=\"REGION\" Operator=\"NotIn\"><Condition Value=\"East\"/><Condition Value=\"\"/></Filter></Filters>");
		// The expected single-cell row shows the reply narrowed to the REGION column named by
		// DistinctColumnName.
		assertEquals(Arrays.asList("North"), rows(exec("service.DataSetService", "X3", notEast), "DS1"));
	}

	@Test
	public void execPagesJsonReportAndCountsIt() throws Exception
	{
		String json = doc("sales.json");
		assertEquals(Arrays.asList("North|B|4", "North|A|5", "West|B|5", "East|B|9"), rows(exec("service.DataSetService", "J1", json), "DS1"));
		// With UseOrFilter, each word of Keyword is one alternative, so rows whose REGION matches
		// North or West are kept.
		String filtered = json.replace("\"Params\"", "\"AfterFilters\": [{\"Type\": \"S\", \"ColumnName\": \"REGION\", \"Keyword\": \"North West\", \"Operator\": \"Like\", \"UseOrFilter\": \"true\"}], \"Params\"");
		assertEquals(Arrays.asList("North|B|4", "North|A|5", "West|B|5", "West|A|16"), rows(exec("service.DataSetService", "J2", filtered), "DS1"));
		// totcnt counts the whole query, 6, as a decimal string, while exec returned only four
		// rows.
		assertEquals("{\"items\": {\"TOTAL_COUNT\": \"6.0\"}}", post("cname", "service.DataSetService", "action", "totcnt", "ukey", "J3", "inputxml", json));
	}

	@Test
	public void failingSqlAndUnknownConnectionAnswerErrorCodes() throws Exception
	{
		int debug = XMatrix.DEBUG;
		// DEBUG is raised for these calls and restored in finally, so other tests keep their
		// level.
		XMatrix.DEBUG = 3;
		try
		{
			String reply = exec("service.DataSetService", "E1", doc("sales.xml").replace("AMOUNT FROM", "PRICE FROM"));
			// A query naming a missing column answers SD_040505 with the database message, whose
			// quotes appear escaped in the reply text.
			assertTrue(reply.contains("\"retCode\":\"SD_040505\"") && reply.contains("column \\\"price\\\" does not exist"), reply);
			reply = exec("service.DataSetService", "E2", doc("sales.xml").replace("\"SAMPLE\"", "\"NOSUCH\""));
			// An unknown ConnectionCode answers SD_040307.
			assertTrue(reply.contains("\"retCode\":\"SD_040307\""), reply);
		}
		finally
		{
			XMatrix.DEBUG = debug;
		}
	}

	/** doc whose query sleeps s seconds in the database. */
	private static String slow(String doc, int s) throws Exception
	{
		// Replaces every FROM SAMPLE_SALES; for example, s = 30 gives FROM SAMPLE_SALES, (SELECT
		// pg_sleep(30)) S.
		return doc(doc).replace("FROM SAMPLE_SALES", "FROM SAMPLE_SALES, (SELECT pg_sleep(" + s + ")) S");
	}

	@Test
	public void cancelServiceStopsRunningQuery() throws Exception
	{
		FutureTask<String> run = StudioServer.postLater("cname", "service.DataSetService", "action", "exec", "ukey", "C1", "inputxml", slow("sales.xml", 30));
		StudioServer.awaitQuery("pg_sleep(30)");
		// CancelService finds the running exec by the same ukey, C1.
		assertEquals("{\"retMsg\":\"success\"}", post("cname", "service.CancelService", "ukey", "C1"));
		String reply = run.get(20, TimeUnit.SECONDS);
		// The cancelled exec answers SD_040506.
		assertTrue(reply.contains("\"retCode\":\"SD_040506\""), reply);
	}

	@Test
	public void packetSavesGridEdits() throws Exception
	{
		String packet = doc("packet.xml");
		// The ROWS placeholder in packet.xml is replaced by Row elements. RowState N inserts, and
		// the second row leaves AMOUNT and QTY out.
		assertEquals("{}", post("cname", "service.DataSetPacketService", "inputxml", packet.replace("ROWS",
			"<Row RowState=\"N\" REGION=\"South\" PRODUCT=\"A\" YEAR=\"2025\" AMOUNT=\"10\" QTY=\"1\"/><Row RowState=\"N\" REGION=\"South\" PRODUCT=\"B\" YEAR=\"2025\"/>")));
		assertEquals("2", query("SELECT COUNT(*) FROM SAMPLE_SALES WHERE REGION = 'South'"));
		post("cname", "service.DataSetPacketService", "inputxml", packet.replace("ROWS",
			"<Row RowState=\"U\" REGION=\"South\" PRODUCT=\"A\" YEAR=\"2025\" AMOUNT=\"11.5\" QTY=\"2\"/><Row RowState=\"D\" REGION=\"South\" PRODUCT=\"B\" YEAR=\"2025\"/>"));
		// Only product A remains, with AMOUNT 11.50 and QTY 2; the window count of 1 shows that
		// the D row removed B.
		assertEquals("A 11.50 2 1", query("SELECT CONCAT_WS(' ', PRODUCT, AMOUNT, QTY, COUNT(*) OVER ()) FROM SAMPLE_SALES WHERE REGION = 'South'"));
		// Removes the South rows so later runs start from the seed; RETURNING 1 gives executeQuery
		// a result.
		query("DELETE FROM SAMPLE_SALES WHERE REGION = 'South' RETURNING 1");
	}

	@Test
	public void templateAndLayoutLists() throws Exception
	{
		// Both list services answer their rows under table 001.
		assertEquals(Arrays.asList("TPL01|Sales summary|SD", "TPL02|Blank grid|SD"), rows(post("cname", "service.ReportService", "actionKey", "selectTemplateList", "moduleCodes", "SD"), "001"));
		assertEquals(Arrays.asList("LAY01|One column", "LAY02|Two columns"), rows(post("cname", "service.ReportService", "actionKey", "selectLayoutList"), "001"));
	}

	@Test
	public void languageSearchByKeyAndByName() throws Exception
	{
		String reply = post("cname", "service.LanguageService", "actionKey", "search", "searchField", "0", "searchValue", ".BTN.");
		// searchField 0 searches dictionary codes: SD.BTN.RUN comes first, and LANG_NAME_COLUMN
		// names COMMENTS2.
		assertTrue(reply.startsWith("{\"retCode\":\"0\",\"retList\":[{\"DICTIONARY_OBJECT_CODE\":\"SD.BTN.RUN\",\"COMMENTS1\":\"실행\",\"COMMENTS2\":\"Run\"},{\"DICTIONARY_OBJECT_CODE\":\"SD.BTN.SAVE\""), reply);
		assertTrue(reply.contains("\"LANG_NAME_COLUMN\":\"COMMENTS2\""), reply);
		// maxCount 1 keeps only the first match, so SD.BTN.SAVE is absent.
		reply = post("cname", "service.LanguageService", "actionKey", "search", "searchField", "0", "searchValue", ".BTN.", "maxCount", "1");
		assertTrue(reply.contains("SD.BTN.RUN") && !reply.contains("SD.BTN.SAVE"), reply);
		// searchField 1 searches names instead of codes: SD.BTN.RUN, named Run, has no e and is
		// absent.
		reply = post("cname", "service.LanguageService", "actionKey", "search", "searchField", "1", "searchValue", "e");
		assertTrue(reply.contains("MA.MENU.HOME") && reply.contains("SD.BTN.SAVE") && !reply.contains("MV.MENU.META") && !reply.contains("RUN"), reply);
	}

	private static String json(DataSet ds) throws Exception
	{
		StringWriter w = new StringWriter();
		// The DataSet writes its JSON into the StringWriter so that rows can parse it.
		ds.WriteStreamJson(new PrintWriter(w));
		return w.toString();
	}

	/** Cancels host once the database runs the query of slow(…, s); returns what run answered or threw. */
	private static String cancel(ICancelSupport host, FutureTask<String> run, int s) throws Exception
	{
		StudioServer.awaitQuery("pg_sleep(" + s + ")");
		host.Cancel();
		try
		{
			return run.get(20, TimeUnit.SECONDS);
		}
		catch (ExecutionException e)
		{
			// A cancel that surfaces as an exception is returned as its text, so callers check
			// both outcomes with contains.
			return e.getCause().toString();
		}
	}

	@Test
	public void gridLibraryCallsExecutorsThroughInterfaces() throws Exception
	{
		// Starts the server first, because the executors below run in this JVM and rely on the
		// database and XMatrix paths that start prepares.
		StudioServer.start();
		final Packet packet = new Packet();
		packet.setSession(StudioServer.session());
		// The packet supplies the ADMIN session stub and the parameter VS_YEAR for these runs.
		packet.setParam("VS_YEAR", "2023");
		IGridExecuteSupport grid = new IGridExecutorService();
		assertEquals(Arrays.asList("West|B|7", "East|B|8", "East|A|10", "West|A|15"), rows(json(grid.ExecuteDataSet(doc("sales.json"), packet)), "DS1"));
		grid.Close();

		final HttpServletRequest req = StudioServer.request(StudioServer.session());
		IDataSourceExecuteSupport source = new DataSetExecutorService();
		assertEquals(NORTH_EAST, rows(json(source.ExecuteDataSet(doc("sales.xml"), "G1", req, null)), "DS1"));
		source.Close();

		final IGridExecuteSupport slowGrid = new IGridExecutorService();
		FutureTask<String> run = StudioServer.async(new Callable<String>()
		{
			public String call() throws Exception
			{
				return json(slowGrid.ExecuteDataSet(slow("sales.json", 31), packet));
			}
		});
		// 31 and 32 seconds keep the two slow statements apart for awaitQuery. Each cancel must
		// end in Service Execute Cancel, whether answered or thrown.
		assertTrue(cancel((ICancelSupport) slowGrid, run, 31).contains("Service Execute Cancel"));
		final IDataSourceExecuteSupport slowSource = new DataSetExecutorService();
		run = StudioServer.async(new Callable<String>()
		{
			public String call() throws Exception
			{
				return json(slowSource.ExecuteDataSet(slow("sales.xml", 32), "G2", req, null));
			}
		});
		assertTrue(cancel((ICancelSupport) slowSource, run, 32).contains("Service Execute Cancel"));
	}
}
