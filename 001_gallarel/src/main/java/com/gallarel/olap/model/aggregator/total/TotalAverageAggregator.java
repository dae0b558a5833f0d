/*
 * Averages a total cell over the child cells chosen by getChildrens, each recomputed through
 * Calculate(fld, true). When no children are found it falls back to CalculateByTotalBase. Numbers
 * add their value and booleans add 1 for true. Other non-empty types count as present but not as
 * values.
 */
package com.gallarel.olap.model.aggregator.total;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapField;

import java.util.Vector;

public class TotalAverageAggregator extends TotalBaseAggregator
{

    public TotalAverageAggregator(DataCellInfo cell)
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
            // cntOfRows counts non-empty children of any type, while valueCount counts only
            // numeric and boolean ones and is the divisor. Example: 2, 4, true, a text value and
            // an empty cell give cntOfRows 4, valueCount 3, sum 7 and average 7/3.
            int cntOfRows = 0;
            int valueCount = 0;
            double sumOfValues = 0;
            double val;
            for (int i = 0, len = childrens.size(); i < len; i++)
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
                    valueCount++;
                    val = Utility.ConvertToDouble(value.Number);
                    // A NaN conversion adds nothing to the sum but still counts in valueCount.
                    if (!Double.isNaN(val)) {
                    	sumOfValues += val;
                    }
                    break;
                case 7:
                    // boolean value, true counts as 1
                    cntOfRows++;
                    valueCount++;
                    if (value.BoolValue) {
                        sumOfValues += 1;
                    }
                    break;
                default:
                    cntOfRows++;
                    break;
                }
            }

            if (cntOfRows == 0) { return new DataCellValue(); }
            // Only non-numeric, non-boolean children were present, so this returns the value built
            // from 4 and 0 instead of dividing by zero.
            if (valueCount == 0) { return new DataCellValue(4, 0); }
            return new DataCellValue(sumOfValues / valueCount);

        }
        catch (Exception ex)
        {
            LogManager.WriteLog("TotalAverageAggregator.Calculate()", ex);
            return new DataCellValue(ex);
        }

    }
}
