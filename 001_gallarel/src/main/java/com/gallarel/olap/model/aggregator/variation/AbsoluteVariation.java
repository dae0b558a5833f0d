/*
 * Turns a data cell's summarized value into its absolute value, and passes non-numeric results
 * through unchanged. Both Calculate overloads end in the field overload. That overload asks the
 * wrapped cell for its value, and any exception is logged and returned wrapped in a DataCellValue.
 */
package com.gallarel.olap.model.aggregator.variation;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapField;

/**
 * 绝对变化值聚合器
 * @ClassName: AbsoluteVariation
 */
public class AbsoluteVariation extends VariationAggregator {
    @Override
    public DataCellValue Calculate() {
        return this.Calculate(DataCell.DataField);

    }

    @Override
    public DataCellValue Calculate(OlapField fld) {
        try {
            DataCellValue summaryValue = DataCell.Calculate(fld,true);

            DataCellValue value;
            // Only ValueType 1 has its Number read here. For example -7.5 becomes 7.5, and every
            // other type is returned as it came.
            switch (summaryValue.ValueType) {
                case 1:
                    value = new DataCellValue(Math.abs(summaryValue.Number.doubleValue()));
                    break;
                default:
                    return summaryValue;

            }
            return value;
        } catch (Exception e) {
            LogManager.WriteLog("AbsoluteVariation.Calculate()",e);
            return new DataCellValue(e);
        }
    }

    public AbsoluteVariation(DataCellInfo cell)
    {
        super(cell);
    }
}
