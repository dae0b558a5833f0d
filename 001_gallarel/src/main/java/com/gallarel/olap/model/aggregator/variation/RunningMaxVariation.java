/*
 * Finds the largest numeric value among the data cells listed in the inherited BeforeIndexs, read
 * along the base field's axis for the same field. The inherited Calculate runs first, and an error
 * from it is returned at once. Total headers give a type-0 value. Non-numeric cells are skipped,
 * and an error is returned if none is numeric.
 */
package com.gallarel.olap.model.aggregator.variation;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.HeaderCellInfo;
import com.gallarel.olap.model.OlapField;

public class RunningMaxVariation extends PeriodBaseVariation {
    
    public RunningMaxVariation(DataCellInfo cell) {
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
            // Subtotal and grand-total headers show no running maximum.
            if(header.IsTotal == true || header.IsGrandTotal == true) {
                return new DataCellValue(0, null);
            }
            DataCellInfo cell = null;
            int idx;
            double thisValue = Double.NaN;
            int intCount = 0;
            // Starts as NaN to mean no value yet; intCount tells whether it was ever set.
            double maxvalue = Double.NaN;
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
                        // The first number seeds the maximum directly, because Math.max with a NaN
                        // argument returns NaN and would keep the result NaN.
                        if(Double.isNaN(maxvalue) == true) {
                            maxvalue = thisValue;
                        } else {
                            // Example: values -5, 3 and 1 give -5, then 3, then 3.
                            maxvalue = Math.max(maxvalue, thisValue);
                        }
                        intCount += 1;
                    }                    
                }
                
            }
            
            if(intCount > 0) {
                return new DataCellValue(maxvalue);
            }
            // No numeric cells were found, so an error value is returned.
            return new DataCellValue(3, null);
        }
        catch(Exception ex) {
            LogManager.WriteLog("RunningMaxVariation.Calculate()", ex);
            return new DataCellValue(ex);
        }
    }

}
