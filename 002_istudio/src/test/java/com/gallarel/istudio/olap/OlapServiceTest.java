package com.gallarel.istudio.olap;

import static com.gallarel.istudio.StudioServer.post;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.StudioServer;
import com.gallarel.olap.service.ServiceVariables;
import com.gallarel.service.olap.ApplicationConfig;

public class OlapServiceTest
{
	static final String CUBE = "<OlapQuery><Command Type=\"Refresh\" OutputType=\"JSON\" ExpiredMinutes=\"-1\"/>"
		+ "<DATA_SOURCE><Document><ReportInfo ReportCode=\"RPT_OLAP\"/><DataSources><Data Id=\"DS1\" Name=\"DS1\" ConnectionCode=\"SAMPLE\" Type=\"SQLText\">"
		+ "<SQL><![CDATA[SELECT REGION, YEAR, AMOUNT, QTY FROM SAMPLE_SALES]]></SQL><Params/></Data></DataSources></Document></DATA_SOURCE>"
		+ "<Fields><Field Key=\"REGION\" Area=\"Row\"/><Field Key=\"YEAR\" Area=\"Column\"/>"
		+ "<Field Key=\"AMOUNT\" Area=\"Data\" Category=\"Measure\" SummaryType=\"Sum\"/><Field Key=\"QTY\" Category=\"Measure\" SummaryType=\"Sum\"/>"
		+ "<Field Key=\"PRICE\" Area=\"Data\" SummaryType=\"Calculate\"><Formula><![CDATA[[AMOUNT]/[QTY]]]></Formula></Field><Field Key=\"#MEASURES#\" Caption=\"Measures\" Area=\"Column\" CreateType=\"Measures\"/></Fields></OlapQuery>";

	@BeforeAll
	public static void context() throws Exception
	{
		String base = StudioServer.start();
		Path webInf = Path.of("target/olap-context/WEB-INF").toAbsolutePath();
		Files.createDirectories(webInf.resolve("classes/matrix"));
		Files.createDirectories(webInf.resolve("lib"));
		Files.copy(Path.of("target/classes/matrix/application.conf"), webInf.resolve("classes/matrix/application.conf"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Path.of("../001_gallarel/target/runnable-olap.jar"), webInf.resolve("lib/runnable-olap.jar"), StandardCopyOption.REPLACE_EXISTING);
		XMatrix.PATH_CONTEXTPATH = webInf.getParent().toString();
		XMatrix.WEB_DNSNAME = base.substring("http://".length());
		ServiceVariables.CONFIG_FILE_PATH = null;
		ApplicationConfig.ReadConfig(true);
	}

	static String olap(String... form) throws Exception
	{
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2)
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(java.net.URLEncoder.encode(form[i + 1], "UTF-8"));
		return java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(StudioServer.start() + "/servlet/Olap.maf"))
			.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
			.POST(java.net.http.HttpRequest.BodyPublishers.ofString(body.toString())).build(), java.net.http.HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	public void errors() throws Exception
	{
		System.out.println("ERR1 " + post("cname", "service.OLAPService", "action", "exec", "uKey", "K3", "inputxml", CUBE.replace("Key=\"YEAR\"", "Key=\"NOPE\"")).replaceAll("\"RootRow.*DataCells", ""));
		System.out.println("ERR2 " + post("cname", "service.OLAPService", "action", "exec", "uKey", "K4", "inputxml", CUBE.replace("Type=\"Refresh\"", "Type=\"Filter\" Param=\"NOPE\"")));
		System.out.println("ERR3 " + post("cname", "service.OLAPService", "action", "exec", "uKey", "K5", "inputxml", CUBE.replace("Type=\"Refresh\"", "Type=\"Filter\" Param=\"NOPE\"").replace("Key=\"YEAR\"", "Key=\"NOPE\"")));
		System.out.println("ERR4 " + post("cname", "service.OLAPService", "action", "exec", "uKey", "K6", "inputxml", CUBE.replace("Type=\"Refresh\"", "Type=\"Refresh\" UseHybrid=\"true\"").replace("Key=\"YEAR\"", "Key=\"NOPE\"")));
	}

	@Test
	public void exec() throws Exception
	{
		System.out.println("RESULT1 " + post("cname", "service.OLAPService", "action", "exec", "uKey", "K1", "inputxml", CUBE));
		System.out.println("RESULT2 " + post("cname", "service.OLAPService", "action", "exec", "uKey", "K2", "inputxml", CUBE));
	}
}
