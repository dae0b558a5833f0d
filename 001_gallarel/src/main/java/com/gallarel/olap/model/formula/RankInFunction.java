/*
 * Ranks the measure value of the current data cell against the same measure computed for its
 * sibling headers on one axis, and returns a 1-based position. The function reads its field name,
 * axis and direction from the parameters. It then picks one of three sibling sets depending on
 * whether the cell's header is a measure header, a total or a plain member. Each sibling gets a
 * temporary DataCellInfo built from the sibling header and the cell's header on the other axis,
 * and that cell is calculated. Any exception is logged and null is returned.
 */
package com.gallarel.olap.model.formula;

import com.gallarel.olap.collection.IntValueItem;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.HeaderCellInfo;
import com.gallarel.olap.model.OlapField;
import com.gallarel.olap.parsor.FormulaParsor;

import java.util.Iterator;
import java.util.Vector;

public class RankInFunction extends FunctionBase {
    /**
     * Supplies the document used to resolve the measure and, when it is a DataCellFunctionContext,
     * the cell being ranked.
     */
    private OlapFunctionContext Context;

    public RankInFunction(OlapFunctionContext ctx) {
        Context = ctx;
    }

    @Override
    public Object Evalute(Object[] params) {
        try {
            OlapField measure;
            int area = 1;
            boolean isTop = false;

            DataCellInfo dCell = null;
            HeaderCellInfo hCell = null;
            HeaderCellInfo parent = null, child = null;
            HeaderCellInfo pChild;
            Vector<Double> valuesList = null;
            double currentValue = Double.NaN;

            measure = Context.Document.getFieldByKeyOrName(FormulaParsor.ConvertFieldName((String) params[0]));
            // An area of 1 ranks along the row headers; any other value ranks along the column
            // headers.
            area = Utility.ToInteger(params[1], 1);
            isTop = Utility.ToBoolean(params[2], false);

            if (measure == null) return null;
            // Header cells have no value to rank, and grand-total data cells are rejected just
            // below.
            if (Context instanceof HeaderCellFunctionContext) return null;
            if (Context instanceof DataCellFunctionContext) {
                dCell = ((DataCellFunctionContext) Context).DataCellInfo;
                if (dCell.IsGrandTotal()) return null;
                if (area == 1) hCell = dCell.RowInfo;
                else hCell = dCell.ColumnInfo;
            }

            Iterator<IntValueItem> headerList;
            valuesList = new Vector<Double>();
            // For a measure header, the member level sits above one or more measure levels. The
            // loop climbs at least two levels past hCell and keeps going while the parent is still
            // a measure header.
            if (hCell.IsMeasureHeader()) {
                parent = hCell.Parent;
                do {
                    parent = parent.Parent;
                } while (parent != null && parent.IsMeasureHeader());

                if (parent == null) return null;
                currentValue = Double.NaN;
                DataCellInfo calcCell;
                headerList = parent.Childrens.getIterator();
                while (headerList.hasNext()) {
                    pChild = (HeaderCellInfo) headerList.next();
                    // Siblings with no child headers have no measure header to calculate and are
                    // skipped. Only the first child header of each sibling is calculated.
                    if (pChild.Childrens == null || pChild.Childrens.Count() < 1) continue;
                    child = (HeaderCellInfo) pChild.Childrens.Index(0);
                    // A total cell is ranked only against siblings whose first child is also a
                    // total, so totals never mix with detail values.
                    if (hCell.IsTotal) {
                        if (!child.IsTotal) continue;
                    }

                    if (area == 1) calcCell = new DataCellInfo(Context.Document, child, dCell.ColumnInfo);
                    else calcCell = new DataCellInfo(Context.Document, dCell.RowInfo, child);
                    calcCell.DataField = measure;
                    calcCell.setRecords(child.Records);

                    DataCellValue value = calcCell.Calculate(null, true, true);
                    // Results whose ValueType is not 1, and results that convert to NaN, are left
                    // out of the comparison list.
                    if (value.ValueType != 1) continue;
                    double dblValue = Utility.ToDouble(value.Number, Double.NaN);
                    if (!Double.isNaN(dblValue)) {
                        valuesList.addElement(dblValue);
                        // The current value is taken from the sibling that is hCell's own parent,
                        // because hCell sits one level below the member being ranked.
                        if (pChild.equals(hCell.Parent)) {
                            currentValue = dblValue;
                        }
                    }
                    calcCell = null;
                }
            } else if (hCell.IsTotal) {
                parent = hCell.Parent;
                currentValue = Double.NaN;
                DataCellInfo calcCell;
                headerList = parent.Childrens.getIterator();
                while (headerList.hasNext()) {
                    child = (HeaderCellInfo) headerList.next();
                    // A total header is ranked only among the total headers under the same parent.
                    if (!child.IsTotal) continue;
                    if (area == 1) calcCell = new DataCellInfo(Context.Document, child, dCell.ColumnInfo);
                    else calcCell = new DataCellInfo(Context.Document, dCell.RowInfo, child);
                    calcCell.DataField = measure;
                    calcCell.setRecords(child.Records);

                    DataCellValue value = calcCell.Calculate(null, true, true);
                    if (value.ValueType != 1) continue;
                    double dblValue = Utility.ToDouble(value.Number, Double.NaN);
                    if (!Double.isNaN(dblValue)) {
                        valuesList.addElement(dblValue);
                        if (child.equals(hCell)) {
                            currentValue = dblValue;
                        }
                    }
                    calcCell = null;
                }
            } else {
                parent = hCell.Parent;
                currentValue = Double.NaN;
                DataCellInfo calcCell;
                double dblValue;
                headerList = parent.Childrens.getIterator();
                while (headerList.hasNext()) {
                    child = (HeaderCellInfo) headerList.next();
                    // A plain member is ranked only among the non-total headers under the same
                    // parent, so subtotals do not take part.
                    if (child.IsTotal) continue;
                    if (area == 1) calcCell = new DataCellInfo(Context.Document, child, dCell.ColumnInfo);
                    else calcCell = new DataCellInfo(Context.Document, dCell.RowInfo, child);
                    calcCell.DataField = measure;
                    calcCell.setRecords(child.Records);

                    DataCellValue value = calcCell.Calculate(null, true, true);
                    if (value.ValueType != 1) continue;
                    dblValue = Utility.ConvertToDouble(value.Number, Double.NaN);
                    if (!Double.isNaN(dblValue)) {
                        valuesList.addElement(dblValue);
                        if (child.equals(hCell)) {
                            currentValue = dblValue;
                        }
                    }
                    calcCell = null;
                }
            }

            // If the cell's own sibling was not found or had no numeric value, there is no rank to
            // give.
            if (Double.isNaN(currentValue)) return null;
            int cnt = 1;
            // The current value is in the list, but strict comparisons never count it, and ties
            // share a rank. For example, with values 5, 9 and 3 and a current value of 5, isTop
            // false counts 9 and gives 2, while isTop true counts 3 and also gives 2. A current
            // value of 9 gives 1 when isTop is false and 3 when isTop is true.
            for (int i = 0, len = valuesList.size(); i < len; i++) {
                if (isTop) {
                    if (currentValue > valuesList.elementAt(i).doubleValue())
                        cnt++;
                } else {
                    if (currentValue < valuesList.elementAt(i).doubleValue())
                        cnt++;
                }
            }

            return cnt;
        } catch (Exception ex) {
            LogManager.WriteLog("OLAPFunctions.RankIn()", ex);
        }
        return null;
    }
}
