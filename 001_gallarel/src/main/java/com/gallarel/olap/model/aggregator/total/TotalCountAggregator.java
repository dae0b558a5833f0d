/*
 * Counts the child cells of a total that hold a value, skipping types 0 and 3. It uses
 * getChildrens and falls back to CalculateByTotalBase when no children are found.
 */
package com.gallarel.olap.model.aggregator.total;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapField;

import java.util.Vector;

public class TotalCountAggregator extends TotalBaseAggregator {

	public TotalCountAggregator(DataCellInfo cell) {
		super(cell);
	}

	@Override
	public DataCellValue Calculate() {
		return Calculate(DataCell.DataField);

	}

	@Override
	public DataCellValue Calculate(OlapField fld) {
		DataCellValue value = null;
		try {
			Vector<DataCellInfo> childrens = getChildrens();
			if (childrens.isEmpty()) {
				return DataCell.CalculateByTotalBase(fld);
			}

			DataCellInfo cell = null;
			int cntOfRows = 0;

			// It counts child cells, not source records: children of types 1, 1, 0, 3 and 7 give
			// 3.
			for (int i = 0, len = childrens.size(); i < len; i++) {
				cell = childrens.get(i);

				value = cell.Calculate(fld, true);
				switch (value.ValueType) {
				case 0:
				case 3:
					// these value types are not counted
					break;
				default:
					cntOfRows++;
				}

			}
			// When no child is counted, the result is an empty value instead of 0.
			if (cntOfRows == 0) {
				return new DataCellValue();
			}

			return new DataCellValue(cntOfRows);
		} catch (Exception ex) {
			LogManager.WriteLog("TotalCountAggregator.Calculate()", ex);
			return new DataCellValue(ex);
		}

	}
}
