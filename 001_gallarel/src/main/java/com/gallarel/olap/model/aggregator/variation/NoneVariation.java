/*
 * Passes a data cell's summarized value through unchanged, so this variation leaves values as they
 * are.
 */
package com.gallarel.olap.model.aggregator.variation;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapField;

/**
 * 无变化聚合器
 * @ClassName: NoneVariation
 */
public class NoneVariation extends VariationAggregator {
    @Override
    public DataCellValue Calculate() {
        // Returns the stored SummaryValue without recalculating, unlike the field overload.
        return DataCell.SummaryValue;
    }

    @Override
    public DataCellValue Calculate(OlapField fld) {
        try
        {
            // Recalculates the cell for the given field, and an exception comes back as a
            // DataCellValue instead of propagating.
            return DataCell.Calculate(fld,true);
        }
        catch (Exception e)
        {
            LogManager.WriteLog("NoneVariation.Calculate()",e);
            return new DataCellValue(e);
        }
    }

    public NoneVariation(DataCellInfo cell)
    {
        super(cell);
    }
}
