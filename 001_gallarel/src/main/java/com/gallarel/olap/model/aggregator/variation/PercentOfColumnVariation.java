/*
 * Expresses a data cell's numeric value as a percentage of its row's grand total across the
 * columns. The field overload computes the cell's value and finds or builds a grand-total cell
 * that pairs the row header with the document's root column. It then divides the first value by
 * the second. That cell is cached in the row header's GrandTotalCellInfoList, which every cell in
 * the row shares, so later cells reuse it. Exceptions are logged and returned as values.
 */
package com.gallarel.olap.model.aggregator.variation;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapField;

import java.util.Iterator;
import java.util.Vector;

/**
 * 列百分比变化聚合器
 * @ClassName: PercentOfColumnVariation
 */
public class PercentOfColumnVariation extends VariationAggregator {
    public PercentOfColumnVariation(DataCellInfo cell)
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
            DataCellValue summaryValue = DataCell.Calculate(fld,true);

            // Any type other than 1 has no Number to divide, so it is returned unchanged.
            if (summaryValue.ValueType != 1 )
            {
                return summaryValue;
            }
            else
            {
                //总计项，无法计算百分比
                if (DataCell.ColumnInfo.IsGrandTotal)
                {
                    // A cell in the grand-total column is its own denominator, so it gives 100
                    // without dividing.
                    return new DataCellValue(100);
                }
                //构造GrandTotal
                DataCellInfo grandTotalCell =null;
                if (DataCell.RowInfo.GrandTotalCellInfoList==null)
                {
                    // The list is created on first use and lives on the row header, not on this
                    // aggregator.
                    DataCell.RowInfo.GrandTotalCellInfoList = new Vector<DataCellInfo>();

                }
                Iterator<DataCellInfo> items =DataCell.RowInfo.GrandTotalCellInfoList.iterator();
                DataCellInfo dci=null;
                while(items.hasNext())
                {
                    dci=items.next();
                    // The cache is keyed by data field key, so there is one grand-total cell per
                    // field for this row.
                    if (dci.DataField.Key.equals( DataCell.DataField.Key))
                    {
                        grandTotalCell = dci;
                        break;
                    }
                }
                if (grandTotalCell==null)
                {
                    // The row header paired with the root column addresses the total of the whole
                    // row.
                    grandTotalCell = new DataCellInfo(DataCell.Document, DataCell.RowInfo, DataCell.Document.RootColumn);

                    grandTotalCell.DataField = fld;
                    DataCell.RowInfo.GrandTotalCellInfoList.add(grandTotalCell);
                }

                DataCellValue grandTotalValue = grandTotalCell.Calculate(fld,true);
                if (grandTotalValue.ValueType ==1)
                {
                    double value = Utility.ConvertToDouble(grandTotalValue.Number);
                    if (!Double.isNaN(value))
                    {
                        if (value == 0)
                        {
                            // A zero denominator gives DataCellValue(4, null) instead of a
                            // division.
                            return new DataCellValue(4, null);
                        }
                        else
                        {
                            if (summaryValue.ValueType == 1)
                            {
                                double thisValue = Utility.ConvertToDouble(summaryValue.Number);
                                if (!Double.isNaN(thisValue))
                                {
                                    // For example 25 in a row totalling 200 gives 100*25/200 =
                                    // 12.5.
                                    double v2 = 100 * thisValue / value;

                                    return new DataCellValue(v2);
                                }
                            }
                        }
                    }
                }
                // This is reached when the grand total is not numeric or either value converts to
                // NaN.
                return new DataCellValue(3, null);
            }
        } catch (Exception ex)
        {
            LogManager.WriteLog("PercentOfColumnVariation.Calculate()",ex);
            return new DataCellValue(ex);
        }
    }
}
