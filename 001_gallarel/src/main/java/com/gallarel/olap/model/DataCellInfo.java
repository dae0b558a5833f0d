/*
 * Computes, caches and writes out the value of one pivot data cell, the point where a row header
 * and a column header meet. AssignDataField picks the measure field. IntersectRecords works out
 * the source row indexes, and for period variations 15 and 16 narrows them to one period group.
 * Calculate takes an Aggregator for the aggregate value and a VariationAggregator for the
 * displayed value, and caches both at cell level and per field Key. The three writers all start
 * with getVariationValue and getStyleCondition, so writing a cell also computes it on first use.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.IDisposable;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.collection.RecordIndexCollection;
import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.DataTable;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.aggregator.Aggregator;
import com.gallarel.olap.model.aggregator.AggregatorFactory;
import com.gallarel.olap.model.aggregator.CustomDimensionCellCalculateAggregator;
import com.gallarel.olap.model.aggregator.variation.VariationAggregator;
import com.gallarel.olap.model.formula.DataCellFunctionContext;

/// <summary>
/// Calculate the cell info
/// </summary>
public class DataCellInfo
    implements IDisposable
{
    /**
     * Leaves Document and both headers null, so they must be assigned before any calculation or
     * writing; the per-field cache comes from the field initializer.
     */
    public DataCellInfo(){}

    /**
     * Binds the cell to its document and its two headers; DataField and Records stay unset until
     * AssignDataField and IntersectRecords fill them.
     */
    public DataCellInfo(OlapDocument doc,HeaderCellInfo row,HeaderCellInfo column)
    {
        this.Document = doc;
        this.RowInfo = row;
        this.ColumnInfo = column;
        // The per-field value cache is created anew in this constructor.
        this.mDataCellValueItemList = new KeyValueCollection();
    }

    /**
     * Supplies the data table, the axis field lists, the measures area, the hybrid flag passed to
     * the aggregator factory, and the texts shown for special value types.
     */
    public OlapDocument Document;

    /**
     * Header cells whose source records are combined to give this cell's records, and which
     * AssignDataField and the custom-dimension lookups walk.
     */
    public HeaderCellInfo RowInfo;
    public HeaderCellInfo ColumnInfo;

    /**
     * Drops every reference and disposes the per-field cache; nulling the cache after Dispose lets
     * a second call skip it.
     */
    public void Dispose()
    {
        this.Document = null;
        this.RowInfo = null;
        this.ColumnInfo = null;
        this.Records = null;
        this.DataField = null;
        this.SummaryValue = null;
        this.SummaryVariationValue = null;

        if (this.mDataCellValueItemList != null)
        {
            this.mDataCellValueItemList.Dispose();
            this.mDataCellValueItemList = null;
        }
    }

    /**
     * Indexes into Document.DataTable rows; null until IntersectRecords or setRecords runs.
     */
    public RecordIndexCollection Records = null;

    /**
     * Filled lazily by AssignDataField and never replaced once it is set.
     */
    public OlapField DataField;

    /**
     * Cell-level caches for DataField: the aggregate and the value after the summary variation; an
     * empty cell sets both to the same empty value.
     */
    public DataCellValue SummaryValue;
    public DataCellValue SummaryVariationValue;

    /// <summary>
    /// Whether this is a total cell
    /// </summary>
    public boolean IsTotal ()
    {
        // Without both headers the cell cannot be classified and counts as no total; otherwise one
        // total header on either axis is enough.
        if (this.RowInfo == null || this.ColumnInfo == null)
            return false;

        if (this.RowInfo.IsTotal
            || this.ColumnInfo.IsTotal)
            return true;

        return false;
    }

    public boolean IsGrandTotal ()
    {
        // Same rule as IsTotal: a grand-total header on either axis makes the whole cell a grand
        // total.
        if (this.RowInfo == null || this.ColumnInfo == null)
            return false;

        if (this.RowInfo.IsGrandTotal
            || this.ColumnInfo.IsGrandTotal)
            return true;

        return false;
    }

    /**
     * True once Records is current; Calculate clears it to force a recomputation for period
     * variations.
     */
    private boolean isRunIntersectRecords;

    /**
     * Once set, IntersectRecords never recomputes, even after Calculate clears
     * isRunIntersectRecords.
     */
    private boolean isSetRecordsCalled = false;

    /**
     * Injects precomputed records and sets both flags, so every later IntersectRecords call keeps
     * them.
     */
    public void setRecords(RecordIndexCollection records)
    {
        this.Records = records;
        this.isSetRecordsCalled = true;
        this.isRunIntersectRecords = true;
    }

    /**
     * One group of record indexes that share a value of the base period field, keyed by that
     * value.
     */
    private class PeriodNode extends KeyValueItem
    {

        public RecordIndexCollection Records = new RecordIndexCollection();

        /**
         * A group is created with the first record index that carries its key.
         */
        public PeriodNode(String key, int idx)
        {
            super(key);
            this.Records.add(idx);
        }

    }

    /// <summary>
    /// Calculate the source data record indexes of this cell
    /// </summary>
    /// <param name="field"></param>
    public void IntersectRecords(OlapField field) throws Exception{
        // Records are computed once and then reused, whatever field later calls pass.
        if (this.isRunIntersectRecords)
            return;

        if (this.isSetRecordsCalled)
            return;

        // An explicit field wins over DataField; with neither, the cell gets an empty record set
        // and the flag stays unset, so the next call tries again.
        OlapField dField = field != null ? field : this.DataField;
        if(dField == null)
        {
            this.Records = new RecordIndexCollection();
            return;
        }

        String _basePeriodKey = "";
        boolean isPeriodCalculate = false;

        // period variations whose base field is not on the row or column axis
        if ((dField.SummaryVariation == 16
            || dField.SummaryVariation == 15 )
            && dField.SummaryBaseField != null
            && ( dField.SummaryBaseField.Area != 1
                && dField.SummaryBaseField.Area != 2))
        {
            // The base field's Key names the data row column read below to group records by
            // period.
            _basePeriodKey = dField.SummaryBaseField.Key;
            isPeriodCalculate = true;
        }

        // A grand-total row uses only the column header's records, and a grand-total column uses
        // only the row's; if both are grand totals, the first branch wins and the column's records
        // are used.
        this.Records = new RecordIndexCollection();
        if (this.RowInfo.IsGrandTotal)
        {
            Records = this.ColumnInfo.SourceHeaderCellInfo().getRecords();
        }
        else if (this.ColumnInfo.IsGrandTotal)
        {
            Records = this.RowInfo.SourceHeaderCellInfo().getRecords();
        }
        else
        {
            RecordIndexCollection rowRecords = this.RowInfo.SourceHeaderCellInfo().getRecords();
            RecordIndexCollection colRecords = this.ColumnInfo.SourceHeaderCellInfo().getRecords();

            this.Records = RecordIndexCollection.Intersection(rowRecords, colRecords);
        }

        if (isPeriodCalculate)
        {
            // Groups the records by their base-period value, reading a missing value as "". With
            // records 3, 5 and 8 holding "B", "A" and "B", the groups are A{5} and B{3,8}; if
            // Ascending orders them A then B, code 15 keeps {5} and code 16 keeps {3,8}.
            KeyValueCollection nodeList = new KeyValueCollection();
            DataTable dtList = this.Document.DataTable;
            for(int idx : this.Records)
            {
                DataRow drRow = dtList.getRow(idx);
                String key = drRow.getString(_basePeriodKey,"");

                if (nodeList.ContainsKey(key))
                {
                    PeriodNode node = (PeriodNode)nodeList.get(key);
                    node.Records.add(idx);
                }
                else
                    nodeList.Add(new PeriodNode(key, idx));
            }

            nodeList.Ascending();

            // With no records there are no groups, and Records stays the empty set from above.
            if(nodeList.Count() > 0)
            {
                if (dField.SummaryVariation == 15)
                    this.Records = ((PeriodNode)nodeList.get(0)).Records;
                else
                    this.Records = ((PeriodNode)nodeList.get(nodeList.Count() - 1)).Records;
            }
        }

        // Marks the records as current so later calls reuse them.
        this.isRunIntersectRecords = true;
    }

    public DataCellValue getVariationValue()
    {
        // On a cache miss, Calculate(null, false) computes the value for DataField and stores it
        // in SummaryVariationValue.
        if (this.SummaryVariationValue == null)
            return this.Calculate(null, false);
        else
            return this.SummaryVariationValue;
    }

    /**
     * Per-field cache entry keyed by field Key, so a cell can hold values for several measures at
     * once.
     */
    private class DataCellValueItem extends KeyValueItem
    {

        public DataCellValue SummaryValue;
        public DataCellValue SummaryVariationValue;

        public DataCellValueItem(String k, DataCellValue summaryValue)
        {
            super(k);
            this.SummaryValue = summaryValue;
        }

    }

    /**
     * The two-argument constructor replaces this initializer with a fresh collection.
     */
    private KeyValueCollection mDataCellValueItemList = new KeyValueCollection();

    /// <summary>
    /// Calculate the value by measure field
    /// </summary>
    /// <returns></returns>
    public DataCellValue Calculate(OlapField fld, boolean aggregatOnly)
    {
        // callByfunction is false here, so the field's TotalSummaryType reaches the factory and
        // period records are not recomputed.
        return this.Calculate(fld, aggregatOnly, false);
    }

    public String getStyleCondition()
    {
        // Runs the document's conditional-style formula for this cell; only a text result
        // (ValueType 2) becomes a style key, and any other result or a missing calculator gives
        // null.
        if (this.Document.ConditonalStyleCalculator != null)
        {
            DataCellValue cellValue = this.Document.ConditonalStyleCalculator.Evaluate(new DataCellFunctionContext(this));

            switch(cellValue.ValueType)
            {
                case 2 : // text value
                    return cellValue.Text;
                default:
                    return null;
            }
        }

        return null;
    }

    public DataCellValue CalculateByTotalBase(OlapField fld)
    {
        // Always recomputes the aggregate with total summary type 0 and skips the variation step;
        // fld only steers record selection, while DataField's summary settings choose the
        // aggregator.
        try
        {
            Aggregator calculator;
            this.AssignDataField();

            this.IntersectRecords(fld);
            // Sets both caches to one empty value, so later Calculate(null, ...) calls return it
            // without recomputing.
            if (this.Records.isEmpty())
            {
                this.SummaryValue = new DataCellValue();
                this.SummaryVariationValue = this.SummaryValue;

                return this.SummaryVariationValue;
            }

            // Checked after IntersectRecords, which already fell back to an empty record set when
            // no field was available.
            if (this.DataField == null)
                return new DataCellValue();

            // Overwrites SummaryValue but not SummaryVariationValue, and adds no per-field cache
            // entry.
            calculator = AggregatorFactory.getAggregator(this, DataField.SummaryType, DataField.SummaryVariation, this.Document.OlapCommand.UseHybrid,0);
            this.SummaryValue = calculator.Calculate();
            calculator =null;
            return this.SummaryValue;

        }
        catch (Exception ex)
        {
            // Errors are logged and returned as an error value, not thrown; the second log call
            // has its own try because a header may be null.
            LogManager.WriteLog("DataCellInfo.CalculateByTotalBase()", ex);

            try
            {
                LogManager.WriteLog("DataCellInfo.CalculateByTotalBase()Error", "Row="+this.RowInfo.AreaIndex+",Column="+this.ColumnInfo.AreaIndex);
            }
            catch (Exception logEx) { }

            return new DataCellValue(ex);
        }

    }

    public DataCellValue Calculate(OlapField fld, boolean aggregatOnly, boolean callByfunction)
    {
        // summaryValue is the aggregate and summaryValue2 the variation value; the cache lookups
        // below may fill them so the aggregation steps can be skipped.
        DataCellValue summaryValue = null;
        DataCellValue summaryValue2 = null;

        boolean isUpdateRecordsByPeriod = false;

        try
        {

            DataCellValueItem dcValueItem = null;

            // A null field reads the cell-level caches, any other field the per-field cache by
            // Key; aggregatOnly asks only for the aggregate, otherwise the variation value is
            // needed.
            if (fld == null)
            {
                if (aggregatOnly)
                {
                    if (this.SummaryValue != null)
                        return this.SummaryValue;
                }
                else
                {
                    if (this.SummaryVariationValue != null)
                        return this.SummaryVariationValue;
                }
            }
            else if(this.mDataCellValueItemList.ContainsKey(fld.Key))
            {
                dcValueItem = (DataCellValueItem)this.mDataCellValueItemList.get(fld.Key);
                summaryValue = dcValueItem.SummaryValue;
                summaryValue2 = dcValueItem.SummaryVariationValue;

                if (aggregatOnly)
                {
                    if (summaryValue != null)
                        return summaryValue;
                }
                else
                {
                    if (summaryValue2 != null)
                        return summaryValue2;
                }
            }

            OlapField targetField = fld;
            this.AssignDataField();

            // Some total cells stay empty when the axis carries real totals
            if (this.IsGrandTotal() || this.IsTotal())
            {
                // The filter below is checked against the explicit field, or DataField when none
                // is given.
                OlapField checkField = (fld == null) ? this.DataField : fld;

                if (checkField != null)
                {
                    if((checkField.GroupByType == 6 
                            && checkField.SummaryType == 1)
                            || (checkField.SummaryType == 9 
                                    && checkField.UseDistinctCountFieldInFormula))
                    {
                        if (this.RowInfo != null && this.ColumnInfo != null)
                        {
                            boolean colHeaderTotal = this.ColumnInfo.IsTotal || this.ColumnInfo.IsGrandTotal;
                            boolean rowHeaderTotal = this.RowInfo.IsTotal || this.RowInfo.IsGrandTotal;

                            // An axis counts as carrying real totals only when it has fields and
                            // is not a lone field with CreateType 1. With one column field of
                            // CreateType 1, colHeaderTotal is cleared and only a row total can
                            // blank the cell.
                            if (this.Document.ColumnFields.Count() == 0)
                                colHeaderTotal = false;
                            else if (this.Document.ColumnFields.Count() == 1
                                && (((OlapField) this.Document.ColumnFields.get(0)).CreateType
                                    == 1))
                                colHeaderTotal = false;

                            if (this.Document.RowFields.Count() == 0)
                                rowHeaderTotal = false;
                            else if (this.Document.RowFields.Count() == 1
                                && (((OlapField) this.Document.RowFields.get(0)).CreateType
                                    == 1))
                                rowHeaderTotal = false;

                            // The blank value is not cached, so this check runs again on every
                            // call.
                            if (rowHeaderTotal || colHeaderTotal)
                                return new DataCellValue();
                        }
                    }
                }
            }

            // Period variations called from a function recalculate the records for this field
            if(!aggregatOnly && callByfunction)
            {
                if (fld != null && (fld.SummaryVariation == 16 || fld.SummaryVariation == 15))
                {
                    // Clearing the flag forces IntersectRecords to narrow the records for this
                    // field, unless setRecords was called; the finally block clears it again so
                    // the next call rebuilds them.
                    isUpdateRecordsByPeriod = true;
                    this.isRunIntersectRecords = false;
                    this.IntersectRecords(fld);
                }
            }

            if (!isUpdateRecordsByPeriod)
            {
                // Otherwise existing records are reused, even if they were built for another
                // field.
                this.IntersectRecords(fld);
            }

            // An empty set overwrites the cell-level caches even when fld names another field.
            if (this.Records.isEmpty())
            {
                this.SummaryValue = new DataCellValue();
                this.SummaryVariationValue = this.SummaryValue;

                return this.SummaryVariationValue;
            }

            // A null target falls back to DataField and the cell-level caches; an explicit field
            // re-reads its per-field entry.
            if (targetField == null)
            {
                targetField = this.DataField;
                summaryValue = this.SummaryValue;
                summaryValue2 = this.SummaryVariationValue;
            }
            else if(this.mDataCellValueItemList.ContainsKey(targetField.Key))
            {
                dcValueItem = (DataCellValueItem)this.mDataCellValueItemList.get(targetField.Key);
                summaryValue = dcValueItem.SummaryValue;
                summaryValue2 = dcValueItem.SummaryVariationValue;
            }

            if (targetField == null)
                return new DataCellValue();

            // Only results for the field whose Key matches DataField are copied into the
            // cell-level caches.
            boolean isOthersField = !targetField.Key.equals(this.DataField.Key);

            if (summaryValue == null)
            {
                Aggregator calculator = null;

                // Custom-dimension formulas apply only to the cell's own measure; the row header's
                // dimension is used when its DataCellFormula is not blank, and the column's is
                // tried only otherwise.
                if(fld == null)
                {
                    OlapCustomDimension customDimension = this.RowInfo.getCustomDimension();
                    if (customDimension != null && !Utility.IsNullOrEmpty( customDimension.DataCellFormula,true))
                    {
                        calculator = new CustomDimensionCellCalculateAggregator(this, customDimension);
                    }
                    else
                    {
                        customDimension = this.ColumnInfo.getCustomDimension();
                        if (customDimension != null && !Utility.IsNullOrEmpty( customDimension.DataCellFormula,true))
                        {
                            calculator = new CustomDimensionCellCalculateAggregator(this, customDimension);
                        }
                    }
                }

                if(calculator == null)
                {
                    // Calls from a function pass 0 as total summary type; other calls pass the
                    // field's TotalSummaryType.
                    if(callByfunction)
                        calculator = AggregatorFactory.getAggregator(this, targetField.SummaryType, targetField.SummaryVariation, this.Document.OlapCommand.UseHybrid,0);
                    else
                        calculator = AggregatorFactory.getAggregator(this, targetField.SummaryType, targetField.SummaryVariation, this.Document.OlapCommand.UseHybrid,targetField.TotalSummaryType);
                }

                // The no-argument form works on the cell's own field, the other on the given
                // field.
                if(fld == null)
                    summaryValue = calculator.Calculate();
                else
                    summaryValue = calculator.Calculate(fld);

                if (!isOthersField)
                {
                    this.SummaryValue = summaryValue;
                }

                calculator =null;

                // Creates the cache entry or updates its aggregate; the variation value of an
                // existing entry is kept.
                if (!this.mDataCellValueItemList.ContainsKey(targetField.Key))
                {
                    dcValueItem = new DataCellValueItem(targetField.Key, summaryValue);
                    this.mDataCellValueItemList.Add(dcValueItem);
                }
                else
                {
                    dcValueItem = (DataCellValueItem)this.mDataCellValueItemList.get(targetField.Key);
                    dcValueItem.SummaryValue = summaryValue;
                }
            }

            // Returns before any variation work, so aggregate-only calls never fill the variation
            // caches.
            if (aggregatOnly)
                return summaryValue;

            if (summaryValue2 == null)
            {
                // The variation aggregator is chosen by the target field's SummaryVariation.
                VariationAggregator vAggregator = AggregatorFactory.getVariationAggregator(this, targetField.SummaryVariation, this.Document.OlapCommand.UseHybrid);
                if(fld == null)
                    summaryValue2 = vAggregator.Calculate();
                else
                    summaryValue2 = vAggregator.Calculate(fld);

                if (!isOthersField)
                {
                    this.SummaryVariationValue = summaryValue2;
                }

                // The create branch covers an aggregate that came from the cell-level cache with
                // no entry yet, for example after CalculateByTotalBase set only SummaryValue.
                if (!this.mDataCellValueItemList.ContainsKey(targetField.Key))
                {
                    dcValueItem = new DataCellValueItem(targetField.Key, summaryValue);
                    dcValueItem.SummaryVariationValue = summaryValue2;
                    this.mDataCellValueItemList.Add(dcValueItem);
                }
                else
                {
                    dcValueItem = (DataCellValueItem)this.mDataCellValueItemList.get(targetField.Key);
                    dcValueItem.SummaryVariationValue = summaryValue2;
                }
            }

            return summaryValue2;
        }
        catch (Exception ex)
        {
            // Same error handling as CalculateByTotalBase: log, then return an error value.
            LogManager.WriteLog("DataCellInfo.Calculate()", ex);

            try
            {
                LogManager.WriteLog("DataCellInfo.Calculate()Error", "Row=" + this.RowInfo.AreaIndex + ",Column=" + this.ColumnInfo.AreaIndex);
            }
            catch (Exception logEx) { }

            return new DataCellValue(ex);
        }
        finally
        {
            // Runs on every exit path, including the error return, so narrowed period records are
            // rebuilt on the next call.
            if (isUpdateRecordsByPeriod)
            {
                this.isRunIntersectRecords = false;
            }
        }
    }

    public void AssignDataField()
    {
        // An assigned field is kept, so the search below runs at most until it succeeds.
        if (this.DataField != null)
            return;

        HeaderCellInfo parent;
        // Area 1 searches the row header chain, area 2 the column header chain, and any other area
        // takes the first document data field; with no data fields, DataField stays null.
        switch (this.Document.MeasuresFieldArea)
        {
            case 1:
                if (this.RowInfo != null)
                {
                    parent = this.RowInfo;
                    if (parent.IsMeasureHeader())
                    {
                        this.DataField = parent.Field;
                    }
                    else
                    {
                        // A total header, and any total or grand-total ancestor met while walking
                        // Parent, is swapped for getCurrentHeaderCellInfo before testing; if no
                        // measure header turns up, DataField stays null.
                        if (parent.IsTotal && parent.getCurrentHeaderCellInfo() != null)
                        {
                            parent = parent.getCurrentHeaderCellInfo();
                        }

                        while (parent != null)
                        {
                            if (parent.IsMeasureHeader())
                            {
                                this.DataField = parent.Field;
                                break;
                            }

                            parent = parent.Parent;
                            if (parent != null && (parent.IsTotal || parent.IsGrandTotal)
                                && parent.getCurrentHeaderCellInfo() != null)
                                parent = parent.getCurrentHeaderCellInfo();
                        }
                    }
                }
                break;
            case 2:
                if (this.ColumnInfo != null)
                {
                    parent = this.ColumnInfo;
                    if (parent.IsMeasureHeader())
                    {
                        this.DataField = parent.Field;
                    }
                    else
                    {
                        // Mirrors the row search, applied to the column header chain.
                        if (parent.IsTotal && parent.getCurrentHeaderCellInfo() != null)
                        {
                            parent = parent.getCurrentHeaderCellInfo();
                        }

                        while (parent != null)
                        {
                            if (parent.IsMeasureHeader())
                            {
                                this.DataField = parent.Field;
                                break;
                            }

                            parent = parent.Parent;
                            if (parent != null && (parent.IsTotal || parent.IsGrandTotal)
                                && parent.getCurrentHeaderCellInfo() != null)
                                parent = parent.getCurrentHeaderCellInfo();
                        }
                    }
                }
                break;
            default:
                if (this.Document.DataFields.Count() > 0)
                    this.DataField = (OlapField)this.Document.DataFields.get(0);
                break;
        }
    }

    public void WriteToXML(JsonWriter writer)
    {
        DataCellValue _value;

        // Writes an XML element as text, despite the writer type: T is the value type, F the field
        // key, V the value and S the style.
        writer.Write("<C");
        // May run the full calculation, so the cell is computed on first write.
        _value = this.getVariationValue();

        writer.Write(" T=\"" + _value.ValueType + "\"");
        if(this.DataField != null)
            writer.Write(" F=\"" + Utility.getXmlEscape(this.DataField.Key)+ "\"");
        else
            writer.Write(" F=\"\"");

        switch(_value.ValueType)
        {
            case 0:
                writer.Write(" V=\"" + "(null)" + "\"");
                break;
            case 1:
                // NaN is written as "(null)", the same as an empty value.
                if (Double.isNaN(_value.Number.doubleValue()))
                    writer.Write(" V=\"" + "(null)" + "\"");
                else
                {
                    // An Integer keeps integer formatting; every other Number type is formatted as
                    // a double.
                    if(_value.Number instanceof Integer)
                        writer.Write(" V=\"" + Utility.getNumberToString(Integer.valueOf(_value.Number.intValue()))+ "\"");
                    else
                        writer.Write(" V=\"" + Utility.getNumberToString(Double.valueOf(_value.Number.doubleValue())) + "\"");
                }
                break;
            case 2:
                writer.Write(" V=\"" + Utility.getXmlEscape(_value.Text) + "\"");
                break;
            case 3:
                // Types 3, 4 and 5 show the document's fixed texts instead of the cell's own
                // value.
                writer.Write(" V=\"" + Utility.getXmlEscape(this.Document.NotAvaliableCellText) + "\"");
                break;
            case 4:
                writer.Write(" V=\"" + Utility.getXmlEscape(this.Document.ZeroDivisioinCellText)+ "\"");
                break;
            case 5:
                writer.Write(" V=\"" + Utility.getXmlEscape(this.Document.ErrorCellText) + "\"");
                break;
            case 6:
                // Types 6 and 7 are written without XML escaping; an unlisted type writes no V
                // attribute.
                writer.Write(" V=\"" + _value.getDateTime()+ "\"");
                break;
            case 7:
                writer.Write(" V=\"" + _value.BoolValue + "\"");
                break;
            case 9:
                writer.Write(" V=\"" + Utility.getXmlEscape(_value.Text) + "\"");
                break;
        }

        String style = this.getStyleCondition();
        // S is added only when the conditional style gives a non-blank text.
        if(!Utility.IsNullOrEmpty(style,true))
            writer.Write(" S=\"" + Utility.getXmlEscape(style) + "\"");

        writer.Write(" />");
    }

    public void WriteToXML(org.w3c.dom.Document xmlDoc,org.w3c.dom.Element parent)
    {
        // DOM variant of the text writer with the same attributes; escaping is left to the DOM,
        // and +"" turns a null text into the string "null".
        org.w3c.dom.Element cell = xmlDoc.createElement("C");
        parent.appendChild(cell);

        DataCellValue _value;

        _value = this.getVariationValue();
        org.w3c.dom.Attr attr = xmlDoc.createAttribute("T");
        attr.setValue(_value.ValueType+"");
        cell.setAttributeNode(attr);

        attr = xmlDoc.createAttribute("F");
        if(this.DataField != null)
            attr.setValue(this.DataField.Key);
        else
            attr.setValue("");

        cell.setAttributeNode(attr);

        org.w3c.dom.Attr value = xmlDoc.createAttribute("V");

        switch(_value.ValueType)
        {
            case 0:
                value.setValue("(null)");
                break;
            case 1:
                if (Double.isNaN(_value.Number.doubleValue()))
                    value.setValue("(null)");
                else
                {
                    // Integer versus other Number types picks between the two getNumberToString
                    // overloads.
                    if(_value.Number instanceof Integer)
                        value.setValue(Utility.getNumberToString(_value.Number.intValue()));
                    else
                        value.setValue(Utility.getNumberToString(_value.Number.doubleValue()));
                }
                break;
            case 2:
                value.setValue(_value.Text+"");
                break;
            case 3:
                value.setValue(this.Document.NotAvaliableCellText+"");
                break;
            case 4:
                value.setValue(this.Document.ZeroDivisioinCellText+"");
                break;
            case 5:
                value.setValue(this.Document.ErrorCellText+"");
                break;
            case 6:
                value.setValue(_value.getDateTime()+"");
                break;
            case 7:
                value.setValue(_value.BoolValue+"");
                break;
            case 9:
                value.setValue(_value.Text +"");
                break;
        }

        cell.setAttributeNode(value);

        // S is set only for a non-blank conditional style; an unlisted value type still adds a V
        // attribute with no value set.
        String style = this.getStyleCondition();
        if(!Utility.IsNullOrEmpty(style,true))
        {
            value = xmlDoc.createAttribute("S");
            value.setValue(style);
            cell.setAttributeNode(value);
        }
    }

    public void WriteToJson(JsonWriter writer)
    {
        DataCellValue _value;

        // Writes a JSON object with Type, Field, Value and optional Style; unlike the XML writers,
        // NaN becomes 0 and an empty value becomes null.
        _value = this.getVariationValue();
        writer.Write("{");
        writer.WriteAttribute("Type", _value.ValueType);
        if (this.DataField != null)
            writer.AddAttribute("Field", this.DataField.Key);
        else
            writer.AddAttribute("Field", null);

        switch (_value.ValueType)
        {
            case 0:
                writer.AddAttribute("Value", null);
                break;
            case 1:
                if (Double.isNaN(_value.Number.doubleValue()))
                    writer.AddAttribute("Value", 0);
                else
                {
                    // Double and any Number type other than Integer are written as double; Integer
                    // stays an int.
                    if (_value.Number instanceof Double)
                        writer.AddAttribute("Value", _value.Number.doubleValue());
                    else if (_value.Number instanceof Integer)
                        writer.AddAttribute("Value", _value.Number.intValue());
                    else
                        writer.AddAttribute("Value", _value.Number.doubleValue());
                }
                break;
            case 2:
                writer.AddAttribute("Value", _value.Text);
                break;
            case 3:
                writer.AddAttribute("Value", this.Document.NotAvaliableCellText);
                break;
            case 4:
                writer.AddAttribute("Value", this.Document.ZeroDivisioinCellText);
                break;
            case 5:
                writer.AddAttribute("Value", this.Document.ErrorCellText);
                break;
            case 6:
                writer.AddAttribute("Value", _value.getDateTime());
                break;
            case 7:
                writer.AddAttribute("Value", _value.BoolValue);
                break;
            case 9:
                writer.AddAttribute("Value", _value.Text);
                break;
        }

        String style = this.getStyleCondition();
        // From request version 2, when no conditional style applies, a custom dimension's
        // DataCellStyleKey is used; for a measure header the parent's dimension is checked, and a
        // column key overwrites a row key when both exist.
        if (this.Document.RequestVersion >= 2 && Utility.IsNullOrEmpty(style))
        {
            if (this.RowInfo.IsMeasureHeader() && this.RowInfo.Parent != null)
            {
                if (this.RowInfo.Parent.IsCustomDimension && this.RowInfo.Parent.CustomDimension != null && !Utility.IsNullOrEmpty(this.RowInfo.Parent.CustomDimension.DataCellStyleKey))
                    style = this.RowInfo.Parent.CustomDimension.DataCellStyleKey;
            }
            else if (this.RowInfo.IsCustomDimension && this.RowInfo.CustomDimension != null && !Utility.IsNullOrEmpty(this.RowInfo.CustomDimension.DataCellStyleKey))
                style = this.RowInfo.CustomDimension.DataCellStyleKey;

            if (this.ColumnInfo.IsMeasureHeader() && this.ColumnInfo.Parent != null)
            {
                if (this.ColumnInfo.Parent.IsCustomDimension && this.ColumnInfo.Parent.CustomDimension != null && !Utility.IsNullOrEmpty(this.ColumnInfo.Parent.CustomDimension.DataCellStyleKey))
                    style = this.ColumnInfo.Parent.CustomDimension.DataCellStyleKey;
            }
            else if (this.ColumnInfo.IsCustomDimension && this.ColumnInfo.CustomDimension != null && !Utility.IsNullOrEmpty(this.ColumnInfo.CustomDimension.DataCellStyleKey))
                style = this.ColumnInfo.CustomDimension.DataCellStyleKey;
        }

        // Style is written only when non-blank, whether it came from the formula or a custom
        // dimension.
        if (!Utility.IsNullOrEmpty(style, true))
            writer.AddAttribute("Style", style);

        writer.Write("}");
    }

}
