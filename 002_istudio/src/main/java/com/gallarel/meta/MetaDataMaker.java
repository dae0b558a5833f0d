/*
 * Rebuilds a report's catalog rows in one transaction: existing rows are deleted, then re-inserted
 * by copying the report's columns. Any failure rolls both steps back, so the catalog is never left
 * half-built.
 */
package com.gallarel.meta;

import com.gallarel.common.jco.Generator;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Builds the catalog rows (MTX_SQL_ATTR_META) of a report: one per data-set column saved in
 * MTX_SQL_COLUMN.
 */
public class MetaDataMaker
{
	/**
	 * Eagerly created singleton; it holds no state, and each call opens its own connection.
	 */
	private static final MetaDataMaker instance = new MetaDataMaker();

	private static final String DELETE = "DELETE FROM MTX_SQL_ATTR_META WHERE REPORT_CODE = ?";
	private static final String INSERT = "INSERT INTO MTX_SQL_ATTR_META (REPORT_CODE, SQL_ID, COLUMN_NAME) "
			+ "SELECT REPORT_CODE, SQL_ID, COLUMN_NAME FROM MTX_SQL_COLUMN WHERE REPORT_CODE = ?";

	public static MetaDataMaker getInstance()
	{
		return instance;
	}

	/** Replaces the catalog rows of the report with its current data-set columns. */
	public void makeCodes(String reportCode) throws Exception
	{
		try (Connection conn = new Generator().getConnectionDefault())
		{
			// Auto-commit is turned off so the delete and the insert commit together or not at
			// all.
			conn.setAutoCommit(false);
			try (PreparedStatement del = conn.prepareStatement(DELETE); PreparedStatement ins = conn.prepareStatement(INSERT))
			{
				del.setString(1, reportCode);
				del.executeUpdate();
				ins.setString(1, reportCode);
				ins.executeUpdate();
				// Running this again for the same report gives the same rows, because the delete
				// clears the old copy first.
				conn.commit();
			}
			catch (Exception e)
			{
				// The exception is rethrown after the rollback so callers still see the failure;
				// the connection is closed afterwards by the outer block.
				conn.rollback();
				throw e;
			}
		}
	}
}
