/*
 * Sums a total's child cells from getChildrens, each recomputed through Calculate(fld, true), and
 * falls back to CalculateByTotalBase when no children exist. Numbers add their value and booleans
 * add 1 for true. Other non-empty types count as present but add nothing.
 */
package com.gallarel.olap.model.aggregator.total;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapField;

import java.util.Vector;

public class TotalSumAggregator extends TotalBaseAggregator
{

    public TotalSumAggregator(DataCellInfo cell)
    {
        super(cell);
    }

    @Override
    public DataCellValue Calculate()
    {
        return Calculate(DataCell.DataField);
    }

    @Override
    public DataCellValue Calculate(OlapField fld)
    {
    	DataCellValue value = null;
    	try
    	{
    		Vector<DataCellInfo> childrens = getChildrens();
    		if (childrens.isEmpty()) { return DataCell.CalculateByTotalBase(fld); }
    		
    		DataCellInfo cell = null;
    		// cntOfRows only decides whether anything non-empty was seen. Example: 3, true, false
    		// and an empty cell give cntOfRows 3 and a sum of 4.
    		int cntOfRows =0;
    		double sumOfValues = 0;
    		double val = 0;
    		for (int i = 0, len = childrens.size() ; i< len; i++)
    		{
    			cell = childrens.get(i);
    			
    			value = cell.Calculate(fld, true);
    			switch (value.ValueType) {
    			case 0:
    				// empty values are not counted
	    			break;
				case 1:
					// numeric value
					cntOfRows++;
					val = Utility.ConvertToDouble(value.Number);
					// A number that converts to NaN is skipped, so it cannot turn the whole sum
					// into NaN.
					if (!Double.isNaN(val))
					{
		                sumOfValues += val;
					}
	                break;
				case 7:
					// boolean value, true counts as 1
	                cntOfRows++;
	                if (value.BoolValue) { sumOfValues += 1; }
	                break;
				default:
					cntOfRows++;
	                break;
				}
    			
    		}
    		
    		// When every child is empty, the result is an empty value rather than 0.
    		if(cntOfRows ==0) {
    			return new DataCellValue();
    		}
    		return new DataCellValue(sumOfValues);
    	}
    	catch (Exception ex)
    	{
    		LogManager.WriteLog("TotalSumAggregator.Calculate()", ex);
    		return new DataCellValue(ex);
    	}
    }

}
