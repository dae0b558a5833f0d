/*
 * Loads one data-source code's settings from MTX_DBMS into fields. Call getDatabaseInfoMap first,
 * then read the getters. A failed or missing load leaves the earlier values and sets errorMessage.
 */
package com.gallarel.core;

import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Settings of one data-source code: its MTX_DBMS row in the repository. The repository's own code
 * (MTXRPTY) needs no row; without one it takes the product number of the repository settings.
 */
public class DatabaseInfo
{
	private static final String SQL = "SELECT PRODUCT_NO, DBMS_DESC, CHARSET_FLAG, CHARSET, CLIENT_CHARSET, CLASS_NAME FROM MTX_DBMS WHERE DBMS_CODE = ?";

	/**
	 * Stays -1 until a row is found or the repository fallback applies.
	 */
	private int productNo = -1;
	private String dbmsDesc;
	private String charsetFlag;
	private String charset;
	private String clientCharset;
	private String className;
	private String errorMessage;

	/** Loads the settings of dbmsCode; false (see getErrorMessage) when there are none or the read fails. */
	public boolean getDatabaseInfoMap(String dbmsCode)
	{
		try (Connection conn = new Generator().getConnectionDefault(); PreparedStatement ps = conn.prepareStatement(SQL))
		{
			ps.setString(1, dbmsCode);
			try (ResultSet rs = ps.executeQuery())
			{
				// Only the first row is used if the code matches several.
				if (rs.next())
				{
					productNo = rs.getInt(1);
					dbmsDesc = rs.getString(2);
					charsetFlag = rs.getString(3);
					charset = rs.getString(4);
					clientCharset = rs.getString(5);
					className = rs.getString(6);
					return true;
				}
			}
			// This is checked only when no row matched, so a real row for the repository code
			// wins. The fallback sets productNo alone and leaves the other settings as they were.
			if (Generator.REPOSITORY_CODE.equals(dbmsCode))
			{
				productNo = XMatrix.DBMS_DBKIND;
				return true;
			}
			errorMessage = "DatabaseInfo - unknown DBMS code: " + dbmsCode;
		}
		catch (Exception e)
		{
			// Connection and query failures end up here, so the method never throws.
			errorMessage = "DatabaseInfo - " + e.getMessage();
		}
		return false;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public int getProductNo()
	{
		return productNo;
	}

	public String getDbmsDesc()
	{
		return dbmsDesc;
	}

	/** "1" = convert SQL text for the database charset. */
	public String getCharsetFlag()
	{
		return charsetFlag;
	}

	public String getCharset()
	{
		return charset;
	}

	public String getClientCharset()
	{
		return clientCharset;
	}

	/** Connector class of an extension connector (product number 53). */
	public String getClassName()
	{
		return className;
	}
}
