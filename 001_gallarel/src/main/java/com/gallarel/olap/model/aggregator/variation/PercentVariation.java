/*
 * Expresses a data cell's numeric value as a percentage of the overall grand total, the cell at
 * the document's root row and root column. The grand-total cell is cached on the field itself
 * through GrandTotalCellInfo, so after the first call every cell of that field reuses one
 * instance. Non-numeric values pass through, and exceptions are logged and returned as values.
 */
package com.gallarel.olap.model.aggregator.variation;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapField;

/**
 * 总计百分比变化聚合器
 * @ClassName: PercentVariation
 */
public class PercentVariation extends VariationAggregator {
    public PercentVariation(DataCellInfo cell)
    {
        super(cell);

    }
    @Override
    public DataCellValue Calculate() {
        return this.Calculate(DataCell.DataField);

    }

    @Override
    public DataCellValue Calculate(OlapField fld) {
        try
        {
            DataCellValue summaryValue =DataCell.Calculate(fld,true);
            // Only ValueType 1 has a Number to divide; any other type is returned unchanged.
            if (summaryValue.ValueType !=1)
            {
                return summaryValue;
            }
            else
            {
                //总总计项，无法计算百分比
                if (DataCell.RowInfo.IsGrandTotal && DataCell.ColumnInfo.IsGrandTotal)
                {
                    return new DataCellValue(100);
                }
                DataCellInfo grandTotalCell = null;
                // 构造GrandTotal(缓存)
                if (fld.GrandTotalCellInfo==null)
                {
                    grandTotalCell = new DataCellInfo(DataCell.Document, DataCell.Document.RootRow, DataCell.Document.RootColumn);
                    grandTotalCell.DataField = fld;
                    fld.GrandTotalCellInfo = grandTotalCell;
                }

                else
                {
                    grandTotalCell = fld.GrandTotalCellInfo;
                }
                DataCellValue grandTotalValue = grandTotalCell.Calculate(fld,true);

                if (grandTotalValue.ValueType ==1)
                {
                    double value = Utility.ConvertToDouble( grandTotalValue.Number);
                    if (!Double.isNaN( value))
                    {
                        if (value == 0)
                        {
                            // A zero grand total gives DataCellValue(4, null) instead of dividing.
                            return new DataCellValue(4,null);
                        }
                        else
                        {
                            if (summaryValue.ValueType == 1)
                            {
                                double thisValue = Utility.ConvertToDouble(summaryValue.Number);
                                if (!Double.isNaN(thisValue))
                                {
                                    // For example 50 out of a grand total of 400 gives 100*50/400
                                    // = 12.5.
                                    double v2 = 100 * thisValue / value;
                                    return new DataCellValue(v2);
                                }
                            }
                        }
                    }
                }
                // This is reached when the grand total is not numeric or either value converts to
                // NaN.
                return new DataCellValue(3,null);
            }
        } catch (Exception ex)
        {
            LogManager.WriteLog("PercentVariation.Calculate()",ex);
            return new DataCellValue(ex);
        }
    }
}
