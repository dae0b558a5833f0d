/*
 * Starts one embedded Jetty server shared by every test in the JVM, and offers the HTTP and
 * database helpers the tests share. start runs the database setup script, points XMatrix's report
 * and log paths into target, copies the shipped reports there and deploys src/main/webapp under
 * /matrix. Every request helper calls start first, so the first helper used starts the server. One
 * HttpClient with a cookie manager carries the servlet session cookie across requests. Proxy stubs
 * give in-process callers an ADMIN session, and query reads the test database directly over JDBC.
 */
package com.gallarel.istudio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import com.gallarel.common.XMatrix;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * The web application as the start command runs it (web.xml plus the sign-in stand-in), on a free
 * port, against the test database gallarel_test loaded from the shipped schema and seed, with a
 * report folder laid out as the war ships it.
 */
public final class StudioServer
{
	/**
	 * Base URL of the started application; it is non-null once start has run, so later calls
	 * return at once.
	 */
	private static String base;
	private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/**
	 * Synchronized, so threads from postLater or async that call start together still get a single
	 * server.
	 */
	public static synchronized String start() throws Exception
	{
		if (base != null)
			return base;
		// inheritIO shows the script's output in the build log, and a non-zero exit stops start
		// before any server is built.
		Process p = new ProcessBuilder("bash", "src/main/db/setup.sh", "gallarel_test").inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("database setup failed");
		// These are set before the server starts, because with parent-first loading the servlets
		// read these same XMatrix fields.
		XMatrix.PATH_REPORTPATH = new File("target/test-reports").getAbsolutePath();
		XMatrix.PATH_LOGERPATH = new File("target/test-logs").getAbsolutePath();
		copy(new File("src/main/webapp/reports"), new File(XMatrix.PATH_REPORTPATH));
		// Port 0 lets the system pick a free port, which is read back from the connector once the
		// server has started.
		Server server = new Server(0);
		WebAppContext ctx = new WebAppContext("src/main/webapp", "/matrix");
		ctx.setOverrideDescriptor("../stubs/jetty/override-web.xml");
		// Parent-first class loading makes the application use the test class path's classes, so
		// statics set here and in the tests are the ones the servlets see.
		ctx.setParentLoaderPriority(true);
		server.setHandler(ctx);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/matrix";
		return base;
	}

	/**
	 * Recursively copies from into to, replacing files of the same name and keeping extra files
	 * already in to. from must be a directory, because listFiles answers null otherwise and the
	 * loop throws.
	 */
	private static void copy(File from, File to) throws Exception
	{
		to.mkdirs();
		for (File f : from.listFiles())
		{
			if (f.isDirectory())
				copy(f, new File(to, f.getName()));
			else
				Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** POSTs the form (name, value, name, value …) to a servlet of the application, e.g. /servlet/Olap.maf. */
	public static HttpResponse<byte[]> send(String servlet, String... form) throws Exception
	{
		StringBuilder body = new StringBuilder();
		// form holds name, value pairs, so its length must be even, and only values are
		// URL-encoded. For example, ("a", "1 2", "b", "x&y") gives a=1+2&b=x%26y.
		for (int i = 0; i < form.length; i += 2)
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		HttpRequest req = HttpRequest.newBuilder(URI.create(start() + servlet))
			.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
			.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		// The shared CLIENT sends back the session cookie set by earlier calls.
		return CLIENT.send(req, HttpResponse.BodyHandlers.ofByteArray());
	}

	/** POSTs the form to Studio.maf and returns the body. */
	public static String post(String... form) throws Exception
	{
		return new String(send("/servlet/Studio.maf", form).body(), StandardCharsets.UTF_8);
	}

	/** post(form) on a thread of its own. */
	public static FutureTask<String> postLater(final String... form)
	{
		return async(new Callable<String>()
		{
			public String call() throws Exception
			{
				return post(form);
			}
		});
	}

	/**
	 * Runs the callable on a new thread. get on the returned task waits for the result or rethrows
	 * the failure wrapped in ExecutionException.
	 */
	public static <T> FutureTask<T> async(Callable<T> c)
	{
		FutureTask<T> task = new FutureTask<T>(c);
		new Thread(task).start();
		return task;
	}

	/** POSTs the fields to Studio.maf as multipart/form-data, with the file part "file" when fileName is set. */
	public static HttpResponse<String> postMultipart(String fileName, byte[] file, String... form) throws Exception
	{
		// The boundary is fixed and field values are written raw, so no value may contain a line
		// starting with this boundary.
		String b = "----studio-test";
		StringBuilder head = new StringBuilder();
		for (int i = 0; i < form.length; i += 2)
			head.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(form[i]).append("\"\r\n\r\n").append(form[i + 1]).append("\r\n");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (fileName != null)
		{
			head.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
				.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			body.write(head.toString().getBytes(StandardCharsets.UTF_8));
			body.write(file);
			// The file part is always last, and restarting head with CRLF ends the file bytes
			// before the closing boundary line.
			head = new StringBuilder("\r\n");
		}
		head.append("--").append(b).append("--\r\n");
		body.write(head.toString().getBytes(StandardCharsets.UTF_8));
		HttpRequest req = HttpRequest.newBuilder(URI.create(start() + "/servlet/Studio.maf"))
			.header("Content-Type", "multipart/form-data; boundary=" + b)
			.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
		return CLIENT.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	/** Rows of table t of a dataset reply, cells joined by "|". */
	public static List<String> rows(String reply, String t)
	{
		List<String> rows = new ArrayList<String>();
		// Expects the reply shape items.<t>.DATA, an array of row arrays; each cell is read with
		// getAsString.
		for (JsonElement r : JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("items").getAsJsonObject(t).getAsJsonArray("DATA"))
		{
			StringBuilder row = new StringBuilder();
			for (JsonElement cell : (JsonArray) r)
				row.append(row.length() == 0 ? "" : "|").append(cell.getAsString());
			rows.add(row.toString());
		}
		return rows;
	}

	/** A session of the seed user ADMIN, as a grid host hands it in. */
	public static HttpSession session()
	{
		return stub(HttpSession.class, null);
	}

	/** A request whose getSession() answers session. */
	public static HttpServletRequest request(HttpSession session)
	{
		return stub(HttpServletRequest.class, session);
	}

	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, final HttpSession session)
	{
		// Every call goes to this handler. Methods returning boolean answer false, getSession
		// answers session, getId answers GRID, getAttribute("USER_CODE") answers ADMIN, and
		// everything else answers null. A method with another primitive return type must not be
		// called, since a proxy returning null for it throws NullPointerException.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] a)
			{
				if (m.getReturnType() == boolean.class)
					return Boolean.FALSE;
				if (m.getName().equals("getSession"))
					return session;
				if (m.getName().equals("getId"))
					return "GRID";
				return m.getName().equals("getAttribute") && "USER_CODE".equals(a[0]) ? "ADMIN" : null;
			}
		});
	}

	/** Waits up to 10 s until the database runs a statement whose text holds fragment (any case). */
	public static void awaitQuery(String fragment) throws Exception
	{
		// UPPER on both sides makes the match case-insensitive, so PG_SLEEP(30) finds
		// pg_sleep(30). Excluding pg_backend_pid() keeps the polling connection itself from
		// counting.
		String active = "SELECT COUNT(*) FROM pg_stat_activity WHERE state = 'active' AND STRPOS(UPPER(query), UPPER(?)) > 0 AND pid <> pg_backend_pid()";
		// Polls at most 100 times, 100 ms apart, then returns without failing; the caller's later
		// assertions show a timeout.
		for (int i = 0; i < 100 && "0".equals(query(active, fragment)); i++)
			Thread.sleep(100);
	}

	/** The first column of the first row of a query on the test database, with its ? bound to args. */
	public static String query(String sql, String... args) throws Exception
	{
		// Opens a fresh connection per call, as user postgres with an empty password, on the URL
		// that XMatrix holds as DBMS_URL.
		try (Connection con = DriverManager.getConnection(XMatrix.get("DBMS_URL", ""), "postgres", "");
			PreparedStatement ps = con.prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
				ps.setString(i + 1, args[i]);
			// executeQuery needs a statement that yields a result set, which is why updates and
			// deletes sent through query end in RETURNING 1.
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Sets a repository option (MTX_OPTION). */
	public static void setOption(String code, String value) throws Exception
	{
		// An unknown code updates no row and raises no error.
		query("UPDATE MTX_OPTION SET OPTION_VALUE = ? WHERE OPTION_CODE = ? RETURNING 1", value, code);
	}
}
