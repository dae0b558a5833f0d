/*
 * Tests the OLAP servlet /servlet/Olap.maf when it is called directly, and the mode where the
 * studio's OLAP_DAEMON option points at that servlet so the engine is reached over HTTP. Some
 * tests check the servlet's own work types: log view, config read and write, cache purge and
 * serving an export file. Others switch OLAP_DAEMON to the servlet URL and run cubes, exports,
 * cancels and admin services through it. The @AfterEach reset to "none" keeps that HTTP mode from
 * leaking into later tests. Cube XML, exec forms, cell lookup and log reading come from
 * OlapServiceTest helpers.
 */
package com.gallarel.istudio.olap;

import static com.gallarel.istudio.StudioServer.post;
import static com.gallarel.istudio.olap.OlapServiceTest.SLOW_SQL;
import static com.gallarel.istudio.olap.OlapServiceTest.SQL;
import static com.gallarel.istudio.olap.OlapServiceTest.cell;
import static com.gallarel.istudio.olap.OlapServiceTest.cube;
import static com.gallarel.istudio.olap.OlapServiceTest.exec;
import static com.gallarel.istudio.olap.OlapServiceTest.execForm;
import static com.gallarel.istudio.olap.OlapServiceTest.log;
import static com.gallarel.istudio.StudioServer.send;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gallarel.istudio.StudioServer;
import com.gallarel.olap.service.ServiceVariables;
import com.gallarel.service.olap.ApplicationConfig;
import com.google.gson.JsonParser;

/** Olap.maf on its own, and the HTTP mode: OLAP_DAEMON = this application's Olap.maf. */
public class OlapAdminTest
{
	/**
	 * Runs the shared OLAP context setup, so this class also works when it runs on its own.
	 */
	@BeforeAll
	public static void context() throws Exception
	{
		OlapServiceTest.context();
	}

	/**
	 * Any test may have pointed OLAP_DAEMON at the servlet, so each test ends by setting it back
	 * to "none", the in-process engine.
	 */
	@AfterEach
	public void inProcess() throws Exception
	{
		daemon("none");
	}

	static void daemon(String info) throws Exception
	{
		StudioServer.setOption("OLAP_DAEMON", info);
	}

	/**
	 * Posts name/value pairs straight to Olap.maf and returns the raw reply body decoded as UTF-8.
	 */
	static String olap(String... form) throws Exception
	{
		return new String(send("/servlet/Olap.maf", form).body(), UTF_8);
	}

	@Test
	public void logViewListsReadsAndDeletes() throws Exception
	{
		// The log has three LF-ended lines; CMD_TYPE 0 lists the files, 1 reads one and 2 deletes
		// it. A listed row is name, path and type, split by <@c@> and ended by <@r@>.
		Path f = Files.writeString(Path.of(ServiceVariables.LOG_ROOT_PATH, "o7.log"), "a\nb\nc\n");
		String list = olap("_WORK_TYPE_", "LOGVIEW", "CMD_TYPE", "0");
		assertTrue(list.contains("o7.log<@c@>" + File.separator + "o7.log<@c@>File<@r@>"), list);
		// LIMIT_ROWS 2 on "a\nb\nc\n" yields the last two lines, b and c, each ended by CRLF even
		// though the file uses LF.
		assertEquals("b\r\nc\r\n", olap("_WORK_TYPE_", "LOGVIEW", "CMD_TYPE", "1", "FILE_PATH", "/o7.log", "LIMIT_ROWS", "2"));
		assertEquals("<@OK@>", olap("_WORK_TYPE_", "LOGVIEW", "CMD_TYPE", "2", "FILE_PATH", "/o7.log"));
		assertFalse(Files.exists(f));
	}

	@Test
	public void configWriteChangesOnlyExistingKeysAndKeepsABackup() throws Exception
	{
		String read = olap("_WORK_TYPE_", "CONFIG_READ");
		assertTrue(read.contains("[\"daemon.xmx\",\"-Xmx1g\"]") && read.endsWith(",\"status\":0}"), read);
		// DATA holds two key/value rows. The known key daemon.xmx is rewritten, no.such.key is
		// dropped, and the status is still 0.
		assertEquals("{\"status\":0}", olap("_WORK_TYPE_", "CONFIG_WRITE", "DATA", "daemon.xmx<@c@>-Xmx900m<@r@>no.such.key<@c@>1"));
		Path conf = Path.of(ApplicationConfig.getApplicationConfigFilePath());
		String text = Files.readString(conf);
		assertTrue(text.contains("\ndaemon.xmx=-Xmx900m\n") && !text.contains("no.such.key"), text);
		// A file in the config directory whose name starts with "application.conf_" counts as the
		// backup written by CONFIG_WRITE.
		boolean backup = false;
		for (String name : conf.getParent().toFile().list())
			backup |= name.startsWith("application.conf_");
		assertTrue(backup);
		// Puts back -Xmx1g so later tests read the same value as before.
		olap("_WORK_TYPE_", "CONFIG_WRITE", "DATA", "daemon.xmx<@c@>-Xmx1g");

		// a value may hold "="
		String ibig = ApplicationConfig.getConfigString("ibig.path", "");
		// Appends "?a=b" to ibig.path; the reloaded value must keep the text after that "=" too.
		olap("_WORK_TYPE_", "CONFIG_WRITE", "DATA", "ibig.path<@c@>" + ibig + "?a=b");
		ApplicationConfig.ReadConfig(true);
		assertEquals(ibig + "?a=b", ApplicationConfig.getConfigString("ibig.path", ""));
		// Restores ibig.path and reloads, so later tests see the original URL.
		olap("_WORK_TYPE_", "CONFIG_WRITE", "DATA", "ibig.path<@c@>" + ibig);
		ApplicationConfig.ReadConfig(true);
	}

	@Test
	public void rmCacheDeletesWhatIsOlderThanMin() throws Exception
	{
		Path dir = Files.createDirectories(Path.of(ServiceVariables.CACHE_ROOT_PATH, "O7_PURGE"));
		Path old = Files.writeString(dir.resolve("old.dat"), "x"), fresh = Files.writeString(dir.resolve("fresh.dat"), "y");
		// old.dat is dated 7,200,000 ms (120 minutes) back and fresh.dat is dated now. With MIN 60
		// only the file older than 60 minutes is removed.
		Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - 7_200_000));
		assertEquals("{\"status\":0}", olap("_WORK_TYPE_", "RM_CACHE", "MIN", "60"));
		assertFalse(Files.exists(old));
		assertTrue(Files.exists(fresh));
	}

	@Test
	public void resourcenoServesAnExportFileOnceAndRefusesOtherPaths() throws Exception
	{
		Path file = Files.createDirectories(Path.of(ServiceVariables.EXPORT_ROOT_PATH)).resolve("o7.txt");
		Files.writeString(file, "cube");
		// resourceno is the file to serve and newname the download name placed in
		// Content-Disposition; the file is gone after one download.
		HttpResponse<byte[]> res = send("/servlet/Olap.maf", "resourceno", file.toString(), "newname", "sales.txt");
		assertEquals("cube", new String(res.body(), UTF_8));
		assertEquals("attachment; filename=\"sales.txt\";", res.headers().firstValue("Content-Disposition").orElse(""));
		assertFalse(Files.exists(file));
		// The path climbs three levels out of the export root. Only the local write normalizes it;
		// the request sends the raw path and must get status 500 with the file left in place.
		String outside = ServiceVariables.EXPORT_ROOT_PATH + "/../../../o7-secret.txt";
		Path secret = Files.writeString(Path.of(outside).normalize(), "secret");
		assertEquals(500, send("/servlet/Olap.maf", "resourceno", outside, "newname", "x").statusCode());
		assertTrue(Files.exists(secret));
	}

	@Test
	public void httpModeRunsAndExportsThroughOlapMaf() throws Exception
	{
		// StudioServer.start() gives this server's base URL, so the engine reaches Olap.maf on the
		// same server.
		daemon(StudioServer.start() + "/servlet/Olap.maf");
		String res = exec("K_HTTP1", cube("Type=\"RefreshBeforeClear\"", SQL));
		// Cell (1, 3) is West under 2024 PRICE: amount 235 over quantity 21.
		assertEquals(235.0 / 21, cell(res, 1, 3), 1e-9);
		// the engine pulled the rows from Studio.maf itself
		assertTrue(log().contains("[Studio][K_HTTP1]DataSetOlapService.execute()"));
		assertTrue(log().contains("[K_HTTP1][ %%OLAP_DAEMON_PROCESS_INFO%% "));
		// the rows come from the studio named in the settings, not from the request's contextPath
		res = olap("command", "start", "contextPath", "http://127.0.0.1:9", "uKey", "K_HTTP3", "sInfo", "", "inputXml", cube("Type=\"RefreshBeforeClear\"", SQL) + "<@a@>" + SQL);
		assertEquals(235.0 / 21, cell(res, 1, 3), 1e-9, res);

		// In this mode the export path starts with UPLOAD/, unlike [OLAP_CACHE_DATA]/ in process;
		// "PK" is the zip signature every xlsx file starts with.
		res = exec("K_HTTP2", cube("Type=\"Export\" Param=\"xls\"", SQL), "workType", "Export");
		String path = JsonParser.parseString(res).getAsJsonObject().get("Path").getAsString();
		assertTrue(path.startsWith("UPLOAD/") && path.endsWith(".xlsx"), res);
		byte[] file = send("/servlet/Download.maf?resourceno=" + URLEncoder.encode(path, UTF_8)).body();
		assertEquals("PK", new String(file, 0, 2, UTF_8));
	}

	@Test
	public void httpModeCancelReachesTheDataPull() throws Exception
	{
		daemon(StudioServer.start() + "/servlet/Olap.maf");
		// A 34-second sleep, a figure no other test uses, lets awaitQuery pick out this run's
		// query in the database.
		String slow = cube("Type=\"RefreshBeforeClear\"", SLOW_SQL.replace("(30)", "(34)"));
		FutureTask<String> run = StudioServer.postLater(execForm("K_HTTP_CANCEL", slow));
		StudioServer.awaitQuery("PG_SLEEP(34)");
		// Cancels by service id #009 and the same uKey. The pending run must return E09 with
		// "Service Execute Cancel" within 20 seconds, well before the sleep ends.
		assertEquals("{\"retCode\": \"1\"}", post("cname", "service.OLAPService", "SID", "#009", "uKey", "K_HTTP_CANCEL", "inputxml", slow).trim());
		String res = run.get(20, SECONDS);
		assertTrue(res.contains("\"retCode\":\"E09\"") && res.contains("Service Execute Cancel"), res);
		assertTrue(log().contains("[Studio][K_HTTP_CANCEL]DataSetOlapService.cancel() === start"));
	}

	@Test
	public void adminServicesAnswerThroughOlapMaf() throws Exception
	{
		// One in-process run first leaves iOLAP.log and the RPT_OLAP cache for the admin services
		// to list.
		exec("K_ADM", cube("Type=\"RefreshBeforeClear\"", SQL));
		daemon(StudioServer.start() + "/servlet/Olap.maf");
		String res = post("cname", "service.olapadm.LogService", "actionKey", "log.refresh");
		assertTrue(res.contains("[\"iOLAP.log\",\"" + File.separator + "iOLAP.log\",\"File\"]"), res);
		res = post("cname", "service.olapadm.RequestAdmService", "actionKey", "cache.refresh");
		assertTrue(res.contains("{\"Depth\":\"1\",\"ReportCode\":\"RPT_OLAP\",\"Path\":\"RPT_OLAP\"}"), res);
		res = post("cname", "service.olapadm.CacheService", "actionKey", "cache.refresh");
		assertTrue(res.contains("\"ReportName\":\"Sales cube\""), res);
		// cache.delete with Path RPT_OLAP must remove that cache directory.
		assertTrue(post("cname", "service.olapadm.CacheService", "actionKey", "cache.delete", "Path", "RPT_OLAP").contains("\"retCode\":\"0\""));
		assertFalse(Files.exists(Path.of(ServiceVariables.CACHE_ROOT_PATH, "RPT_OLAP")));
		// The #101 and #102 answers carry their JSON as an escaped string inside "result".
		res = post("cname", "service.olapadm.ProcessService", "actionKey", "#101");
		assertEquals("{\"result\":\"{\\\"status\\\":0,\\\"killed\\\":0}\"}", res);
		assertEquals("{\"result\":\"{\\\"status\\\":0}\"}", post("cname", "service.olapadm.ProcessService", "actionKey", "#102"));
	}
}
