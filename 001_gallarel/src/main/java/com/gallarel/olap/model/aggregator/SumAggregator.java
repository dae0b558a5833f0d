/*
 * Sums a field's values over the cell's Records, skipping rows rejected by the field's
 * ignore-dimension check. Null values are ignored, and values that convert to NaN add nothing.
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

public class SumAggregator extends Aggregator {

	public SumAggregator(DataCellInfo cell) {
		super(cell);
	}

	@Override
	public DataCellValue Calculate() {
		return Calculate(this.DataCell.DataField);
	}

	@Override
	public DataCellValue Calculate(OlapField fld) {
		KeyValueCollection inDimensionValues = new KeyValueCollection();
		try{
			DataTable dtList = this.DataCell.Document.DataTable;
			// Empty records give an empty value rather than zero.
			if(this.DataCell.Records.isEmpty())
			{
				return new DataCellValue();
			}
			int cntOfRows = 0;
			double sumOfValues=0;
			
			DataRow drRow=null;
			Object ret=null;
			for(Integer r:this.DataCell.Records)
			{
				
				drRow = dtList.getRow(r);
				if(fld.CheckIgnoreDimensionEnabled(drRow, inDimensionValues)) continue;
				
				ret=drRow.getObject(fld.Key);
				if(ret!=null)
				{
					// Counts non-null values only to tell an all-null cell apart from one that
					// sums to zero.
					cntOfRows++;
					double val = Utility.ConvertToDouble(ret);
					if(Double.isNaN(val)==false)
					{
						// Example: 2, a NaN-converting value and 5 give 7.
						sumOfValues = sumOfValues + val;
					}
				}
			}
			// Cleared here because there is no finally block. The exception path leaves it as is.
			inDimensionValues=null;
			// No usable rows gives an empty value, not 0.
			if(cntOfRows==0)
			{
				return new DataCellValue();
			}
			return new DataCellValue(sumOfValues);
		}
		catch(Exception e)
		{
			LogManager.WriteLog("SumAggregator.Calculate()", e);
			return new DataCellValue(e);
		}
	}
}
