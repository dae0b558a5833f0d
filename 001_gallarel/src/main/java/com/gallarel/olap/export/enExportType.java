package com.gallarel.olap.export;

/**
 * Export formats; only CSV gets a BOM and quoting in TEXTExporter.
 */
public enum enExportType 
{
	XLS,					//엑셀파일, .xls
	HML,					//html파일, .html
	CSV,					//csv파일, .csv
	TEXT,					//텍스트파일, .txt
	JSON;
}
