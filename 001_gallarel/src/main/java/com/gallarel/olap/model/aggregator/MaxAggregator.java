/*
 * Finds a field's largest value over the cell's Records. The column's type picks between a string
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

public class MaxAggregator extends Aggregator {

	public MaxAggregator(DataCellInfo cell) {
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
			// Records are checked before the column. An empty cell over a missing column is
			// therefore empty here, while MinAggregator returns the code-3 value for the same
			// case.
			if (this.DataCell.Records.isEmpty()) {
				return new DataCellValue();
			} else if (dtList.HasColumn(fld.Key) == false) {
				return new DataCellValue(3,null);
			}
			int cntOfRows = 0;

			// Non-numeric columns use String.compareTo. That comparison is case-sensitive and
			// lexicographic, so "9" beats "10" and "cherry" beats "Banana".
			if (dtList.getColumn(fld.Key).IsNumericType() == false) {
				String maxStr = null;
				DataRow drRow = null;
				String retString = null;
				for (Integer r : this.DataCell.Records) {
					drRow = dtList.getRow(r);
					if(fld.CheckIgnoreDimensionEnabled(drRow, inDimensionValues)) continue;
					retString = drRow.getString(fld.Key);
					if (retString!=null) {
						cntOfRows++;
						if (maxStr == null) {
							maxStr = retString;
						}
						else if (maxStr.compareTo(retString) < 0) {
							maxStr = retString;
						}
					}
				}
				if(cntOfRows==0)
				{
					return new DataCellValue();
				}
				// Concatenation turns a null into the text "null", but cntOfRows > 0 means some
				// non-null string was stored.
				return new DataCellValue(maxStr+"");
			} 
			else {
				// NaN marks "no numeric value yet", so the first valid value seeds the maximum.
				// Example: 3, a NaN-converting value, then 7 give 7.
				double maxValue = Double.NaN;
				DataRow drRow = null;
				Object reObject = null;
				for (Integer r : this.DataCell.Records) {
					drRow = dtList.getRow(r);
					if(fld.CheckIgnoreDimensionEnabled(drRow, inDimensionValues)) continue;
					reObject = drRow.getObject(fld.Key);
					if (reObject!=null) {
						// Counted before conversion. If every non-null value converts to NaN, the
						// result is NaN rather than empty.
						cntOfRows++;
						double val = Utility.ConvertToDouble(reObject);
						if (Double.isNaN(val) == false) {
							if(Double.isNaN(maxValue)) {
								maxValue = val;
							}
							else {
								maxValue = Math.max(maxValue,val);
							}
						}
					}
				}
				if(cntOfRows==0)
				{
					return new DataCellValue();
				}
				return new DataCellValue(maxValue);
			}
		} catch (Exception e) {
			LogManager.WriteLog("MaxAggregator.Calculate()", e);
			return new DataCellValue(e);
		} finally {
			inDimensionValues = null;
		}
	}

}
