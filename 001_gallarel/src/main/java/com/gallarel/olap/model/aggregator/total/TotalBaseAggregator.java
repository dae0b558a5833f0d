/*
 * Serves as the base for aggregators of subtotal and grand-total cells. Calculate computes the
 * cell from base data through CalculateByTotalBase, and getChildrens picks the already laid-out
 * data cells that a subclass combines instead. Subclasses call getChildrens, recompute each child
 * with Calculate(fld, true), and fall back to CalculateByTotalBase when it returns nothing.
 * getChildrens reads the cell's row and column headers, the document's header trees and its data
 * grid, and calls AssignDataField on each candidate cell before comparing its field.
 */
package com.gallarel.olap.model.aggregator.total;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.HeaderCellInfo;
import com.gallarel.olap.model.OlapField;
import com.gallarel.olap.model.aggregator.Aggregator;

import java.util.Vector;

public class TotalBaseAggregator extends Aggregator
{

    public TotalBaseAggregator(DataCellInfo cell)
    {
        super(cell);
    }

    @Override
    public DataCellValue Calculate()
    {
        return Calculate(DataCell.DataField);
    }

    /**
     * Without a subclass's rule, the total is computed from base.
     */
    @Override
    public DataCellValue Calculate(OlapField fld)
    {
        return DataCell.CalculateByTotalBase(fld);
    }

    /**
     * Returns the data cells that feed this total by testing four cases in fixed order: row grand
     * total, column grand total, row total, then column total. The first case that finds any
     * candidate headers returns. In each case total headers are preferred over plain leaves, so a
     * total is built from subtotals when any exist. Only cells whose DataField is the same object
     * as this cell's are kept. On an exception it logs and returns whatever was collected so far,
     * and an empty result makes callers fall back to base data.
     */
    protected Vector<DataCellInfo> getChildrens()
    {
        Vector<DataCellInfo> result = new Vector<DataCellInfo>();
        try
        {
            HeaderCellInfo header = null;
            HeaderCellInfo parentHeader = null;
            DataCellInfo dataCell = null;

            // These are the row and column positions of this cell in the data area. The
            // grand-total cases keep one of them and take the other from each target header.
            int rowIndex = DataCell.RowInfo.AreaIndex;
            int colIndex = DataCell.ColumnInfo.AreaIndex;

            // All four cases share these lists without clearing them. A case that leaves Handled
            // false found no headers, so both lists are still empty when the next case starts.
            Vector<HeaderCellInfo> totalHeader = new Vector<HeaderCellInfo>();
            Vector<HeaderCellInfo> normalHeader = new Vector<HeaderCellInfo>();
            Vector<HeaderCellInfo> targetHeaders = null;
            HeaderCellInfo cell = null;
            boolean Handled = false;

            // Row GrandTotal
            if (DataCell.RowInfo.IsGrandTotal)
            {
                // Candidates are the leaves of the whole row tree, minus this cell's own row
                // header and any grand-total leaf.
                header = DataCell.Document.RootRow;
                parentHeader = DataCell.RowInfo;
                // When the row header is a measure header, the header excluded is its parent
                // instead.
                if (parentHeader.IsMeasureHeader())
                {
                    parentHeader = parentHeader.Parent;
                }
                // ReadLeafNodes runs before the loop reads header.LeafNodes.
                header.ReadLeafNodes(false, false);

                for (int idx = 0, maxIdx = header.LeafNodes.size(); idx < maxIdx; idx++)
                {
                    cell = header.LeafNodes.get(idx);
                    if (!cell.equals(parentHeader) && !cell.IsGrandTotal)
                    {
                        if (cell.IsTotal)
                        {
                            totalHeader.add(cell);
                        }
                        else
                        {
                            // Plain leaves are gathered only until the first total leaf appears,
                            // and they are used only if no totals turn up. The column case gathers
                            // all plain leaves. Example: leaves A1, A2, A-total, B1 and B-total
                            // give totals [A-total, B-total] and plain leaves [A1, A2], and the
                            // totals win.
                            if (totalHeader.size() == 0)
                            {
                                normalHeader.add(cell);
                            }
                        }
                    }
                }
                // Totals take priority. If neither list has entries, Handled stays false and the
                // column grand-total case is tried next.
                if (totalHeader.size() > 0)
                {
                    targetHeaders = totalHeader;
                    Handled = true;
                }
                else if (normalHeader.size() > 0)
                {
                    targetHeaders = normalHeader;
                    Handled = true;
                }
                else
                {
                    Handled = false;
                }

                if (Handled)
                {
                    for (int idx = 0, maxIdx = targetHeaders.size(); idx < maxIdx; idx++)
                    {
                        cell = targetHeaders.get(idx);
                        // The child sits in the target header's row and in this cell's column.
                        dataCell = DataCell.Document.getDataCell(cell.AreaIndex, colIndex);
                        // AssignDataField must run before the check so that the fetched cell's
                        // DataField is set. The reference comparison then drops cells of other
                        // measures.
                        dataCell.AssignDataField();
                        if (dataCell.DataField == DataCell.DataField)
                        {
                            result.addElement(dataCell);
                        }
                    }
                }
            }
            if (Handled) { return result; }
            // Column GrandTotal
            if (DataCell.ColumnInfo.IsGrandTotal)
            {
                // The same selection runs over the column tree. Here every plain leaf is gathered,
                // and the child sits in this cell's row and in the target header's column.
                header = DataCell.Document.RootColumn;
                parentHeader = DataCell.ColumnInfo;
                if (parentHeader.IsMeasureHeader())
                {
                    parentHeader = parentHeader.Parent;
                }
                header.ReadLeafNodes(false, false);

                for (int idx = 0, maxIdx = header.LeafNodes.size(); idx < maxIdx; idx++)
                {
                    cell = header.LeafNodes.get(idx);
                    if (!cell.IsGrandTotal && !cell.equals(parentHeader))
                    {
                        if (cell.IsTotal)
                        {
                            totalHeader.add(cell);
                        }
                        else
                        {
                            normalHeader.add(cell);
                        }
                    }
                }
                if (totalHeader.size() > 0)
                {
                    targetHeaders = totalHeader;
                    Handled = true;
                }
                else if (normalHeader.size() > 0)
                {
                    targetHeaders = normalHeader;
                    Handled = true;
                }
                else
                {
                    Handled = false;
                }

                if (Handled)
                {
                    for (int idx = 0, maxIdx = targetHeaders.size(); idx < maxIdx; idx++)
                    {
                        cell = targetHeaders.get(idx);
                        dataCell = DataCell.Document.getDataCell(rowIndex, cell.AreaIndex);
                        dataCell.AssignDataField();
                        if (dataCell.DataField == DataCell.DataField)
                        {
                            result.addElement(dataCell);
                        }
                    }
                }
            }
            if (Handled) { return result; }

            // Row Total
            if (DataCell.RowInfo.IsTotal)
            {
                // A row subtotal takes the leaves under its current header cell, or under its
                // parent's when the row header is a measure header. Unlike the grand-total cases,
                // the leaves are not filtered for grand totals or for this cell's own header.
                if (DataCell.RowInfo.IsMeasureHeader())
                {
                    header = DataCell.RowInfo.Parent.getCurrentHeaderCellInfo();
                }
                else
                {
                    header = DataCell.RowInfo.getCurrentHeaderCellInfo();
                }
                header.ReadLeafNodes(false, false);
                for (int idx = 0, maxIdx = header.LeafNodes.size(); idx < maxIdx; idx++)
                {
                    cell = header.LeafNodes.get(idx);
                    if (cell.IsTotal)
                    {
                        totalHeader.add(cell);
                    }
                    else
                    {
                        normalHeader.add(cell);
                    }
                }
                if (totalHeader.size() > 0)
                {
                    targetHeaders = totalHeader;
                    Handled = true;
                }
                else if (normalHeader.size() > 0)
                {
                    targetHeaders = normalHeader;
                    Handled = true;
                }
                else
                {
                    Handled = false;
                }

                if (Handled)
                {
                    for (int idx = 0, maxIdx = targetHeaders.size(); idx < maxIdx; idx++)
                    {
                        cell = targetHeaders.get(idx);
                        dataCell = DataCell.Document.getDataCell(cell.AreaIndex, colIndex);
                        dataCell.AssignDataField();
                        if (dataCell.DataField == DataCell.DataField)
                        {
                            result.addElement(dataCell);
                        }
                    }
                } // end of if handled
            } // end of if rowInfo Total
            if (Handled) return result;
            // end of row
            // Column Total
            if (DataCell.ColumnInfo.IsTotal)
            {
                // This mirrors the row-total case on the column axis: it takes the leaves under
                // the column's current header cell and reads the children from this cell's row.
                if (DataCell.ColumnInfo.IsMeasureHeader())
                {
                    header = DataCell.ColumnInfo.Parent.getCurrentHeaderCellInfo();
                }
                else
                {
                    header = DataCell.ColumnInfo.getCurrentHeaderCellInfo();
                }

                header.ReadLeafNodes(false, false);
                for (int idx = 0, maxIdx = header.LeafNodes.size(); idx < maxIdx; idx++)
                {
                    cell = header.LeafNodes.get(idx);
                    if (cell.IsTotal)
                    {
                        totalHeader.add(cell);
                    }
                    else
                    {
                        normalHeader.add(cell);
                    }
                }
                if (totalHeader.size() > 0)
                {
                    targetHeaders = totalHeader;
                    Handled = true;
                }
                else if (normalHeader.size() > 0)
                {
                    targetHeaders = normalHeader;
                    Handled = true;
                }
                else
                {
                    Handled = false;
                }

                if (Handled)
                {
                    for (int idx = 0, maxIdx = targetHeaders.size(); idx < maxIdx; idx++)
                    {
                        cell = targetHeaders.get(idx);
                        cell = targetHeaders.get(idx);
                        dataCell = DataCell.Document.getDataCell(rowIndex, cell.AreaIndex);
                        dataCell.AssignDataField();
                        if (dataCell.DataField == DataCell.DataField)
                        {
                            result.addElement(dataCell);
                        }
                    }
                } // end of if handled

            }// end of column.isTotal

            header = null;
            dataCell = null;
            totalHeader = null;
            normalHeader = null;
            targetHeaders = null;
            cell = null;

        }
        catch (Exception ex)
        {
            LogManager.WriteLog("BaseTotalAggregator.getChildrens(", ex);
        }

        return result;
    }
}
