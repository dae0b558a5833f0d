/*
 * Runs OLAP cubes through the studio's service front with the engine in process. It checks
 * computed cells, answers from the cube cache, exports, cancelling, malformed input, row answers
 * from DataSetOlapService, box styles and the grid executor. The static helpers build the cube XML
 * and exec forms, read the shared iOLAP.log and pick cells from a JSON answer; OlapAdminTest and
 * MetaSourcesTest reuse them and context(). context() must run before any OLAP call, because it
 * builds the WEB-INF tree and points XMatrix and the config at it. All tests share one server,
 * database and log file, so each request uses its own uKey for log and query matching.
 */
package com.gallarel.istudio.olap;

import static com.gallarel.istudio.StudioServer.post;
import static com.gallarel.istudio.StudioServer.send;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gallarel.Data.ICancelSupport;
import com.gallarel.Data.IOLAPExcuter;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.StudioServer;
import com.gallarel.istudio.service.OLAPDataExecutorService;
import com.gallarel.olap.service.ServiceVariables;
import com.gallarel.service.olap.ApplicationConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

/** OLAP through the studio with the engine in process (OLAP_DAEMON none). */
public class OlapServiceTest
{
	static final String SQL = "SELECT REGION, YEAR, AMOUNT, QTY FROM SAMPLE_SALES";
	/**
	 * Joining PG_SLEEP(30) keeps the query running long enough to cancel. Tests replace "(30)" so
	 * each slow query can be told apart.
	 */
	static final String SLOW_SQL = "SELECT S.REGION, S.YEAR, S.AMOUNT, S.QTY FROM SAMPLE_SALES S, PG_SLEEP(30)";

	/** Rows REGION, columns YEAR x (AMOUNT, PRICE = AMOUNT/QTY), with the measures header the studio sends back. */
	static String cube(String command, String sql)
	{
		// The caller supplies the Command attributes, such as Type. PRICE is a formula over the
		// summed AMOUNT and QTY. QTY has no Area, so it feeds the formula but is not shown.
		// #MEASURES# in the Column area puts AMOUNT and PRICE under each year.
		return "<OlapQuery><Command " + command + " OutputType=\"JSON\" ExpiredMinutes=\"-1\" UpdateMinutes=\"-1\"/><DATA_SOURCE><Document>"
			+ "<ReportInfo ReportCode=\"RPT_OLAP\"/><DataSources><Data Id=\"DS1\" Name=\"DS1\" ConnectionCode=\"SAMPLE\" Type=\"SQLText\">"
			+ "<SQL><![CDATA[" + sql + "]]></SQL><Params/></Data></DataSources></Document></DATA_SOURCE>"
			+ "<Fields><Field Key=\"REGION\" Area=\"Row\"/><Field Key=\"YEAR\" Area=\"Column\"/>"
			+ "<Field Key=\"AMOUNT\" Area=\"Data\" Category=\"Measure\" SummaryType=\"Sum\"/><Field Key=\"QTY\" Category=\"Measure\" SummaryType=\"Sum\"/>"
			+ "<Field Key=\"PRICE\" Area=\"Data\" SummaryType=\"Calculate\"><Formula><![CDATA[[AMOUNT]/[QTY]]]></Formula></Field>"
			+ "<Field Key=\"#MEASURES#\" Caption=\"Measures\" Area=\"Column\" CreateType=\"Measures\"/></Fields></OlapQuery>";
	}

	/**
	 * The OLAP side laid out as in the war (WEB-INF/classes/matrix/application.conf, the daemon jar in
	 * WEB-INF/lib/olap below the default library.path); WEB_DNSNAME names the test server.
	 */
	@BeforeAll
	public static void context() throws Exception
	{
		String base = StudioServer.start();
		Path webInf = Path.of("target/olap-context/WEB-INF").toAbsolutePath();
		Files.createDirectories(webInf.resolve("classes/matrix"));
		Files.createDirectories(webInf.resolve("lib/olap"));
		// The daemon jar is copied from the 001_gallarel module's target, so that module must
		// already be built.
		Files.copy(Path.of("target/classes/matrix/application.conf"), webInf.resolve("classes/matrix/application.conf"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Path.of("../001_gallarel/target/runnable-olap.jar"), webInf.resolve("lib/olap/runnable-olap.jar"), StandardCopyOption.REPLACE_EXISTING);
		XMatrix.PATH_CONTEXTPATH = webInf.getParent().toString();
		XMatrix.WEB_DNSNAME = base.substring("http://".length());
		ServiceVariables.CONFIG_FILE_PATH = null;
		// context() runs again from other test classes; REPLACE_EXISTING lets it overwrite the
		// copied files, and the reload picks up the paths set above.
		ApplicationConfig.ReadConfig(true);
	}

	/** The form of an OLAPService exec, then more (name, value …). */
	static String[] execForm(String uKey, String xml, String... more)
	{
		// The fixed pairs come first and the extras follow. For example, more = {"workType",
		// "Export"} gives a 10-entry form.
		String[] form = { "cname", "service.OLAPService", "action", "exec", "uKey", uKey, "inputxml", xml };
		String[] all = new String[form.length + more.length];
		System.arraycopy(form, 0, all, 0, form.length);
		System.arraycopy(more, 0, all, form.length, more.length);
		return all;
	}

	static String exec(String uKey, String xml, String... more) throws Exception
	{
		return post(execForm(uKey, xml, more));
	}

	static String log() throws Exception
	{
		// ISO-8859-1 maps every byte to a character, so reading the log cannot fail on bytes that
		// are not valid UTF-8.
		return Files.readString(Path.of(ServiceVariables.LOG_ROOT_PATH, "iOLAP.log"), StandardCharsets.ISO_8859_1);
	}

	/** Value of data cell (row, column) of a cube answer. */
	static double cell(String json, int r, int c)
	{
		// DataCells is an array of rows, each an array of cell objects with a Value; r and c count
		// from zero.
		JsonArray cells = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("DataCells");
		return cells.get(r).getAsJsonArray().get(c).getAsJsonObject().get("Value").getAsDouble();
	}

	@Test
	public void cubeIsComputedByTheDaemonThenAnsweredFromTheCache() throws Exception
	{
		String first = exec("K_CUBE1", cube("Type=\"RefreshBeforeClear\"", SQL));
		// rows East, West, North, Grand Total; columns 2023, 2024, Grand Total x (AMOUNT, PRICE)
		assertEquals(180, cell(first, 0, 0));
		assertEquals(235.0 / 21, cell(first, 1, 3), 1e-9);
		// Grand total PRICE: amount 400 + 535 = 935 over quantity 40 + 51 = 91.
		assertEquals(935.0 / 91, cell(first, 3, 5), 1e-9);
		assertTrue(log().contains("[K_CUBE1][ %%OLAP_DAEMON_PROCESS_INFO%% "));
		assertTrue(log().contains("[K_CUBE1][OlapService.readApplicationConfig()]"), "the daemon's own line");

		// Type Refresh with the same SQL must be answered from the cache. The answers must match
		// from "Fields" on, with no daemon line for K_CUBE2.
		String second = exec("K_CUBE2", cube("Type=\"Refresh\"", SQL));
		assertEquals(first.substring(first.indexOf("\"Fields\"")), second.substring(second.indexOf("\"Fields\"")));
		assertTrue(log().contains("[K_CUBE2][+++++++++++++++++++++++++ OLAP Refresh Use Cache"));
		assertTrue(!log().contains("[K_CUBE2][ %%OLAP_DAEMON_PROCESS_INFO%%"));

		// a formula reads a record value by the field's caption
		String byCaption = exec("K_CUBE3", cube("Type=\"RefreshBeforeClear\"", SQL + " ORDER BY QTY DESC")
			.replace("<Field Key=\"QTY\"", "<Field Key=\"QTY\" Caption=\"Units\"").replace("[AMOUNT]/[QTY]", "getRecordValue(\"Units\", 0)"));
		// Cell (2, 1) is North under 2023 PRICE, which the swapped formula now makes 5.
		assertEquals(5, cell(byCaption, 2, 1), byCaption);
	}

	@Test
	public void exportsXlsxAndHmlThatDownloadMafServes() throws Exception
	{
		// Stores an empty box-style set first, so every export runs with the same known styles.
		post("cname", "service.BoxStyleService", "actionKey", "upload", "xml", "<BoxStyles/>");
		// Each case is the Param, the file extension, then the bytes the file must start with.
		for (String[] c : new String[][] { { "xls", ".xlsx", "PK" }, { "hml", ".hwp", "<?xml" } })
		{
			String res = exec("K_EXP_" + c[0], cube("Type=\"Export\" Param=\"" + c[0] + "\"", SQL), "workType", "Export");
			String path = JsonParser.parseString(res).getAsJsonObject().get("Path").getAsString();
			assertTrue(path.startsWith("[OLAP_CACHE_DATA]/") && path.endsWith(c[1]), res);
			byte[] file = send("/servlet/Download.maf?resourceno=" + URLEncoder.encode(path, StandardCharsets.UTF_8)).body();
			assertEquals(c[2], new String(file, 0, c[2].length(), StandardCharsets.US_ASCII));
		}
	}

	@Test
	public void cancelStopsTheRunningRequest() throws Exception
	{
		String slow = cube("Type=\"RefreshBeforeClear\"", SLOW_SQL);
		FutureTask<String> run = StudioServer.postLater(execForm("K_CANCEL", slow));
		StudioServer.awaitQuery("PG_SLEEP(30)");
		// In process the cancel uses action "cancel" and the run ends with E99; over HTTP mode
		// (OlapAdminTest) it ends with E09.
		assertEquals("{\"retCode\": \"1\"}", post("cname", "service.OLAPService", "action", "cancel", "uKey", "K_CANCEL", "inputxml", slow).trim());
		String res = run.get(20, SECONDS);
		assertTrue(res.contains("\"retCode\":\"E99\""), res);
	}

	@Test
	public void malformedRequestAnswersE09() throws Exception
	{
		// The inputXml is cut off inside "<Command", so the XML is broken, and the reply must
		// start with retCode E09.
		String res = new String(send("/servlet/Olap.maf", "uKey", "K_E09", "sInfo", "", "inputXml", "<OlapQuery><Command<@a@>" + SQL).body(), StandardCharsets.UTF_8);
		assertTrue(res.startsWith("{\"retCode\":\"E09\""), res);
	}

	@Test
	public void dataSetOlapServiceAnswersDelimitedRows() throws Exception
	{
		// The document says UserCode ADMIN and the form says userCode OTHER. Rows come back with
		// <@c@> between columns and <@r@> after each row; East is 180 + 210 = 390.00.
		String res = post("cname", "service.DataSetOlapService", "uKey", "K_ROWS", "userCode", "OTHER", "inputxml",
			"<Document><ReportInfo ReportCode=\"RPT_OLAP\" UserCode=\"ADMIN\"/><DataSources><Data Id=\"DS1\" Name=\"DS1\" ConnectionCode=\"SAMPLE\" Type=\"SQLText\">"
				+ "<SQL><![CDATA[SELECT REGION, SUM(AMOUNT) AS AMOUNT FROM SAMPLE_SALES GROUP BY REGION ORDER BY REGION]]></SQL><Params/></Data></DataSources></Document>");
		assertTrue(res.contains("East<@c@>390.00<@r@>"), res);
		// The signed-in session keeps its user; the request's user code does not replace it.
		assertEquals("ADMIN", StudioServer.query("SELECT STRING_AGG(DISTINCT USER_CODE, ',') FROM MTX_AGENT_LOG WHERE HASHCODE = 'K_ROWS'"));
	}

	@Test
	public void dataSetMafAnswersTheBoxStyle() throws Exception
	{
		post("cname", "service.BoxStyleService", "actionKey", "upload", "xml", "<BoxStyles><Style Key=\"Red\"/></BoxStyles>");
		// DataSet.maf BOXSTYLE must return exactly the XML uploaded just before.
		assertEquals("<BoxStyles><Style Key=\"Red\"/></BoxStyles>", new String(send("/servlet/DataSet.maf", "_WORK_TYPE_", "BOXSTYLE").body(), StandardCharsets.UTF_8));
	}

	@Test
	public void gridLibraryHostRunsAndCancelsThroughIOLAPExcuter() throws Exception
	{
		// Builds a servlet request from a signed-in session and calls the executor directly, as
		// the grid library does.
		final HttpServletRequest req = StudioServer.request(StudioServer.session());
		final IOLAPExcuter host = new OLAPDataExecutorService();
		// Execute blocks until the query ends, so it runs on another thread; the sleep is 33
		// seconds here.
		FutureTask<String> run = StudioServer.async(new Callable<String>()
		{
			public String call() throws Exception
			{
				return host.Execute(cube("Type=\"RefreshBeforeClear\"", SLOW_SQL.replace("(30)", "(33)")), null, "K_GRID1", req, null);
			}
		});
		StudioServer.awaitQuery("PG_SLEEP(33)");
		((ICancelSupport) host).Cancel();
		String res = run.get(20, SECONDS);
		assertTrue(res.contains("E99"), res);

		// The same host then runs an export, whose Path is relative to PATH_REPORTPATH.
		res = host.Execute(cube("Type=\"Export\" Param=\"xls\"", SQL), null, "K_GRID2", req, null);
		String path = JsonParser.parseString(res).getAsJsonObject().get("Path").getAsString();
		assertTrue(Files.size(Path.of(XMatrix.PATH_REPORTPATH, path)) > 0, res);
	}
}
