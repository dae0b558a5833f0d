package com.gallarel.common.jco;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.gallarel.common.Crypt;
import com.gallarel.common.Url;
import com.gallarel.common.XMatrix;

/**
 * JDBC connections: the repository database (connection code MTXRPTY) from the settings, any other
 * data-source code through its MTX_DBMS row.
 */
public class Generator
{
	public static final String REPOSITORY_CODE = "MTXRPTY";

	public Connection getConnectionDefault() throws SQLException
	{
		return DriverManager.getConnection(XMatrix.get("DBMS_URL", ""), XMatrix.get("DBMS_USER", ""), XMatrix.get("DBMS_PASSWORD", ""));
	}

	public Connection getConnection(String connCode, String userCode) throws Exception
	{
		return getConnection(connCode);
	}

	public Connection getConnection(String connCode) throws Exception
	{
		if (connCode == null || connCode.trim().length() == 0 || REPOSITORY_CODE.equals(connCode))
			return getConnectionDefault();
		try (Connection repo = getConnectionDefault();
			PreparedStatement ps = repo.prepareStatement("SELECT PRODUCT_NO, DBMS_UID, DBMS_PWD, DBMS_URL, ATTRIBUTE2 FROM MTX_DBMS WHERE DBMS_CODE = ?"))
		{
			ps.setString(1, connCode);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
					throw new SQLException("Unknown connection code: " + connCode);
				String driver = Url.getDriver(rs.getInt(1), rs.getString(5));
				if (driver != null)
					Class.forName(driver);
				return DriverManager.getConnection(rs.getString(4), rs.getString(2), new Crypt().getDecrypt(rs.getString(3)));
			}
		}
	}
}
