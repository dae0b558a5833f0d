package com.gallarel.common;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.gallarel.common.jco.Generator;

/**
 * Settings of the web application and the OLAP daemon, read once from the class-path file
 * matrix/xmatrix.properties (no servlet context needed); repository options are read from the
 * repository table MTX_OPTION.
 */
public class XMatrix
{
	private static final Properties SETTINGS = load();

	public static String WEB_REQUESTCHARSET = get("WEB_REQUESTCHARSET", "UTF-8");
	public static String WEB_RESPONSECHARSET = get("WEB_RESPONSECHARSET", "UTF-8");
	public static String WEB_PROTOCOL = get("WEB_PROTOCOL", "http://");
	public static String WEB_DNSNAME = get("WEB_DNSNAME", "");
	public static int WEB_DOUBLEARCH = Integer.parseInt(get("WEB_DOUBLEARCH", "0"));
	public static String PATH_CONTEXTPATH = get("PATH_CONTEXTPATH", "");
	public static String PATH_LOGERPATH = get("PATH_LOGERPATH", "");
	public static String PATH_REPORTPATH = get("PATH_REPORTPATH", "");
	public static String PATH_METACUBEURL = get("PATH_METACUBEURL", "");
	public static String DBMS_CHARSET = get("DBMS_CHARSET", "UTF-8");
	public static int DBMS_DBKIND = Integer.parseInt(get("DBMS_DBKIND", "31"));
	public static boolean DBMS_NOLOCK = Boolean.parseBoolean(get("DBMS_NOLOCK", "false"));
	public static int DEBUG = Integer.parseInt(get("DEBUG", "0"));
	public static int SESSION_TIME = Integer.parseInt(get("SESSION_TIME", "0"));
	public static String UPLOAD_FILTER = get("UPLOAD_FILTER", "");

	private static Properties load()
	{
		Properties p = new Properties();
		try (InputStream in = XMatrix.class.getResourceAsStream("/matrix/xmatrix.properties"))
		{
			if (in != null)
				p.load(in);
		}
		catch (Exception e)
		{
			System.out.println("XMatrix: " + e.getMessage());
		}
		return p;
	}

	/** A setting; a system property of the same name wins over the file. */
	public static String get(String key, String def)
	{
		String v = System.getProperty(key, SETTINGS.getProperty(key));
		return v == null ? def : v.trim();
	}

	public static String getLIC_SV()
	{
		return get("LIC_SV", "");
	}

	public static String getLIC_SD()
	{
		return get("LIC_SD", "");
	}

	/** A repository option, or null when the key is absent or the repository can't be read. */
	public static String getRepOption(String key)
	{
		Object v = getOptionMap().get(key);
		return v == null ? null : (String) v;
	}

	public static String getRepOption(String key, String def)
	{
		String v = getRepOption(key);
		return v == null ? def : v;
	}

	public static Map<String, Object> getOptionMap()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		try (Connection con = new Generator().getConnectionDefault();
			PreparedStatement ps = con.prepareStatement("SELECT OPTION_CODE, OPTION_VALUE FROM MTX_OPTION");
			ResultSet rs = ps.executeQuery())
		{
			while (rs.next())
				map.put(rs.getString(1), rs.getString(2));
		}
		catch (Exception e)
		{
			System.out.println("XMatrix.getOptionMap: " + e.getMessage());
		}
		return map;
	}
}
