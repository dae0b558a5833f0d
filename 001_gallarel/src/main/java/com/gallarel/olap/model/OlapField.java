/*
 * Describes one field of an OLAP layout: its name and caption, where it sits, how it is
 * summarized, grouped, sorted, filtered and formatted, and what it links to. The constructors set
 * defaults through init and keep their own OlapFilter and string index. Dispose releases the owned
 * sub-objects and clears links to other objects. Clone copies configuration and sub-objects, but
 * keeps related fields only as keys. The field can write itself to a DOM element, to XML text or
 * to JSON. CheckIgnoreDimensionEnabled spots repeated combinations of dimension values when the
 * same collection is passed in for many rows.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.collection.IndexCollection;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.DataColumn;
import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.export.ExcelFormat;
import com.gallarel.olap.model.formula.OlapCalculator;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Extends KeyValueItem, and the serializers and Clone read the inherited Key rather than Name.
 */
public class OlapField extends KeyValueItem {
    /**
     * Empty name and caption, category 0 and area 0.
     */
    public OlapField()
    {
        this("", "", 0, 0);
    }
    public OlapField(String name)
    {
        this(name, name, 0, 0);
    }
    public OlapField(String name, String caption)
    {
        this(name, caption, 0, 0);
    }
    /**
     * Calls init after the superclass constructor, so the default filter and string index exist
     * before any field is assigned. Visible starts as true.
     */
    public OlapField(String name, String caption, int category, int area)
    {
        super(name, caption);
        this.init();
        this.Name = name;
        this.Caption = caption;
        this.Category = category;
        this.Area = area;
        this.Visible = true;
    }
    /**
     * Sets the defaults shared by every constructor. GroupByType and ExecutedGroupByType start at
     * 7, and all summary and sort codes start at 0.
     */
    private void init() {
        this.CreateType = 0;
        this.SummaryType = 0;
        this.SummaryVariation = 0;
        this.TotalSummaryType = 0;
        this.GroupByType = 7;
        this.ExecutedGroupByType = 7;
        this.SortType = 0;
        this.FilterInfo = new OlapFilter();
        this.VisibleSubTotal = true;
        this.Strings = new IndexCollection();
    }
    @Override
    public void Dispose() {
        super.Dispose();
        if (this.DimensionGroupInfo != null) {
            this.DimensionGroupInfo.Dispose();
            this.DimensionGroupInfo = null;
        }
        if (this.CustomDimensionList != null)
        {
            this.CustomDimensionList.Dispose();
            this.CustomDimensionList = null;
        }

        if (this.FilterInfo != null)
        {
            this.FilterInfo.Dispose();
            this.FilterInfo = null;
        }
        if (this.CustomSortList != null)
        {
            this.CustomSortList.clear();
            this.CustomSortList = null;
        }
        if (this.Calculator != null)
        {
            this.Calculator.Dispose();
            this.Calculator = null;
        }
        if (this.Calculator2 != null)
        {
            this.Calculator2.Dispose();
            this.Calculator2 = null;
        }
        this.SummaryBaseField = null;

        this.GrandTotalCellInfo = null;

        this.Parent = null;
        this.Child = null;
        if (this.HierarchyGroupInfo != null)
        {
            this.HierarchyGroupInfo.Dispose();
            this.HierarchyGroupInfo = null;
        }
        if (this.mHeaderCellList != null)
        {
            this.mHeaderCellList.clear();
            this.mHeaderCellList = null;
        }
        if (this.InDimensionFields != null)
        {
            this.InDimensionFields.Dispose();
            this.InDimensionFields = null;
        }
        this.Column = null;
        this.ExportFormat = null;
        if (this.FormulaUsingFields != null)
        {
            this.FormulaUsingFields.Clear();
            this.FormulaUsingFields = null;
        }
    }

    public String Name;
    public String Caption;
    public String ToolTipText;
    public String ToolTipField;
    /**
     * Starts at -1 until a position is assigned.
     */
    public int AreaIndex = -1;
    public KeyValueCollection CustomDimensionList;
    public DimensionGroupInfo DimensionGroupInfo;

    /**
     * True only when the list exists and holds at least one item; a null list and an empty list
     * both give false.
     */
    public boolean HasCustomDimensionList()
    {

        if (this.CustomDimensionList != null && this.CustomDimensionList.Count() > 0)
            return true;
        return false;
    }

    public ExcelFormat ExportFormat;

    public boolean ChildHasCustomDimensions;
    public boolean IsLeafFieldWithOutMeasures;

    public int CreateType;
    public String Format;
    public String ParsedFormat;

    public String Formula;
    public String Formula2;
    public KeyValueCollection FormulaUsingFields;
    public boolean UseDistinctCountFieldInFormula;

    public double Width;
    public double Unit;

    /**
     * Turns null into an empty string, so Format is never null once it is set through this method.
     */
    public void setFormat(String fmt)
    {
        if (fmt == null)
        {
            this.Format = "";
        }
        else
        {
            this.Format = fmt;
        }
    }



    public int SummaryType = 0;
    public int SummaryVariation = 0;
    public int TotalSummaryType = 0;
    public int GroupByType;
    public int ExecutedGroupByType;
    public int Category;
    public int Area;
    public int SortType;
    public String MeasureSortField;

    public String HeaderCellStyle;
    public String HeaderTotalCellStyle;
    public String DataCellStyle;
    public String DataTotalCellStyle;
    public String DataGrandTotalCellStyle;
    public String DataAlignment;
    public String HeaderAlignment;

    public boolean Visible;

    public String SortBaseFieldKey;
    public OlapField SortBaseField;

    /**
     * Returns whatever IndexCollection.Add returns for the text.
     */
    public int AddStrings(String text) {
        return this.Strings.Add(text);
    }
    public DataColumn Column;
    public IndexCollection Strings;
    public String InDimensions;

    public KeyValueCollection InDimensionFields;


    /**
     * Joins the row values of every InDimensionFields entry that has a DataColumnIndex of 0 or
     * more, putting "|" after each one; for example "2020|Seoul|". It then adds that key to values
     * and returns true only when Add reports false. If there are no dimension fields, or any
     * exception is thrown, the result is false.
     */
    public boolean CheckIgnoreDimensionEnabled(DataRow row, KeyValueCollection values) {
        if (this.InDimensionFields == null || this.InDimensionFields.Count() == 0)
            return false;
        StringBuffer sbffer = null;
        try {
            OlapField fld;
            // A collection made here is thrown away when the call ends, so a caller must pass the
            // same collection for every row if earlier keys are to count.
            if (values == null) {
                values = new KeyValueCollection();
            }
            sbffer = new StringBuffer();
            for (Iterator<KeyValueItem> iter = this.InDimensionFields.getIterator(); iter.hasNext(); ) {
                fld = (OlapField) iter.next();
                // A field with a negative column index adds nothing to the key, not even a
                // separator.
                if (fld.DataColumnIndex >= 0) {
                    sbffer.append(row.getString(fld.Column, ""));
                    sbffer.append("|");
                }
            }
            if (values.Add(sbffer.toString()) == false) {
                return true;
            }
        } catch (Exception ex) {
            // any failure is treated as "not ignored"
        } finally {
            sbffer = null;
        }
        return false;
    }






    public OlapFilter FilterInfo;
    public Vector<String> CustomSortList;
    public int KeyType;
    public int DataType;
    public int SaveMode;
    public String LanguageCode;
    public Boolean VisibleSubTotal;

    public String SummaryBaseFieldKey;
    public OlapField SummaryBaseField;

    public OlapCalculator Calculator;
    public OlapCalculator Calculator2;


    public int BindingArea = 0;
    public int DataColumnIndex;

    public DataCellInfo GrandTotalCellInfo;

    public OlapField Parent;
    public OlapField Child;
    public HierarchyGroupInfo HierarchyGroupInfo;
    public boolean hasRecursiveField = false;

    private Vector<HeaderCellInfo> mHeaderCellList;
    /**
     * Does nothing unless ChildHasCustomDimensions is true, and creates the list on the first
     * stored entry. Until then getHeaderCellList returns null.
     */
    public void AddHeaderCellList(HeaderCellInfo info) {
        if (this.ChildHasCustomDimensions != true) {
            return;
        }
        if (this.mHeaderCellList == null) {
            this.mHeaderCellList = new Vector<HeaderCellInfo>();
        }
        this.mHeaderCellList.add(info);
    }
    public Vector<HeaderCellInfo> getHeaderCellList() {
        return this.mHeaderCellList;
    }

    /**
     * Writes a JSON object whose Name comes from Key, followed by Caption, Area and CreateType.
     */
    public void WriteToJson(JsonWriter writer) {
        writer.Write("{");
        writer.WriteAttribute("Name", this.Key);
        writer.AddAttribute("Caption", this.Caption);
        writer.AddAttribute("Area", this.Area);
        writer.AddAttribute("CreateType", this.CreateType);
        writer.Write("}");
    }
    /**
     * Adds a Field element under parent, with Name taken from Key and the numbers written as
     * decimal text.
     */
    public void WriteToXML(Document doc, Element parent) {
        Element fld = doc.createElement("Field");

        parent.appendChild(fld);

        Attr attr = doc.createAttribute("Name");
        attr.setValue(this.Key);
        fld.setAttributeNode(attr);

        attr = doc.createAttribute("Caption");
        attr.setValue(this.Caption);
        fld.setAttributeNode(attr);

        attr = doc.createAttribute("Area");
        attr.setValue("" + this.Area);
        fld.setAttributeNode(attr);

        attr = doc.createAttribute("CreateType");
        attr.setValue("" + this.CreateType);
        fld.setAttributeNode(attr);
    }

    /**
     * Writes the same four attributes as a self-closing Field tag on a new line. Key and Caption
     * go through Utility.getXmlEscape; Area and CreateType are plain integers that need no
     * escaping.
     */
    public void WriteToXML(JsonWriter writer) {
        writer.Write("\r\n<Field");
        writer.Write(new StringBuilder().append(" Name=\"").append(Utility.getXmlEscape(this.Key)).append("\"").toString());
        writer.Write(new StringBuilder().append(" Caption=\"").append(Utility.getXmlEscape(this.Caption)).append("\"").toString());
        writer.Write(new StringBuilder().append(" Area=\"").append(this.Area).append("\"").toString());
        writer.Write(new StringBuilder().append(" CreateType=\"").append(this.CreateType).append("\"").toString());
        writer.Write(" />");
    }


    /**
     * Passes Key as both the name and the key of the new field, so the copy's Name equals the
     * source Key. The copy gets new DimensionGroupInfo, CustomDimensionList, FilterInfo and
     * CustomSortList objects. Links such as SortBaseField, SummaryBaseField, Parent, Child, Column
     * and the calculators are not copied; only SortBaseFieldKey and SummaryBaseFieldKey carry
     * over, and Strings starts empty again.
     */
    public OlapField Clone() throws CloneNotSupportedException {
        OlapField clone = new OlapField(this.Key, this.Caption, this.Category, this.Area);

        clone.ToolTipText = this.ToolTipText;
        clone.ToolTipField = this.ToolTipField;

        clone.HeaderCellStyle = this.HeaderCellStyle;
        clone.HeaderTotalCellStyle = this.HeaderTotalCellStyle;
        clone.DataCellStyle = this.DataCellStyle;
        clone.DataTotalCellStyle = this.DataTotalCellStyle;
        clone.DataGrandTotalCellStyle = this.DataGrandTotalCellStyle;

        clone.Visible = this.Visible;

        if (this.DimensionGroupInfo != null) {
            clone.DimensionGroupInfo = this.DimensionGroupInfo.Clone();
        }

        clone.AreaIndex = this.AreaIndex;

        if (this.CustomDimensionList != null) {
            clone.CustomDimensionList = (KeyValueCollection) this.CustomDimensionList.clone();
        }

        clone.CreateType = this.CreateType;
        clone.Format = this.Format;

        clone.Formula = this.Formula;
        clone.Formula2 = this.Formula2;

        clone.Width = this.Width;

        clone.HeaderAlignment = this.HeaderAlignment;
        clone.DataAlignment = this.DataAlignment;
        clone.Unit = this.Unit;

        clone.SummaryType = this.SummaryType;
        clone.SummaryVariation = this.SummaryVariation;
        clone.TotalSummaryType = this.TotalSummaryType;
        clone.GroupByType = this.GroupByType;
        clone.ExecutedGroupByType = this.ExecutedGroupByType;
        clone.Category = this.Category;
        clone.Area = this.Area;
        clone.SortType = this.SortType;
        clone.MeasureSortField = this.MeasureSortField;
        clone.InDimensions = this.InDimensions;

        clone.FilterInfo = (OlapFilter) this.FilterInfo.clone();

        if (this.CustomSortList != null) {
            // Builds a new vector, so sorting the copy's list does not change the source list.
            clone.CustomSortList = new Vector<String>();
            for (String s : this.CustomSortList) {
                clone.CustomSortList.addElement(s);
            }
        }
        clone.KeyType = this.KeyType;
        clone.DataType = this.DataType;

        clone.SaveMode = this.SaveMode;
        clone.LanguageCode = this.LanguageCode;
        clone.VisibleSubTotal = this.VisibleSubTotal;

        clone.SummaryBaseFieldKey = this.SummaryBaseFieldKey;
        clone.SortBaseFieldKey = this.SortBaseFieldKey;
        clone.BindingArea = this.BindingArea;
        clone.DataColumnIndex = this.DataColumnIndex;

        return clone;
    }
}
