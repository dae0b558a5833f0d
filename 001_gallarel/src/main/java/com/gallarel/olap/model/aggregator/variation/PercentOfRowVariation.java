/*
 * Expresses a data cell's numeric value as a percentage of its column's grand total down the rows.
 * The field overload computes the cell's value and finds or builds a grand-total cell that pairs
 * the document's root row with the column header. It then divides the first value by the second.
 * That cell is cached in the column header's GrandTotalCellInfoList, which every cell in the
 * column shares. Exceptions are logged and returned as values.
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
 * 行百分比变化聚合器
 * @ClassName: PercentOfRowVariation
 */
public class PercentOfRowVariation extends VariationAggregator {
    @Override
    public DataCellValue Calculate() {
        return this.Calculate(DataCell.DataField);
    }

    @Override
    public DataCellValue Calculate(OlapField fld) {
        try
        {
            DataCellValue summaryValue = DataCell.Calculate(fld,true);

            // Only ValueType 1 carries a Number to divide; every other type passes through.
            if (summaryValue.ValueType !=1)
            {
                return summaryValue;
            }
            else
            {
                //总计项，无法计算百分比
                if (DataCell.RowInfo.IsGrandTotal)
                {
                    // A cell in the grand-total row is its own denominator and gives 100.
                    return new DataCellValue(100);
                }
                //构造GrandTotal
                DataCellInfo grandTotalCell = null;
                if (DataCell.ColumnInfo.GrandTotalCellInfoList == null)
                {
                    // The list is created on first use and is shared by every cell under this
                    // column header.
                    DataCell.ColumnInfo.GrandTotalCellInfoList = new Vector<DataCellInfo>();
                }
                Iterator<DataCellInfo> items = DataCell.ColumnInfo.GrandTotalCellInfoList.iterator();
                DataCellInfo dci=null;
                while(items.hasNext())
                {
                    dci=items.next();
                    // The lookup matches on data field key, so one grand-total cell is kept per
                    // field for this column.
                    if (dci.DataField.Key.equals( DataCell.DataField.Key))
                    {
                        grandTotalCell = dci;
                        break;
                    }
                }
                if (grandTotalCell == null)
                {
                    // The root row paired with this column header addresses the total of the whole
                    // column.
                    grandTotalCell = new DataCellInfo(DataCell.Document, DataCell.Document.RootRow, DataCell.ColumnInfo);

                    grandTotalCell.DataField = fld;
                    DataCell.ColumnInfo.GrandTotalCellInfoList.add(grandTotalCell);
                }

                DataCellValue grandTotalValue = grandTotalCell.Calculate(fld,true);
                if (grandTotalValue.ValueType ==1)
                {
                    double value = Utility.ConvertToDouble(grandTotalValue.Number);
                    if (!Double.isNaN(value))
                    {
                        if (value == 0)
                        {
                            // A zero column total gives DataCellValue(4, null) instead of
                            // dividing.
                            return new DataCellValue(4, null);
                        }
                        else
                        {
                            if (summaryValue.ValueType ==1)
                            {
                                double thisValue = Utility.ConvertToDouble(summaryValue.Number);
                                if (!Double.isNaN( thisValue))
                                {
                                    // For example 30 in a column totalling 120 gives 100*30/120 =
                                    // 25.
                                    double v2 = 100 * thisValue / value;

                                    return new DataCellValue(v2);
                                }
                            }
                        }
                    }
                }
                // This is reached when the total is not numeric or either value converts to NaN.
                return new DataCellValue(3, null);
            }
        }
        catch (Exception ex)
        {
            LogManager.WriteLog("PercentOfRowVariation.Calculate()",ex);
            return new DataCellValue(ex);
        }
    }
    public PercentOfRowVariation(DataCellInfo cell)
    {
        super(cell);
    }

}
