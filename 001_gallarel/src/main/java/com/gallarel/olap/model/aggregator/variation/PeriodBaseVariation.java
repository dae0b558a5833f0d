/*
 * Finds, for a data cell, the earlier leaf header at the same position under the field's
 * SummaryBaseField. The field overload picks the row or column header by the base field's area and
 * locates the header group above the base level. It then scans that group's leaf nodes up to the
 * current header for ones whose value path below the base level matches. The results go into
 * BeforeIndexs, IsFirstCell and BaseField, so Calculate must run before those fields are read.
 * getNodePath depends on BaseField being set first.
 */
package com.gallarel.olap.model.aggregator.variation;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.HeaderCellInfo;
import com.gallarel.olap.model.OlapField;

import java.util.ArrayList;

/**
 * 同期变化聚合器基类
 * @ClassName: PeriodBaseVariation
 */
public class PeriodBaseVariation extends VariationAggregator {
    /**
     * Holds the area indexes of matching earlier leaf nodes in scan order, followed by the current
     * header's own index. It is rebuilt on every Calculate call.
     */
    protected ArrayList<Integer> BeforeIndexs;

    /**
     * Set to true when Calculate finds no earlier matching node; Calculate does not set it back to
     * false.
     */
    protected boolean IsFirstCell = false;

    // 前一个单元格是否需要计算
    protected boolean IsBeforeCellCalc = false;

    /**
     * Copied from fld.SummaryBaseField at the start of each calculation. getNodePath compares
     * header fields against its key.
     */
    public OlapField BaseField;
    @Override
    public DataCellValue Calculate() {
        return this.Calculate(DataCell.DataField);
    }
    @Override
    public DataCellValue Calculate(OlapField fld) {
        try
        {
            BeforeIndexs = new ArrayList<Integer>();

            //通过属性取基础维度
            if (fld.SummaryBaseField==null)
            {
                return new DataCellValue(3,null);
            }
            BaseField = fld.SummaryBaseField;
            HeaderCellInfo thisHeader = null;
            HeaderCellInfo parent = null;
            // Area 2 selects the column header and Area 1 the row header. Any other area gives
            // DataCellValue(3, null).
            if (BaseField.Area == 2) {
                thisHeader = DataCell.ColumnInfo;
            } else if (BaseField.Area == 1) {
                thisHeader = DataCell.RowInfo;
            } else {
                return new DataCellValue(3, null);
            }
            parent =thisHeader;
            //总汇项
            if (parent.IsTotal || parent.IsGrandTotal) {
                // Total and grand-total headers have no position to compare, so they give
                // DataCellValue(0, null).
                return new DataCellValue(0,null);
            }

            ArrayList<HeaderCellInfo> targetNodes = new ArrayList<HeaderCellInfo>();

            // For a header not on the base level, the code climbs to the nearest base-level
            // ancestor and steps once more to its parent. Without a match the climb stops at the
            // root, and a chain that ends in null falls back to the area's root header.
            if (!parent.Field.Key.equals(BaseField.Key ))
            {
                while (parent!=null && !parent.IsRoot)
                {
                    if (!parent.IsMeasureHeader() && BaseField.Key.equals(parent.Field.Key))
                    {
                        parent = parent.Parent;
                        break;
                    }
                    parent = parent.Parent;
                }
                //没找到
                if (parent == null) {
                    if (BaseField.Area == 2) {
                        parent = DataCell.Document.RootColumn;
                    } else if (BaseField.Area == 1) {
                        parent = DataCell.Document.RootRow;
                    }
                }
            }
            else
            {
                // A header on the base level uses its parent's source header as the group to scan.
                parent = parent.Parent.SourceHeaderCellInfo();
            }
            //没找到
            if (parent == null) {
                return new DataCellValue(3, null);
            }
            //找上级的叶节点
            parent.ReadLeafNodes(false,false);
            targetNodes = parent.LeafNodes;

            // 当前节点的路径
            String thisPath = getNodePath(thisHeader);
            int leafNodesCount = targetNodes.size();
            // This keeps the last match found before the current header, that is, the nearest
            // preceding one in scan order.
            int beforeNodeIndex = -1;
            String newPath = "";

            // SortType 2 walks the leaves from the end, so "earlier" follows the reversed order.
            // Any other value walks from the start.
            if (BaseField.SortType == 2)
            {
                // 按降序取之前节点
                for (int i = leafNodesCount - 1; i >= 0; i--) {

                    HeaderCellInfo info =targetNodes.get(i);
                    //跳过总汇节点
                    if (info.IsTotal || info.IsGrandTotal)
                    {
                        continue;
                    }
                    //如果是当前节点，则只取之前的
                    if (thisHeader.AreaIndex == info.AreaIndex) {
                        BeforeIndexs.add(info.AreaIndex);
                        break;
                    }
                    newPath = getNodePath(info);
                    // Example: base members P1 and P2 each hold a child x. A header under P2 has
                    // path |x, so the x leaf under P1 matches and its index becomes
                    // beforeNodeIndex.
                    if (thisPath.equals(newPath)) {
                        beforeNodeIndex = info.AreaIndex;

                        BeforeIndexs.add (info.AreaIndex);
                    }

                }
            }
            else
            {
                // 按升序取之前节点
                for (int i = 0; i < leafNodesCount; i++) {

                    HeaderCellInfo info =targetNodes.get(i);
                    // 跳过总汇节点
                    if (info.IsTotal || info.IsGrandTotal)
                    {
                        continue;
                    }
                    // 如果是当前节点，则只取之前的
                    if (thisHeader.AreaIndex == info.AreaIndex) {
                        BeforeIndexs.add(info.AreaIndex);
                        break;
                    }
                    newPath = getNodePath(info);
                    if (thisPath.equals(newPath)) {
                        beforeNodeIndex = info.AreaIndex;

                        BeforeIndexs.add(info.AreaIndex);
                    }

                }
            }
            // 没有同期值
            if (beforeNodeIndex < 0) {
                // With no earlier match, the cell is the first of its kind and its value is 0.
                IsFirstCell = true;
                return new DataCellValue(0);
            }

            // While IsBeforeCellCalc is false, the method returns 0 after the scan, and the scan's
            // results stay in BeforeIndexs and IsFirstCell.
            if (!IsBeforeCellCalc)
            {
                return new DataCellValue(0);
            }
            DataCellInfo resultCell =null;
            // The earlier cell shares this cell's row for a column base, or its column for a row
            // base, and is calculated for the same field.
            if (BaseField.Area == 2) {
                resultCell = DataCell.Document.getDataCell(DataCell.RowInfo.AreaIndex, beforeNodeIndex);

            } else if (BaseField.Area == 1) {
                resultCell= DataCell.Document.getDataCell(beforeNodeIndex, DataCell.ColumnInfo.AreaIndex);
            }
            return resultCell.Calculate(fld,true);
        }
        catch (Exception ex)
        {
            LogManager.WriteLog("PeriodBaseVariation.Calculate()",ex);
            return new DataCellValue(ex);
        }

    }
    /**
     * Joins header values from the given node upward, each preceded by "|", and stops before the
     * base-field node or the root. A node on the base level gives an empty string. For example
     * leaf x under group g under the base node gives |x|g.
     */
    private String getNodePath( HeaderCellInfo  parent)
    {
        String path = "";
        while ((parent!=null) && !parent.IsRoot) {
            // 到达基础维度节点时停止
            if (!parent.IsMeasureHeader() && BaseField.Key.equals(parent.Field.Key)) {
                break;
            }
            path = path +"|" + parent.Value;

            parent = parent.Parent;
        }

        return path;
    }
    public PeriodBaseVariation(DataCellInfo cell)
    {
        super(cell);
    }
}
