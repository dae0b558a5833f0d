/*
 * Expresses a data cell's numeric value as a percentage of the subtotal of its enclosing row
 * group, not of the whole column. The field overload climbs the row header's ancestors to the
 * first one that is neither a measure header nor a total. It takes the denominator from that
 * group's total header when the group has one. Otherwise it sums the cells under each of the
 * group's leaf rows. When the climb reaches the root, the work goes to PercentOfRowVariation, and
 * exceptions are logged and returned as values.
 */
package com.gallarel.olap.model.aggregator.variation;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.HeaderCellInfo;
import com.gallarel.olap.model.OlapField;

import java.util.Iterator;

/**
 * 上级行百分比聚合器
 * @ClassName: PercentOfSubRowVariation
 */
public class PercentOfSubRowVariation extends VariationAggregator {
    @Override
    public DataCellValue Calculate() {
        return this.Calculate(DataCell.DataField);
    }

    @Override
    public DataCellValue Calculate(OlapField fld) {
        try
        {
            DataCellValue summaryValue = DataCell.Calculate(fld,true);
            // This is true when the denominator comes from an existing total header, and false
            // when it is summed from leaf rows.
            boolean visibleTotal =false;
            if (summaryValue.ValueType !=1)
            {
                return summaryValue;
            }
            else
            {
                //总计项，无法计算百分比
                if (DataCell.RowInfo.IsGrandTotal)
                {
                    // A cell in the grand-total row is its own denominator, so it gives 100.
                    return new DataCellValue(100);
                }

                DataCellInfo totalDataCell = null;
                HeaderCellInfo totalHeader = null;
                // 获取子总计行节点
                totalHeader = DataCell.RowInfo.Parent;
                // Measure and total headers are passed over. The climb ends at null, at the root,
                // or at the first real group ancestor.
                while (totalHeader!=null && !totalHeader.IsRoot)
                {
                    if (totalHeader.IsMeasureHeader()||totalHeader.IsTotal)
                    {
                        totalHeader = totalHeader.Parent;
                    }
                    else
                    {
                        if (totalHeader.TotalHeaderCellInfo!=null)
                        {
                            // The group is swapped for its total header, whose cells already carry
                            // the subtotal.
                            totalHeader = totalHeader.TotalHeaderCellInfo;
                            visibleTotal = true;
                        }
                        else
                        {
                            visibleTotal = false;
                        }

                        break;
                    }
                }
                //没找到
                if (totalHeader==null)
                {
                    // A header chain that ends in null before any root gives DataCellValue(3,
                    // null).
                    return new DataCellValue(3,null);
                }

                if (totalHeader.IsRoot)
                {
                    //以行总计为分母
                    VariationAggregator aggrator = new PercentOfRowVariation(DataCell);
                    // No group sits below the root, so the column's grand total is the
                    // denominator, taken by the row-percentage aggregator on the same cell.
                    return aggrator.Calculate(fld);
                }
                else
                {
                    if (!visibleTotal)
                    {
                        // The group's leaf nodes are loaded first. Each leaf row paired with this
                        // cell's column gives one data cell.
                        totalHeader.ReadLeafNodes(false,false);

                        double totalValue = 0;

                        Iterator<HeaderCellInfo> items= totalHeader.LeafNodes.iterator();
                        HeaderCellInfo item=null;
                        while(items.hasNext())
                        {
                            item =items.next();
                            DataCellInfo data = DataCell.Document.getDataCell(item.AreaIndex,DataCell.ColumnInfo.AreaIndex);
                            data.AssignDataField();
                            // Only cells of the same data field add to the sum. Non-numeric and
                            // NaN values contribute nothing.
                            if (data.DataField.Key.equals(DataCell.DataField.Key))
                            {
                                DataCellValue calcValue = data.Calculate(fld,true);
                                if (calcValue.ValueType == 1)
                                {
                                    double value = Utility.ConvertToDouble( calcValue.Number);
                                    if (!Double.isNaN(value))
                                    {
                                        // For example leaf rows of 20, 60 and a non-numeric value
                                        // sum to 80, and a cell of 20 then gives 25.
                                        totalValue += value;
                                    }
                                }
                            }

                        }

                        // An empty group, or a sum of exactly 0, gives DataCellValue(4, null).
                        if (totalValue == 0)
                        {
                            return new DataCellValue(4,null);
                        }
                        else
                        {
                            if (summaryValue.ValueType ==1)
                            {
                                double thisValue = Utility.ConvertToDouble( summaryValue.Number);
                                if (!Double.isNaN( thisValue )  )
                                {
                                    double v2 = 100 * thisValue / totalValue;
                                    return new DataCellValue(v2);
                                }

                            }
                        }
                    }
                    else
                    {
                        //取总计单元格
                        totalHeader.ReadLeafNodes(false,false);

                        // A total header with leaves is searched for the first leaf cell of this
                        // data field. A total header without leaves is read at its own row index.
                        if (!totalHeader.LeafNodes.isEmpty())
                        {
                            Iterator<HeaderCellInfo> items= totalHeader.LeafNodes.iterator();
                            HeaderCellInfo item =null;
                            while(items.hasNext())
                            {
                                item =items.next();

                                DataCellInfo data = DataCell.Document.getDataCell(item.AreaIndex, DataCell.ColumnInfo.AreaIndex);

                                data.AssignDataField();
                                if (data.DataField.Key.equals( DataCell.DataField.Key)) {
                                    totalDataCell = data;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            totalDataCell = DataCell.Document.getDataCell(totalHeader.AreaIndex,DataCell.ColumnInfo.AreaIndex);
                        }
                        if (totalDataCell == null)
                        {
                            // When no leaf cell carries this data field, the result is 100.
                            return new DataCellValue(100);
                        }
                        DataCellValue tatalValue =totalDataCell.Calculate(fld,true);
                        if (tatalValue.ValueType ==1)
                        {
                            double value = Utility.ConvertToDouble( tatalValue.Number);
                            if (!Double.isNaN(value ))
                            {
                                if (value == 0)
                                {
                                    // A zero subtotal gives DataCellValue(4, null) instead of
                                    // dividing.
                                    return new DataCellValue(4,null);
                                }
                                else
                                {
                                    if (summaryValue.ValueType ==1)
                                    {
                                        double thisValue =Utility.ConvertToDouble( summaryValue.Number);
                                        if (!Double.isNaN( thisValue)  )
                                        {
                                            double v2 = 100 * thisValue / value;
                                            return new DataCellValue(v2);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                // This is reached when the subtotal is not numeric or a value converts to NaN.
                return new DataCellValue(3,null);
            }
        }
        catch (Exception ex)
        {
            LogManager.WriteLog("PercentOfSubRownVariation.Calculate()",ex);
            return new DataCellValue(ex);
        }
    }
    public PercentOfSubRowVariation(DataCellInfo cell)
    {
        super(cell);

    }
}
