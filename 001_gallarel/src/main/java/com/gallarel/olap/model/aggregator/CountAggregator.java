/*
 * Counts the non-null values of a field across the cell's Records, leaving out rows rejected by
 * the field's ignore-dimension check.
 */
package com.gallarel.olap.model.aggregator;

import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.DataTable;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapField;

public class CountAggregator extends Aggregator {

	public CountAggregator(DataCellInfo cell) {
		super(cell);
	}

	@Override
	public DataCellValue Calculate() {
		return Calculate(this.DataCell.DataField);
	}

	@Override
	public DataCellValue Calculate(OlapField fld) {
		KeyValueCollection inDimensionValues = new KeyValueCollection();
		try {
			DataTable dtList = this.DataCell.Document.DataTable;
			// No records gives an empty value. Records that are all null or all skipped give 0
			// instead.
			if (this.DataCell.Records.isEmpty()) {
				return new DataCellValue();
			}
			int cntOfRows = 0;

			DataRow drRow = null;
			Object ret = null;
			for (Integer r : this.DataCell.Records) {
				drRow = dtList.getRow(r);
				if(fld.CheckIgnoreDimensionEnabled(drRow, inDimensionValues)) continue;
				ret = drRow.getObject(fld.Key);
				if (ret != null) {
					// Counts presence only. Non-numeric and empty-string values count too.
					cntOfRows++;
				}
			}

			return new DataCellValue(cntOfRows);
		} catch (Exception e) {
			LogManager.WriteLog("CountAggregator.Calculate()", e);
			return new DataCellValue(e);
		} finally {
			inDimensionValues = null;
		}
	}

}
