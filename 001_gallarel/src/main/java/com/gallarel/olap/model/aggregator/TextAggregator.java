/*
 * Produces a text cell value by scanning the cell's records in iterator order and returning the
 * first non-null entry of the requested field as a string. Calculate() uses the cell's own data
 * field, and failures are logged and returned as an error value.
 */
package com.gallarel.olap.model.aggregator;

import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.DataTable;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapField;

import java.util.Iterator;

public class TextAggregator extends Aggregator {

	public TextAggregator(DataCellInfo cell) {
		super(cell);
	}

	@Override
	public DataCellValue Calculate() {
		return Calculate(DataCell.DataField);
	}

	@Override
	public DataCellValue Calculate(OlapField fld) {
		DataTable dtList = null;
		int r = 0;
		DataRow drRow = null;
		Object ret = null;

		try {
			dtList = DataCell.Document.DataTable;
			// No records gives an empty value, not an error.
			if (DataCell.Records.isEmpty()) {
				return new DataCellValue();
			}

			Iterator<Integer> recordLst = DataCell.Records.iterator();
			while (recordLst.hasNext()) {
				r = recordLst.next().intValue();
				drRow = dtList.getRow(r);
				ret = drRow.getObject(fld.Key);
				if (ret != null) {
					// 取第一個值
					return new DataCellValue(ret.toString());
				}

			}

			// Every record held null for this field.
			return new DataCellValue();
		} catch (Exception e) {
			LogManager.WriteLog("TextAggregator.Calculate()", e);
			return new DataCellValue(e);
		}

	}

}
