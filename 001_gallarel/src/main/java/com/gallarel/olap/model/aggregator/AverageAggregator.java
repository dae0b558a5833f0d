/*
 * Computes a cell's average over the table rows listed in the cell's Records. It skips rows that
 * the field's ignore-dimension check rejects. With hybrid data that has per-field count and sum
 * columns, it divides the summed sums by the summed counts. Otherwise it averages the raw values.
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

public class AverageAggregator extends Aggregator {

	public AverageAggregator(DataCellInfo cell) {
		super(cell);
	}

	@Override
	public DataCellValue Calculate() {
		return this.Calculate(this.DataCell.DataField);
	}

	@Override
	public DataCellValue Calculate(OlapField fld) {
		// A fresh collection per call, passed to every CheckIgnoreDimensionEnabled call so that
		// check can carry state across the rows of this one calculation.
		KeyValueCollection inDimensionValues = new KeyValueCollection();
		try{
			DataTable dtList = this.DataCell.Document.DataTable;
			// An empty cell yields an empty value rather than zero.
			if(this.DataCell.Records.isEmpty())
			{
				return new DataCellValue();
			}
			// A double, because in hybrid mode it accumulates stored counts rather than row
			// tallies.
			double cntOfRows = 0;
			double sumOfValues=0;
			
			// hybrid data carries pre-aggregated count and sum columns per field
			if(this.DataCell.Document.OlapCommand.UseHybrid&&dtList.HasColumn(fld.Key + "_OF_COUNT")&&dtList.HasColumn(fld.Key + "_OF_SUM"))
			{
	
				DataRow drRow=null;
				Object ret=null;
				double val;
				for(Integer r:this.DataCell.Records)
				{
					drRow = dtList.getRow(r);
					if(fld.CheckIgnoreDimensionEnabled(drRow, inDimensionValues)) continue;
					
					ret=drRow.getObject(fld.Key + "_OF_COUNT");
					if(ret!=null)
					{
						val = Utility.ConvertToDouble(ret);
						if(Double.isNaN(val)==false)
						{
							// Example: rows with count 2, sum 10 and count 3, sum 5 give 15 / 5 =
							// 3.
							cntOfRows=cntOfRows + val;
						}
					}
					ret=drRow.getObject(fld.Key + "_OF_SUM");
					if(ret!=null)
					{
						val = Utility.ConvertToDouble(ret);
						if(Double.isNaN(val)==false)
						{
							sumOfValues=sumOfValues + val;
						}
					}
				}
			}
			else
			{
				DataRow drRow=null;
				Object ret=null;
				for(Integer r:this.DataCell.Records)
				{
					drRow = dtList.getRow(r);
					if(fld.CheckIgnoreDimensionEnabled(drRow, inDimensionValues)) continue;
					
					ret=drRow.getObject(fld.Key);
					if(ret!=null)
					{
						// Every non-null value raises the divisor, even one that converts to NaN.
						// Example: 4, 8 and one NaN-converting value give 12 / 3 = 4.
						cntOfRows++;
						double val = Utility.ConvertToDouble(ret);
						if(Double.isNaN(val)==false)
						{
							sumOfValues=sumOfValues + val;
						}
					}
				}
				
			}
			// Occurs when every row was skipped or null. It also prevents division by zero.
			if(cntOfRows==0)
			{
				return new DataCellValue();
			}
			return new DataCellValue(sumOfValues / cntOfRows);
		}
		catch(Exception e)
		{
			LogManager.WriteLog("AverageAggregator.Calculate()", e);
			// Errors are logged and returned inside the cell value rather than thrown.
			return new DataCellValue(e);
		}
		finally
		{
			inDimensionValues=null;	
		}
	}

}
