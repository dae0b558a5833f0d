/*
 * Finds the smallest numeric value among a total's child cells from getChildrens, recomputing each
 * with Calculate(fld, true). With no children it falls back to CalculateByTotalBase. Only type 1
 * values are considered, and all other types are ignored entirely.
 */
package com.gallarel.olap.model.aggregator.total;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapField;

import java.util.Vector;

public class TotalMinAggregator extends TotalBaseAggregator
{

    public TotalMinAggregator(DataCellInfo cell)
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
    		int cntOfRows = 0;
    		// maxValue holds the running minimum and stays NaN until the first valid number.
    		// Example: children 5, 2 and 9 give 2.
    		double maxValue = Double.NaN;
    		double val = 0;
    		for (int i= 0, len = childrens.size(); i<len ;i++)
    		{
    			cell = childrens.get(i);
    			
    			value = cell.Calculate(fld, true);
    			switch (value.ValueType) {
					case 1:
						// numeric value
						cntOfRows++;
						val = Utility.ConvertToDouble(value.Number);
						if (!Double.isNaN(val))
						{
							if(Double.isNaN(maxValue))
							{
								maxValue = val;
							}
							else
							{
								maxValue = Math.min(maxValue, val);
							}
						}
						break;

				}
    			
    		}
    		
    		// With no numeric child the result is an empty value, and numeric children that all
    		// convert to NaN give NaN.
    		if (cntOfRows == 0) { return new DataCellValue(); }
    		
    		return new DataCellValue(maxValue);
    	}
    	catch (Exception ex)
    	{
    		LogManager.WriteLog("TotalMinAggregator.Calculate()", ex);
    		return new DataCellValue(ex);
    	}
    	
    }
}
