/*
 * Finds a field's smallest value over the cell's Records. The column's type picks between a string
 * comparison and a numeric one, and rows rejected by the ignore-dimension check are skipped. It
 * returns an empty value when nothing qualifies. It returns a code-3 value when the column does
 * not exist.
 */
package com.gallarel.olap.model.aggregator;

import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.DataTable;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapField;

public class MinAggregator extends Aggregator {

	public MinAggregator(DataCellInfo cell) {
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
			// The column is checked before records. A missing column gives the code-3 value even
			// for an empty cell, unlike MaxAggregator.
			if (dtList.HasColumn(fld.Key) == false) {
				return new DataCellValue(3,null);
			} else if (this.DataCell.Records.isEmpty()) {
				return new DataCellValue();
			}
			int cntOfRows = 0;

			if (dtList.getColumn(fld.Key).IsNumericType() == false) {
				// Despite its name, maxStr holds the running smallest string.
				String maxStr = null;
				DataRow drRow = null;
				String retSring = null;
				for (Integer r : this.DataCell.Records) {
					drRow = dtList.getRow(r);
					if(fld.CheckIgnoreDimensionEnabled(drRow, inDimensionValues)) continue;
					retSring = drRow.getString(fld.Key);
					if (retSring!=null) {
						cntOfRows++;
						if (maxStr == null) {
							maxStr = retSring;
						} else if (maxStr.compareTo(retSring) > 0) {
							maxStr = retSring;
						}
					}
				}
				if(cntOfRows==0)
				{
					return new DataCellValue();
				}
				return new DataCellValue(maxStr+"");
			} else {
				// NaN means no numeric value yet. Example: 5, a NaN-converting value, then 2 give
				// 2.
				double minValue = Double.NaN;
				DataRow drRow = null;
				Object retObject = null;
				for (Integer r : this.DataCell.Records) {
					drRow = dtList.getRow(r);
					if(fld.CheckIgnoreDimensionEnabled(drRow, inDimensionValues)) continue;
					retObject = drRow.getObject(fld.Key);
					if (retObject!=null) {
						// Counted before conversion. If every non-null value converts to NaN, the
						// result is NaN rather than empty.
						cntOfRows++;
						double val = Utility.ConvertToDouble(retObject);
						if (Double.isNaN(val) == false) {
							if(Double.isNaN(minValue)) {
								minValue = val;
							}
							else {
								minValue = Math.min(minValue,val);
							}
						}
					}
				}
				if(cntOfRows==0)
				{
					return new DataCellValue();
				}
				return new DataCellValue(minValue);
			}
		} catch (Exception e) {
			LogManager.WriteLog("MinAggregator.Calculate()", e);
			return new DataCellValue(e);
		} finally {
			inDimensionValues = null;
		}
	}

}
