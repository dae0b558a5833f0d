package com.gallarel.olap.export;

/**
 * Kinds of cell an export can produce.
 */
public enum enExportCellType {
	HeaderCell,				//항목 Cell
	DataCell,				//데이터 Cell
	TotalCell,				//로우 또는 컬럼 Total Cell
	GrandTotalCell			//총합계 Total Cell
}
