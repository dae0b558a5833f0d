package com.gallarel.istudio;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import com.gallarel.common.XMatrix;

/**
 * The web application as the start command runs it (web.xml plus the sign-in stand-in), on a free
 * port, against the test database gallarel_test loaded from the shipped schema and seed.
 */
public final class StudioServer
{
	private static String base;
	private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	public static synchronized String start() throws Exception
	{
		if (base != null)
			return base;
		Process p = new ProcessBuilder("bash", "src/main/db/setup.sh", "gallarel_test").inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("database setup failed");
		XMatrix.PATH_REPORTPATH = new File("target/test-reports").getAbsolutePath();
		XMatrix.PATH_LOGERPATH = new File("target/test-logs").getAbsolutePath();
		new File(XMatrix.PATH_REPORTPATH).mkdirs();
		Server server = new Server(0);
		WebAppContext ctx = new WebAppContext("src/main/webapp", "/matrix");
		ctx.setOverrideDescriptor("../stubs/jetty/override-web.xml");
		ctx.setParentLoaderPriority(true);
		server.setHandler(ctx);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/matrix";
		return base;
	}

	/** POSTs the form (name, value, name, value …) to Studio.maf and returns the body. */
	public static String post(String... form) throws Exception
	{
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2)
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		HttpRequest req = HttpRequest.newBuilder(URI.create(start() + "/servlet/Studio.maf"))
			.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
			.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		return CLIENT.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}

	/** POSTs the fields (name, value …) to Studio.maf as multipart/form-data. */
	public static String postMultipart(String... form) throws Exception
	{
		String b = "----studio-test";
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2)
			body.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(form[i]).append("\"\r\n\r\n").append(form[i + 1]).append("\r\n");
		body.append("--").append(b).append("--\r\n");
		HttpRequest req = HttpRequest.newBuilder(URI.create(start() + "/servlet/Studio.maf"))
			.header("Content-Type", "multipart/form-data; boundary=" + b)
			.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build();
		return CLIENT.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}

	/** Waits up to 10 s until the database runs a statement whose text holds fragment (any case). */
	public static void awaitQuery(String fragment) throws Exception
	{
		String active = "SELECT COUNT(*) FROM pg_stat_activity WHERE state = 'active' AND query ILIKE '%" + fragment + "%' AND pid <> pg_backend_pid()";
		for (int i = 0; i < 100 && "0".equals(query(active)); i++)
			Thread.sleep(100);
	}

	/** The first column of the first row of a query on the test database. */
	public static String query(String sql) throws Exception
	{
		try (Connection con = DriverManager.getConnection(XMatrix.get("DBMS_URL", ""), "postgres", "");
			ResultSet rs = con.createStatement().executeQuery(sql))
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
