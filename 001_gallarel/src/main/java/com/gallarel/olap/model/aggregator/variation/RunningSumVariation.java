/*
 * Sums the numeric values of the data cells listed in the inherited BeforeIndexs, read along the
 * base field's axis for the same field. The inherited Calculate runs first, and an error from it
 * is returned at once. Subtotal and grand-total headers give a type-0 value. Non-numeric cells are
 * skipped. If no cell is numeric the result is an error rather than a sum of zero.
 */
package com.gallarel.olap.model.aggregator.variation;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.HeaderCellInfo;
import com.gallarel.olap.model.OlapField;

public class RunningSumVariation extends PeriodBaseVariation {
    
    public RunningSumVariation(DataCellInfo cell) {
        super(cell);
    }

    @Override
    public DataCellValue Calculate() {
        return Calculate(DataCell.DataField);
    }

    @Override
    public DataCellValue Calculate(OlapField fld) {
         try
        {
            // Only the error check uses this result; the variable is overwritten in the loop.
            DataCellValue result = super.Calculate(fld);
            // value type 3 = error, 1 = number
            if(result.ValueType == 3) {
                return result;
            }
            HeaderCellInfo header = null;
            // area 2 = column area, 1 = row area
            if(this.BaseField.Area == 2) {
                header = this.DataCell.ColumnInfo;
            } else if(this.BaseField.Area == 1) {
                header = this.DataCell.RowInfo;
            }
            // Subtotal and grand-total headers show no running sum.
            if(header.IsTotal == true || header.IsGrandTotal == true) {
                return new DataCellValue(0, null);
            }
            DataCellInfo cell = null;
            int idx;
            double sumOfValue = 0.0;
            double thisValue = 0.0;
            int intCount = 0;
            for (Integer beforeIndex : this.BeforeIndexs) {
                idx = beforeIndex;
                // Column base field: same row, column idx. Row base field: row idx, same column.
                if(this.BaseField.Area == 2) {
                    cell = this.DataCell.Document.getDataCell(this.DataCell.RowInfo.AreaIndex, idx);
                } else if(this.BaseField.Area == 1) {
                    cell = this.DataCell.Document.getDataCell(idx, this.DataCell.ColumnInfo.AreaIndex);
                }    
                
                result = cell.Calculate(fld, true);
                if (result.ValueType == 1) {
                    thisValue = Utility.ConvertToDouble(result.Number);
                    if(Double.isNaN(thisValue) == false) {
                        // Example: values 5, a non-number and -2 give 3 with intCount 2.
                        sumOfValue += thisValue;
                        intCount += 1;
                    }                    
                }
                
            }
            
            if(intCount > 0) {
                // A zero sum from real values, such as 5 and -5, is still returned as a number;
                // only the absence of numbers gives an error.
                return new DataCellValue(sumOfValue);
            }
            return new DataCellValue(3, null);
        }
        catch(Exception ex) {
            LogManager.WriteLog("RunningSumVariation.Calculate()", ex);
            return new DataCellValue(ex);
        }
    }

}
