/*
 * Counts the string forms of a field's values across the cell's Records. It collects each
 * non-empty value's text into a KeyValueCollection and returns that collection's Count.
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

public class DistinctCountAggregator extends Aggregator {

	public DistinctCountAggregator(DataCellInfo cell) {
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
			if (this.DataCell.Records.isEmpty()) {
				return new DataCellValue();
			}
			int cntOfRows = 0;

			// The result is the size of this collection, so whether repeats are counted once rests
			// on how KeyValueCollection.Add treats a string already present.
			KeyValueCollection items = new KeyValueCollection();
			DataRow drRow = null;
			Object ret = null;
			for (Integer r : this.DataCell.Records) {
				drRow = dtList.getRow(r);
				if(fld.CheckIgnoreDimensionEnabled(drRow, inDimensionValues)) continue;
				ret = drRow.getObject(fld.Key);
				// Values are compared by string form, so 1 and "1" give the same text. Values
				// whose text is empty are not counted.
				if (ret != null && Utility.IsNullOrEmpty(ret+"")==false) {
					cntOfRows++;
					items.Add(ret+"");
				}
			}
			// cntOfRows only tells whether any value qualified. If none did, the result is empty
			// rather than 0.
			if(cntOfRows==0)
			{
				return new DataCellValue();
			}
			return new DataCellValue(items.Count());
		} catch (Exception e) {
			LogManager.WriteLog("DistinctCountAggregator.Calculate()", e);
			return new DataCellValue(e);
		} finally {
			inDimensionValues = null;
		}
	}

}
