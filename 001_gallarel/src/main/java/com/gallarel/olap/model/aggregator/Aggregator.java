/*
 * Base type for per-cell aggregators: each keeps the DataCellInfo it was built with and computes a
 * DataCellValue for it, either for the cell's data field or for a given field.
 */
package com.gallarel.olap.model.aggregator;

import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapField;

public abstract class Aggregator {
	public DataCellInfo DataCell;
	
	public Aggregator(DataCellInfo cell)
	{
		this.DataCell=cell;
	}
	
	public abstract DataCellValue Calculate();
	public abstract DataCellValue Calculate(OlapField fld);
}
