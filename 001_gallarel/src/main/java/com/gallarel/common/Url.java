package com.gallarel.common;

/**
 * JDBC driver class by DBMS product number (MTX_DBMS.PRODUCT_NO); null for an unknown product.
 */
public class Url
{
	public static String getDriver(int productNo, String version)
	{
		switch (productNo)
		{
			case 1: case 8: case 11:
				return "oracle.jdbc.driver.OracleDriver";
			case 2: case 21: case 23:
				return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			case 14: case 15:
				return "com.mysql.cj.jdbc.Driver";
			case 4:
				return "com.ibm.db2.jcc.DB2Driver";
			case 31:
				return "org.postgresql.Driver";
			case 91:
				return "com.sybase.jdbc4.jdbc.SybDriver";
			case 7:
				return "com.teradata.jdbc.TeraDriver";
			default:
				return null;
		}
	}
}
