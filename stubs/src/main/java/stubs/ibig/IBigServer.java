package stubs.ibig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.gallarel.common.jco.Generator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the maker's iBIG cache server, which is not part of this code. The studio
 * (iBigServerConnector, repository option IBIGURL) and the OLAP engine (application.conf ibig.path)
 * POST it a text/xml request
 * CacheSQL{BaseSQL, ExtendSQL, [EXT_SQL_PART_1, EXT_SQL_PART_2], ExecuteInfo@ReportCode@CacheInfo@Type@Connection@User@UsePage@CurrentPage@PageSize}.
 * The query run is ExtendSQL with {@ORIGINAL_SQL@} replaced by BaseSQL (Type Default) or with
 * {@EXT_SQL_PART_1@}/{@EXT_SQL_PART_2@} replaced by the parts (Type With), BaseSQL alone when
 * ExtendSQL is empty, on the data source Connection; UsePage True keeps page CurrentPage (from 1)
 * of PageSize rows. The answer is text: name<@c@>type<@t@>…<@end of schema@> (type 5 number,
 * 135 date, 200 text), then one row per line v<@c@>v<@r@> (null = <@null@>), then <@eof@>; a
 * failure is the line <@e@>message after an empty first line.
 *
 * Start: java -cp stubs/target/classes:&lt;stubs' dependencies&gt; stubs.ibig.IBigServer [port (18082)]; the
 * data sources are read through the repository settings (DBMS_URL).
 */
public class IBigServer
{
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18082;
		start(port);
		System.out.println("IBigServer on http://127.0.0.1:" + port + "/ibig");
	}

	/** Starts the server on 127.0.0.1:port (0 = a free port), path /ibig. */
	public static HttpServer start(int port) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ibig", new HttpHandler()
		{
			public void handle(HttpExchange ex)
			{
				answer(ex);
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange ex)
	{
		StringBuilder out = new StringBuilder();
		try (InputStream in = ex.getRequestBody())
		{
			Element req = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes())).getDocumentElement();
			Element info = (Element) req.getElementsByTagName("ExecuteInfo").item(0);
			String sql = text(req, "ExtendSQL");
			if (sql.trim().length() == 0)
				sql = text(req, "BaseSQL");
			else if ("With".equals(info.getAttribute("Type")))
				sql = sql.replace("{@EXT_SQL_PART_1@}", text(req, "EXT_SQL_PART_1")).replace("{@EXT_SQL_PART_2@}", text(req, "EXT_SQL_PART_2"));
			else
				sql = sql.replace("{@ORIGINAL_SQL@}", text(req, "BaseSQL"));
			int size = 0, first = 0;
			if ("True".equalsIgnoreCase(info.getAttribute("UsePage")))
			{
				size = Integer.parseInt(info.getAttribute("PageSize"));
				first = (Integer.parseInt(info.getAttribute("CurrentPage")) - 1) * size;
			}
			try (Connection con = new Generator().getConnection(info.getAttribute("Connection"));
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery(sql))
			{
				ResultSetMetaData md = rs.getMetaData();
				int cols = md.getColumnCount();
				for (int c = 1; c <= cols; c++)
					out.append(md.getColumnLabel(c)).append("<@c@>").append(type(md.getColumnType(c))).append("<@t@>");
				out.append("<@end of schema@>\n");
				for (int r = 0; rs.next(); r++)
				{
					if (r < first || (size > 0 && r >= first + size))
						continue;
					for (int c = 1; c <= cols; c++)
					{
						String v = rs.getString(c);
						out.append(c > 1 ? "<@c@>" : "").append(v == null ? "<@null@>" : v);
					}
					out.append("<@r@>\n");
				}
				out.append("<@eof@>\n");
			}
		}
		catch (Exception e)
		{
			out.setLength(0);
			out.append("\n<@e@>").append(e.getMessage()).append('\n');
		}
		try
		{
			byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(bytes);
			}
		}
		catch (Exception e)
		{
			ex.close();
		}
	}

	private static int type(int sqlType)
	{
		switch (sqlType)
		{
			case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT:
			case Types.TINYINT: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
				return 5;
			case Types.DATE: case Types.TIMESTAMP:
				return 135;
			default:
				return 200;
		}
	}

	private static String text(Element e, String name)
	{
		NodeList list = e.getElementsByTagName(name);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent();
	}
}
