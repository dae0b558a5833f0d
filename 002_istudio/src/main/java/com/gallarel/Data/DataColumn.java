/*
 * Describes one column for DataTable. The name is the lookup key, and ColumnType decides how cells
 * are read and which type letter and code are written. The packet fields are kept for the save
 * path.
 */
package com.gallarel.Data;

/**
 * One column of a {@link DataTable}. ColumnType is the java.sql.Types code; the ordinal given to the
 * constructor is 1-based, like a JDBC column index.
 */
public class DataColumn
{
	public String Name;
	public String Caption;
	public int ColumnType;
	/**
	 * DataTable reads cells by list position plus one, not by this field.
	 */
	public int Ordinal;

	// Save settings of packet tables (codes of olap.data.KeyType, DataType, SaveMode).
	int KeyType;
	int DataType = com.gallarel.olap.data.DataType.String;
	int SaveMode;

	public DataColumn(String name, String caption, int dataType, int ordinal)
	{
		this.Name = name;
		this.Caption = caption == null ? name : caption;
		this.ColumnType = dataType;
		this.Ordinal = ordinal;
	}

	/** "N" numeric, "D" date/time, "S" anything else. */
	String getTypeLetter()
	{
		if (isNumeric()) return "N";
		return com.gallarel.olap.data.DataColumn.CheckType(ColumnType, 2) ? "D" : "S";
	}

	boolean isNumeric()
	{
		return com.gallarel.olap.data.DataColumn.CheckType(ColumnType, 1);
	}
}
