/*
 * Computes the absolute change of a data cell from the cell before it along the base field's axis.
 * The flow matches the percentage variant: set IsBeforeCellCalc, call the inherited Calculate to
 * get the previous value, stop on the first cell, then recompute this cell's summary. Totals give
 * a type-0 value. Any missing previous value counts as zero, so no case divides.
 */
package com.gallarel.olap.model.aggregator.variation;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.HeaderCellInfo;
import com.gallarel.olap.model.OlapField;

public class PeriodIncreaseVariation extends PeriodBaseVariation {
    
    public PeriodIncreaseVariation(DataCellInfo cell) {
        super(cell);
    }    
    
    @Override
    public DataCellValue Calculate() {
        return Calculate(DataCell.DataField);
    }

    @Override
    public DataCellValue Calculate(OlapField fld) {
        try {
            // Set before the super call, whose result is then used as the previous cell's value.
            this.IsBeforeCellCalc = true;
            DataCellValue prevcellValue = super.Calculate(fld);
            if(this.IsFirstCell) {
                return new DataCellValue(0, null);
            }
            DataCellValue summaryValue = this.DataCell.Calculate(fld, true);
            // value type 3 = error, 1 = number
            if (summaryValue.ValueType == 3) {
                return summaryValue;
            }
            HeaderCellInfo header = null;
            // area 2 = column area, 1 = row area
            if (BaseField.Area == 2) {
                header = this.DataCell.ColumnInfo;
            } else if (BaseField.Area == 1) {
                header = this.DataCell.RowInfo;
            } else {
                return new DataCellValue(3, null);
            }
            // Subtotal and grand-total rows or columns show no change.
            if (header.IsTotal || header.IsGrandTotal) {
                return new DataCellValue(0, null);
            }           
            if (summaryValue.ValueType == 1) {
                double thisValue = Utility.ConvertToDouble(summaryValue.Number);
                if (Double.isNaN(thisValue) == false) {
                    double value = 0.0;
                    if(prevcellValue.ValueType == 1) {
                        value = Utility.ConvertToDouble(prevcellValue.Number);
                    }
                    // A previous value that is NaN or not a number counts as zero, so the increase
                    // equals the current value.
                    if(Double.isNaN(value)) {
                        value = 0.0;
                    }
                    // Example: 120 after 100 gives 20. A previous 0 or a non-numeric previous
                    // value gives 120.
                    return new DataCellValue(thisValue - value);
                }
            }
            // Reached when the summary is neither an error nor a number, or its number converts to
            // NaN.
            return new DataCellValue(3, null);
        } catch (Exception ex) {
            LogManager.WriteLog("PeriodIncreaseVariation.Calculate()", ex);
            return new DataCellValue(ex);
        }
    }
    
}
