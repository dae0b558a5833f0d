/*
 * Accepts the report codes and file path and returns true without reading or writing anything, so
 * callers always see this step succeed.
 */
package com.gallarel.services;

/**
 * Hook run after a report is saved (or saved as) for the grid designer's companion data.
 * This server keeps no such data beside the report file and its repository rows, which the
 * save itself writes, so there is nothing to carry from the source report.
 */
public class IGridService
{
	/** Returns true: nothing besides the saved report is kept for fromReportCode. */
	public static boolean SaveAudReport(String fromReportCode, String toReportCode, String reportFilePath)
	{
		return true;
	}
}
