package stubs.metacube;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.gallarel.common.Crypt;
import com.gallarel.common.jco.Generator;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the maker's meta-cube server, which is not part of this code. The studio reaches it
 * through MetaCubeConnector (setting PATH_METACUBEURL, path /MakeSQL) and, to open a stored meta
 * view, through ScriptWebConnector (repository option METACUBEURL, path /MetaView).
 *
 * A cube is a table (CubeCode) of a data source (ConnectionCode); its meta items are the table's
 * columns, read from the database: numeric columns are measures (summed, grouped by the other
 * selected items), the others dimensions.
 *
 * POST /MakeSQL: SOAP request
 * Envelope/Body/MakeSQL/arg{ReportCode, ConnectionCode, CubeCode, SelectedItems/MetaItem@Name,
 * Conditions/Condition@Name@Operator@Value, [UseSQLEncrypt], [IsExecuteSQL, VariableValues/VariableItem@Name@Value]}.
 * A condition value ":NAME" takes the variable NAME when IsExecuteSQL is True (comma-separated
 * values for IN), otherwise it stays in the SQL as a bind parameter. Answer:
 * Envelope/Body/MakeSQLResponse/MakeSQLResult{ReportCode, ErrorCode, ErrorMessage, SQLText,
 * SelectedItems/MetaItemInfo{ColumnName, Name}} (namespace http://tempuri.org/); ErrorCode 1 unknown
 * cube, 2 unknown item, 3 unknown variable, 4 bad request, 9 database error.
 *
 * POST /MetaView: JSON {"Method":"open","ReportCode":"folder/file.mtv","Option":{"LanguageCode","UserID"}}:
 * the stored meta view (XML under the report path) with each MetaItem given the cube's current
 * ColumnName, Caption (column comment, else the name) and DataType, and the language and user on the
 * root element. Unknown cube, item or file answer HTTP 500 with the message.
 *
 * Start: java -cp stubs/target/classes:&lt;stubs' dependencies&gt; stubs.metacube.MetaCubeServer [port (18081)]
 * [report path (./reports)]; the data sources are read through the repository settings (DBMS_URL).
 */
public class MetaCubeServer
{
	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String TEMPURI = "http://tempuri.org/";

	private final String reportPath;

	public MetaCubeServer(String reportPath)
	{
		this.reportPath = reportPath;
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
		String path = args.length > 1 ? args[1] : new File("reports").getAbsolutePath();
		start(port, path);
		System.out.println("MetaCubeServer on http://127.0.0.1:" + port + "/MakeSQL and /MetaView, report path " + path);
	}

	/** Starts the server on 127.0.0.1:port (0 = a free port); the caller reads the port from the result. */
	public static HttpServer start(int port, String reportPath) throws Exception
	{
		MetaCubeServer meta = new MetaCubeServer(reportPath);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		HttpHandler handler = new HttpHandler()
		{
			public void handle(HttpExchange ex)
			{
				meta.answer(ex, "/MakeSQL".equals(ex.getHttpContext().getPath()));
			}
		};
		server.createContext("/MakeSQL", handler);
		server.createContext("/MetaView", handler);
		server.start();
		return server;
	}

	private void answer(HttpExchange ex, boolean makeSql)
	{
		int status = 200;
		String text;
		try (InputStream in = ex.getRequestBody())
		{
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			text = makeSql ? makeSql(body) : open(body);
		}
		catch (Exception e)
		{
			status = 500;
			text = String.valueOf(e.getMessage());
		}
		try
		{
			byte[] out = text.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", (makeSql ? "text/xml" : "text/plain") + "; charset=utf-8");
			ex.sendResponseHeaders(status, out.length);
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(out);
			}
		}
		catch (Exception e)
		{
			ex.close();
		}
	}

	/** An error of the meta model, answered with its code. */
	static class MetaException extends Exception
	{
		private static final long serialVersionUID = 1L;
		final int code;

		MetaException(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	/** One column of a cube. */
	static class Item
	{
		String column;
		String caption;
		int type;

		boolean isMeasure()
		{
			switch (type)
			{
				case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT:
				case Types.TINYINT: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
					return true;
				default:
					return false;
			}
		}
	}

	/** A cube read from the database: the quoted table and its items by upper-case name. */
	static class Cube
	{
		String table;
		Map<String, Item> items = new HashMap<String, Item>();

		Item item(String name) throws MetaException
		{
			Item item = name == null ? null : items.get(name.toUpperCase());
			if (item == null)
				throw new MetaException(2, "Unknown meta item: " + name);
			return item;
		}
	}

	static Cube cube(String connectionCode, String cubeCode) throws Exception
	{
		if (isEmpty(connectionCode) || isEmpty(cubeCode))
			throw new MetaException(4, "ConnectionCode and CubeCode are required");
		try (Connection con = new Generator().getConnection(connectionCode))
		{
			DatabaseMetaData md = con.getMetaData();
			for (String name : new String[] { cubeCode, cubeCode.toLowerCase(), cubeCode.toUpperCase() })
			{
				Cube cube = new Cube();
				try (ResultSet rs = md.getColumns(null, null, name, null))
				{
					while (rs.next())
					{
						if (cube.table == null)
							cube.table = (rs.getString("TABLE_SCHEM") == null ? "" : quote(rs.getString("TABLE_SCHEM")) + ".") + quote(rs.getString("TABLE_NAME"));
						Item item = new Item();
						item.column = rs.getString("COLUMN_NAME");
						item.type = rs.getInt("DATA_TYPE");
						String remarks = rs.getString("REMARKS");
						item.caption = isEmpty(remarks) ? item.column.toUpperCase() : remarks;
						cube.items.put(item.column.toUpperCase(), item);
					}
				}
				if (cube.table != null)
					return cube;
			}
		}
		catch (MetaException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new MetaException(9, e.getMessage());
		}
		throw new MetaException(1, "Unknown meta cube: " + cubeCode);
	}

	String makeSql(String body) throws Exception
	{
		Document req = parse(body);
		Element arg = find(req.getDocumentElement(), "arg");
		String reportCode = arg == null ? "" : text(arg, "ReportCode");
		String sql = "";
		List<String[]> infos = new ArrayList<String[]>();
		int code = 0;
		String message = "";
		try
		{
			if (arg == null)
				throw new MetaException(4, "arg is missing");
			sql = sql(arg, infos);
			if ("True".equalsIgnoreCase(text(arg, "UseSQLEncrypt")))
				sql = new Crypt().getEncrypt(sql);
		}
		catch (MetaException e)
		{
			code = e.code;
			message = e.getMessage();
			infos.clear();
			sql = "";
		}

		Document res = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element env = res.createElementNS(SOAP, "soap:Envelope");
		res.appendChild(env);
		Element result = add(add(add(env, SOAP, "soap:Body"), TEMPURI, "MakeSQLResponse"), TEMPURI, "MakeSQLResult");
		add(result, TEMPURI, "ReportCode").setTextContent(reportCode);
		add(result, TEMPURI, "ErrorCode").setTextContent(String.valueOf(code));
		add(result, TEMPURI, "ErrorMessage").setTextContent(message);
		add(result, TEMPURI, "SQLText").setTextContent(sql);
		Element selected = add(result, TEMPURI, "SelectedItems");
		for (String[] info : infos)
		{
			Element e = add(selected, TEMPURI, "MetaItemInfo");
			add(e, TEMPURI, "ColumnName").setTextContent(info[0]);
			add(e, TEMPURI, "Name").setTextContent(info[1]);
		}
		return write(res);
	}

	/** The SQL of one request; infos gets {alias, caption} per selected item. */
	private static String sql(Element arg, List<String[]> infos) throws Exception
	{
		Cube cube = cube(text(arg, "ConnectionCode"), text(arg, "CubeCode"));
		boolean execute = "True".equalsIgnoreCase(text(arg, "IsExecuteSQL"));
		Map<String, String> variables = new HashMap<String, String>();
		Element vars = child(arg, "VariableValues");
		for (Element v : children(vars, "VariableItem"))
			variables.put(v.getAttribute("Name"), v.getAttribute("Value"));

		List<Element> selected = children(child(arg, "SelectedItems"), "MetaItem");
		if (selected.isEmpty())
			throw new MetaException(4, "No meta item selected");
		StringBuilder select = new StringBuilder();
		StringBuilder group = new StringBuilder();
		boolean hasMeasure = false;
		for (Element e : selected)
			hasMeasure |= cube.item(e.getAttribute("Name")).isMeasure();
		for (Element e : selected)
		{
			Item item = cube.item(e.getAttribute("Name"));
			String alias = item.column.toUpperCase();
			String col = "T." + quote(item.column);
			select.append(select.length() == 0 ? "SELECT " : ", ");
			if (hasMeasure && item.isMeasure())
				select.append("SUM(" + col + ")");
			else
			{
				select.append(col);
				group.append(group.length() == 0 ? "" : ", ").append(col);
			}
			select.append(" AS ").append(quote(alias));
			infos.add(new String[] { alias, item.caption });
		}

		StringBuilder where = new StringBuilder();
		for (Element c : children(child(arg, "Conditions"), "Condition"))
		{
			Item item = cube.item(c.getAttribute("Name"));
			String op = c.getAttribute("Operator").trim().toUpperCase();
			if (!Arrays.asList("=", "<>", ">", ">=", "<", "<=", "IN", "LIKE").contains(op))
				throw new MetaException(4, "Unknown operator: " + op);
			String value = c.getAttribute("Value");
			String rhs;
			if (value.startsWith(":") && !execute)
				rhs = value;
			else
			{
				if (value.startsWith(":"))
				{
					value = variables.get(value.substring(1));
					if (value == null)
						throw new MetaException(3, "Unknown variable: " + c.getAttribute("Value"));
				}
				if ("IN".equals(op))
				{
					StringBuilder list = new StringBuilder();
					for (String v : value.split(","))
						list.append(list.length() == 0 ? "" : ", ").append(literal(item, v.trim()));
					rhs = list.toString();
				}
				else
					rhs = literal(item, value);
			}
			where.append("\n   AND T.").append(quote(item.column)).append(' ').append(op)
				.append("IN".equals(op) ? " (" + rhs + ")" : " " + rhs);
		}

		StringBuilder sql = new StringBuilder(select).append("\n  FROM ").append(cube.table).append(" T\n WHERE 1 = 1").append(where);
		if (hasMeasure && group.length() > 0)
			sql.append("\n GROUP BY ").append(group);
		if (group.length() > 0)
			sql.append("\n ORDER BY ").append(group);
		return sql.toString();
	}

	private static String literal(Item item, String value) throws MetaException
	{
		if (item.isMeasure())
		{
			try
			{
				return new java.math.BigDecimal(value).toPlainString();
			}
			catch (NumberFormatException e)
			{
				throw new MetaException(4, "Not a number for " + item.column + ": " + value);
			}
		}
		return "'" + value.replace("'", "''") + "'";
	}

	String open(String body) throws Exception
	{
		JsonObject req = JsonParser.parseString(body).getAsJsonObject();
		if (!"open".equals(req.get("Method").getAsString()))
			throw new MetaException(4, "Unknown method: " + req.get("Method").getAsString());
		File root = new File(reportPath).getCanonicalFile();
		File file = new File(root, req.get("ReportCode").getAsString()).getCanonicalFile();
		if (!file.toPath().startsWith(root.toPath()) || !file.isFile())
			throw new MetaException(4, "No meta view: " + req.get("ReportCode").getAsString());
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		JsonObject option = req.has("Option") ? req.getAsJsonObject("Option") : new JsonObject();
		Element top = doc.getDocumentElement();
		top.setAttribute("LanguageCode", option.has("LanguageCode") ? option.get("LanguageCode").getAsString() : "");
		top.setAttribute("UserID", option.has("UserID") ? option.get("UserID").getAsString() : "");

		Map<Element, Cube> cubes = new LinkedHashMap<Element, Cube>();
		NodeList list = doc.getElementsByTagName("MetaItem");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element e = (Element) list.item(i);
			Element owner = (Element) e.getParentNode();
			while (owner != null && child(owner, "CubeCode") == null)
				owner = owner.getParentNode() instanceof Element ? (Element) owner.getParentNode() : null;
			if (owner == null)
				throw new MetaException(4, "MetaItem without CubeCode: " + e.getAttribute("Name"));
			Cube cube = cubes.get(owner);
			if (cube == null)
				cubes.put(owner, cube = cube(text(owner, "ConnectionCode"), text(owner, "CubeCode")));
			Item item = cube.item(e.getAttribute("Name"));
			e.setAttribute("ColumnName", item.column.toUpperCase());
			e.setAttribute("Caption", item.caption);
			e.setAttribute("DataType", String.valueOf(item.type));
		}
		return write(doc);
	}

	private static Document parse(String xml) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static String write(Document doc) throws Exception
	{
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(doc), new StreamResult(w));
		return w.toString();
	}

	private static Element add(Element parent, String ns, String name)
	{
		Element e = parent.getOwnerDocument().createElementNS(ns, name);
		parent.appendChild(e);
		return e;
	}

	private static String local(Node n)
	{
		String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	/** The first element named name below e (any depth, any namespace). */
	private static Element find(Element e, String name)
	{
		if (local(e).equals(name))
			return e;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				Element found = find((Element) n, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static List<Element> children(Element e, String name)
	{
		List<Element> list = new ArrayList<Element>();
		if (e != null)
		{
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && local(n).equals(name))
					list.add((Element) n);
		}
		return list;
	}

	private static Element child(Element e, String name)
	{
		List<Element> list = children(e, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static String text(Element e, String name)
	{
		Element c = child(e, name);
		return c == null ? "" : c.getTextContent().trim();
	}

	private static String quote(String identifier)
	{
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.trim().length() == 0;
	}
}
