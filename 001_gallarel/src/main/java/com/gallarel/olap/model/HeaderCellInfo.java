/*
 * Represents one node of a row or column header tree in an OLAP document. Each node holds its
 * child nodes keyed by integer, the record indexes it covers, and flags for totals, grand totals,
 * measures, custom dimensions and the root. Totals and measure headers resolve back to a non-total
 * source node through the current-header link and the parent chain, and that source supplies
 * records and path values. ReadLeafNodes walks the tree once, drops leaves whose second formula
 * evaluates false or whose path is listed as hidden, prunes branches left empty, and caches the
 * leaves. UpdatePaging then rebuilds a trimmed tree from a slice of those cached leaves. The tree
 * is serialized recursively as JSON, as text-built XML, or into a DOM document.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.collection.IntValueCollection;
import com.gallarel.olap.collection.IntValueItem;
import com.gallarel.olap.collection.RecordIndexCollection;
import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.exception.warning.ColumnLimitException;
import com.gallarel.olap.export.ExportHeaderNode;
import com.gallarel.olap.model.formula.HeaderCellFunctionContext;
import com.gallarel.olap.service.ServiceVariables;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HeaderCellInfo extends IntValueItem
{
    /**
     * Leaves the child and record collections null and mVisible false; only the keyed constructor
     * sets them up.
     */
    public HeaderCellInfo()
    {
        
    }
    /**
     * A node built with a document takes the next value of the document's shared counter as
     * UniqueHashCode, which equals() compares; a node built without a document keeps zero. Caption
     * starts as the value, and the child and record collections start empty.
     */
    public HeaderCellInfo(Integer key,String value,OlapDocument doc) 
    {
        super(key, value);
        Document=doc;
        if (Document!=null)
        {
        	Document.HeaderHashCodeIndex++;
        	UniqueHashCode=Document.HeaderHashCodeIndex;
        }
        mVisible=true;
        Caption=value;
        Childrens=new IntValueCollection();
        Records=new RecordIndexCollection(); 
    }
    
    /**
     * Clears and releases the collections, export node and custom dimension this node holds, and
     * cuts its links to parent, document, field and related nodes; the child collection is
     * released through its own Dispose.
     */
    @Override
	public void Dispose() 
	{
    	if (this.LeafNodes!=null)
    	{
    		this.LeafNodes.clear();
    		this.LeafNodes=null;
    	}
    	if (this.Records!=null)
    	{
    		this.Records.clear();
    		this.Records=null;
    	}
    	if (this.Childrens!=null)
    	{
    		this.Childrens.Dispose();
    		this.Childrens=null;
    	}
    	if (this.CustomDimension!=null)
    	{
    		this.CustomDimension.Dispose();
    		this.CustomDimension=null;
    	}
    	this.GrandTotalCellForSort=null;
    	this.Document=null;
    	this.Parent=null;
    	this.TotalHeaderCellInfo=null;
    	this.mCurrentHeaderCellInfo=null;
    	this.Field=null;
    	this.Document=null;
    	if (this.DataCells!=null)
    	{
    		this.DataCells.clear();
    		this.DataCells=null;
    	}
    	if (this.TotalCellInfoList!=null)
    	{
    		this.TotalCellInfoList.clear();
    		this.TotalCellInfoList=null;
    	}
    	if (this.ExportNode!=null)
    	{
    		this.ExportNode.Dispose();
    		this.ExportNode=null;
    	}
    		
	}
    /**
     * For total and grand-total headers, this is the node whose records and value stand in for
     * this one; getRecords, SourceHeaderCellInfo, getHeaderValue and the hiding path read through
     * it.
     */
    private HeaderCellInfo mCurrentHeaderCellInfo;    
    public HeaderCellInfo getCurrentHeaderCellInfo()
    {
        return mCurrentHeaderCellInfo;
    }
    public void setCurrentHeaderCellInfo(HeaderCellInfo current)
    {
        mCurrentHeaderCellInfo = current;
    }

    private boolean mVisible;
    public boolean getVisible()
    {
        return true;
    }
    public void setVisible(boolean visible)
    {
        mVisible = visible;
    }

    public HeaderCellInfo TotalHeaderCellInfo;
    public int TotalHashCode;
    public int CurrentHashCode;    
    public OlapDocument Document;
    public OlapField Field;
    public String Caption;
    public boolean Expanded;
    public boolean IsTotal;
    public boolean IsGrandTotal;
    public boolean IsRoot;
    /**
     * A header is a measure header exactly when it has a field placed in area 4; a node without a
     * field is never one.
     */
    public boolean IsMeasureHeader() 
    {
        if (this.Field==null)
            return false;
        else if (this.Field.Area == 4)
            return true;
        else
            return false;
    }
        
    public boolean AddedTotal;
    /**
     * Area 1 is treated as the row side and any other area as the column side. Grand totals
     * resolve to RootRow or RootColumn by this value, and the column limit in the leaf walk
     * applies only when the walking node's area is 2.
     */
    public int Area = 1;
    public boolean IsCustomDimension;
    public OlapCustomDimension CustomDimension;
    
    /**
     * A measure header without its own custom dimension takes its parent's, recursing upward while
     * parents are measure headers too; such a header is expected to have a parent.
     */
    public OlapCustomDimension getCustomDimension()    
    {
        if (this.IsCustomDimension && this.CustomDimension!=null)
            return this.CustomDimension;        
        else if (this.IsMeasureHeader())
        {
            return this.Parent.getCustomDimension();            
        }
        else
            return null;
    }

    public int Depth;
    public HeaderCellInfo Parent;
    public IntValueCollection Childrens;
    public boolean HasChildren()
    {
        if (this.Childrens!=null && this.Childrens.Count()>0)
            return true;
        else
            return false;
    }
    /**
     * For a non-total node every child counts. For a total node the count is taken over the
     * children of the current header cell instead, skipping total and grand-total children.
     * Example: a current header with children A, B and one total child gives 2.
     */
    public int getNotTotalChildrensCount()
    {
        int cnt=0;
        if (IsTotal == false)
        {
            return Childrens.Count();
        }
        else
        {
            HeaderCellInfo child;
            Iterator<IntValueItem> childrens= this.getCurrentHeaderCellInfo().Childrens.getIterator();
            while (childrens.hasNext())
            {
            	child=(HeaderCellInfo)childrens.next();
                if (child.IsTotal==false && child.IsGrandTotal==false)
                    cnt++;
            }
            return cnt;
        }
    }
    
    public DataCellInfo GrandTotalCellForSort;
    public Vector<DataCellInfo> GrandTotalCellInfoList;
    public Vector<DataCellInfo> TotalCellInfoList;
    public Vector<DataCellInfo> DataCells;
    public RecordIndexCollection Records;
    
    /**
     * Total and grand-total headers return the records of their current header cell when one is
     * set; any other node returns its own collection.
     */
    public RecordIndexCollection getRecords()
    {
        if ((this.IsTotal || this.IsGrandTotal) && this.getCurrentHeaderCellInfo() != null)
        {
            return this.getCurrentHeaderCellInfo().Records;
        }
        else
            return this.Records;
    }
    
    /**
     * Maps a header to the non-total node whose records represent it. A measure header under a
     * total climbs from its parent to the first ancestor with a current header cell and falls back
     * to itself. Under a grand total it maps to the document root of its parent's area, and
     * otherwise to its parent. A non-measure total maps to its current header cell, a grand total
     * to the root of its area, and anything else to itself.
     */
    public HeaderCellInfo SourceHeaderCellInfo()
    {
        HeaderCellInfo sourceHeaderCellInfo;
        HeaderCellInfo pHCell;
        if (this.IsMeasureHeader())
        {
            if (this.Parent.IsTotal)
            {
                pHCell = this.Parent;
                sourceHeaderCellInfo = null;
                while (pHCell!=null)
                {
                    if (pHCell.getCurrentHeaderCellInfo()!=null)
                    {
                        sourceHeaderCellInfo = pHCell.getCurrentHeaderCellInfo();
                        break;
                    }
                    pHCell = pHCell.Parent;
                }
                if (sourceHeaderCellInfo != null)
                    return sourceHeaderCellInfo;
                return this;
            }
            else if (this.Parent.IsGrandTotal)
            {                
                if (this.Parent.Area == 1)
                    return Document.RootRow;
                else
                    return Document.RootColumn;
            }
            else
            {
                return this.Parent;
            }
        }
        else
        {
            if (this.IsTotal)
            {
                return this.getCurrentHeaderCellInfo();
            }
            else if (this.IsGrandTotal)
            {
                if (this.Area == 1)
                    return Document.RootRow;
                else
                    return Document.RootColumn;
            }
            else
                return this;
        }

    }

    public ArrayList<HeaderCellInfo> LeafNodes;
    public int AreaIndex;
    /**
     * Runs only once per node: after LeafNodes is set, later calls return at once, so flags passed
     * on a later call have no effect until LeafNodes is reset to null.
     */
    public void ReadLeafNodes(boolean assignIndex,boolean checkHiddenPaths) throws ColumnLimitException
    {
        if (this.LeafNodes != null)
            return;
            
        this.LeafNodes = new ArrayList<HeaderCellInfo>(); 
        // Rejected nodes are gathered here and removed only after the walk, so the child
        // collections being iterated are not changed during it.
        ArrayList<HeaderCellInfo> removedList=new ArrayList<HeaderCellInfo>();
        this.fnRecurisiveReadChildrenInfo(this,assignIndex,checkHiddenPaths,removedList);
        


        if (removedList.size()>0)
        {
            //We need to remove those path from columns that has been hidden.
            HeaderCellInfo pCell;
            HeaderCellInfo hCell;
            int len=removedList.size();
            for (int i=0;i<len;i++)
            {
                hCell=removedList.get(i);
                pCell=hCell.Parent;
                if (pCell==null)
                    continue;
                pCell.Childrens.Remove(hCell);
                // Removing a child may leave its parent empty, so the loop keeps detaching empty
                // ancestors upward and a branch whose leaves were all removed disappears as a
                // whole. Example: removing the only leaf under B, where B is the only child of A,
                // removes B from A and then A from its own parent. The loop stops at a node
                // without a parent.
                while (pCell!=null && pCell.Childrens.Count()==0)
                {
                    hCell=pCell;
                    pCell=hCell.Parent;                           
                    if (pCell!=null)
                        pCell.Childrens.Remove(hCell);
                }
            }
        }
        

    }
    
    /**
     * Depth-first walk that appends qualifying leaves to this node's LeafNodes in child order, so
     * leaf order follows tree order and AreaIndex numbers them from zero. Nodes rejected by a
     * formula or a hidden path go to removedList and are not descended into.
     */
    private void fnRecurisiveReadChildrenInfo(HeaderCellInfo parent,boolean assignIndex,boolean checkHiddenPaths,ArrayList<HeaderCellInfo> removedList) throws ColumnLimitException
    {        
        HeaderCellInfo child;
        Iterator<IntValueItem> childrens= parent.Childrens.getIterator();
        
        DataRow drRow=null;
        RecordIndexCollection records=null;
        boolean isHiddenTarget=false;
        
        HeaderCellFunctionContext context;
        DataCellValue result;

        while (childrens.hasNext())
        {
        	child=(HeaderCellInfo)childrens.next();
            


            // A measure header with a second formula is kept only when that formula evaluates
            // true. The formula gets the first data row of the source header's records, or a new
            // row built with index 0 when there are none.
            if (child.IsMeasureHeader()) 
            {
                if (Utility.IsNullOrEmpty(child.Field.Formula2)==false)
                {

                    records=child.SourceHeaderCellInfo().getRecords();
                    if (records!=null && records.size()>0)
                        drRow=this.Document.DataTable.getRow(records.getFirst());
                    else
                        drRow=new DataRow(this.Document.DataTable, 0);
                    
                    context=new HeaderCellFunctionContext(this.Document,drRow,child.IsTotal,child.IsGrandTotal);
                    context.HeaderCell=child; 
                    result=child.Field.Calculator2.Evaluate(context);
                    if (result.getBoolean()==false)
                    {
                        removedList.add(child);
                        continue;
                    }                   
                }
            }
            
            
            // Only leaves are collected; inner nodes are recursed into.
            if (child.HasChildren()==false)
            {
                //We will not add a header if its hidden..                

                if (checkHiddenPaths==true && this.Document.HiddenPaths!=null && this.Document.HiddenPaths.Count()>0)
                {
                    // Hidden paths are honoured only when the last field on the leaf's side (row
                    // fields for area 1, column fields for area 2) has CreateType 1.
                    if (child.Area==1 && this.Document.RowFields.Count()>0)
                    {
                        isHiddenTarget=((OlapField)this.Document.RowFields.get(this.Document.RowFields.Count()-1)).CreateType==1;
                    }
                    else if (child.Area==2 && this.Document.ColumnFields.Count()>0)
                    {
                        isHiddenTarget=((OlapField)this.Document.ColumnFields.get(this.Document.ColumnFields.Count()-1)).CreateType==1;
                    }

                    if (isHiddenTarget==true)
                    {
                        // The lookup key is the path string built by
                        // getHeaderFullPathStringForHiding, from the leaf up to the root.
                        if (this.Document.HiddenPaths.ContainsKey(child.getHeaderFullPathStringForHiding())==true)
                        {
                            removedList.add(child);
                            continue;
                        }
                    }
                    

                    
                    
                }
                
                // AreaIndex is the leaf's position in LeafNodes, read before the leaf is appended.
                if (assignIndex==true)
                    child.AreaIndex = this.LeafNodes.size();                    
                
                // The size is checked before this leaf is added. With a limit of 100, leaves are
                // added while the size is 0 to 100, and the exception comes when the 102nd column
                // leaf is reached (size 101 > 100).
                if (ServiceVariables.COLUMN_LIMIT_SIZE>0 && this.LeafNodes.size() > ServiceVariables.COLUMN_LIMIT_SIZE  && this.Area == 2)
                {
                    
                    throw new ColumnLimitException("maximum column size exceeds the allowed maximum of ["+ServiceVariables.COLUMN_LIMIT_SIZE+"]");
                }
                
                // Without paging, and with a command type other than 2, each leaf is kept;
                // otherwise only leaves reporting visible are kept.
                if (this.Document.OlapCommand.UsePaging==false && this.Document.OlapCommand.CommandType!=2)
                    this.LeafNodes.add(child);
                else if (child.getVisible()==true)
                    this.LeafNodes.add(child);
            }
            else
                this.fnRecurisiveReadChildrenInfo(child,assignIndex,checkHiddenPaths,removedList);

        }
    }
    /**
     * Builds the key from this node upward, so the leaf's segment comes first. Each level adds
     * [value], a grand total adds [#GRAND_TOTAL#], and a total adds its current header's value
     * wrapped in # marks. A measure header is checked first and always adds [value]. Example: leaf
     * B under A gives [B][A].
     */
    public String getHeaderFullPathStringForHiding()
    {
        String path="";
        HeaderCellInfo headerCell=this;

        while (headerCell!=null && headerCell.IsRoot==false)
        {
            if (headerCell.IsMeasureHeader()==true)
                path=path+"["+headerCell.Value+"]";
            else if (headerCell.IsGrandTotal==true)
            {
                path=path+"[#GRAND_TOTAL#]";
            }
            else if (headerCell.IsTotal==true)
            {
                if (headerCell.getCurrentHeaderCellInfo()!=null)
                    path=path+"[#"+headerCell.getCurrentHeaderCellInfo().Value+"#]";
                else
                    path=path+"["+headerCell.Value+"]";

            }
            else
                path=path+"["+headerCell.Value+"]";

            headerCell=headerCell.Parent;
        }
        return path;
    }
    public Vector<HeaderCellInfo> LeafRecordNodes;
    /**
     * Cached like ReadLeafNodes. It collects, in tree order, the first node on each branch whose
     * field is flagged IsLeafFieldWithOutMeasures, without descending below it.
     */
    public void ReadRecordsNodes()
    {
        if (this.LeafRecordNodes != null)
            return;
            
        this.LeafRecordNodes = new Vector<HeaderCellInfo>(); 
        fnRecurisiveReadChildrenInfo(this);

    }

    private void fnRecurisiveReadChildrenInfo(HeaderCellInfo parent)
    {
        HeaderCellInfo child;
        Iterator<IntValueItem> childrens= parent.Childrens.getIterator();
        while (childrens.hasNext())
        {
        	child=(HeaderCellInfo)childrens.next();
            if (child.Field != null && (child.Field.IsLeafFieldWithOutMeasures==true))
            {
                this.LeafRecordNodes.add(child);
            }
            else if (child.HasChildren()==true)
                this.fnRecurisiveReadChildrenInfo(child);
            
        }
    }
    /**
     * Returns the nodes from this one up to, but not including, the root, in leaf-first order; a
     * root node yields an empty list.
     */
    public Vector<HeaderCellInfo> getHeaderFullPath()
    {
        Vector<HeaderCellInfo> paths=new Vector<HeaderCellInfo>();
        HeaderCellInfo headerCell=this;
        while (headerCell!=null && headerCell.IsRoot==false)
        {
            paths.add(headerCell);
            headerCell=headerCell.Parent;
        }
        return paths;
    }
    
    /**
     * Climbs toward the root and returns the value of the nearest header, this one included, whose
     * field key matches; a total header answers with its current header's value. Reaching the
     * root, or the top of the chain, without a match yields null.
     */
    public String getHeaderValue(String fieldName)
    {
        HeaderCellInfo headerCell=this;
        
        
        while (headerCell!=null)
        {
            if (headerCell.IsRoot==true)
            {
                return null;
            }
            else if (headerCell.Field!=null && headerCell.Field.Key.equals(fieldName)==true)
            {
                if (headerCell.IsTotal == true && headerCell.getCurrentHeaderCellInfo()!= null)
                {
                    return headerCell.getCurrentHeaderCellInfo().Value;
                }
                else
                    return headerCell.Value;
            }
            headerCell=headerCell.Parent;
        }
        return null;
    }

    
    /**
     * Identity is the UniqueHashCode from the document counter, so a clone from CloneForOutput
     * made with a document set gets a new code and does not equal its source.
     */
    @Override
    public boolean equals(Object obj) 
    { 
        if (obj instanceof HeaderCellInfo)
        {
            if (this.UniqueHashCode == ((HeaderCellInfo)obj).UniqueHashCode)
                return true;
            else
                return false;                 
        }
        else
            return false;
    } 
    
    public int ParentHashCode;
    public int UniqueHashCode;
    
    @Override
    public String toString()
    {
        return this.intKey+"_"+this.Value+", childrens:"+this.Childrens.Count();
    }
    
    /**
     * Rebuilds newRoot's children to show only the leaves whose index in LeafNodes lies from start
     * to end inclusive, so ReadLeafNodes must have run first. For each such leaf, the chain up to
     * the root is cloned onto a stack, then popped from the top ancestor down and merged under
     * newRoot. A branch already added under the same integer key is reused. Example: start 2 and
     * end 3 take leaves 2 and 3; if they share parent P, one clone of P holds both.
     */
    public void UpdatePaging(HeaderCellInfo newRoot,int start,int end)
    {
        LogManager.WriteLog("HeaderCellInfo.UpdatePageing(START)");
        
        HeaderCellInfo cell;
        Vector<Stack<HeaderCellInfo>> displayHeaders = new Vector<Stack<HeaderCellInfo>>();
        Stack<HeaderCellInfo> cells;
        int i;
        int len;
        for (i = 0,len=this.LeafNodes.size(); i < len; i++)
        {
            if (i >= start)
            {
                if (i > end)
                    break;
                
                cell = this.LeafNodes.get(i);
                
                cells = new Stack<HeaderCellInfo>();
                
                fnUpdatePaging(cells, cell);
                
                displayHeaders.addElement(cells);
            }
        }
        
        HeaderCellInfo root = newRoot;
        // Any previous children of newRoot are replaced, not merged.
        newRoot.Childrens = new com.gallarel.olap.collection.IntValueCollection();

        for (i = 0,len=displayHeaders.size(); i < len; i++)
        {
            cells = displayHeaders.elementAt(i);
            
            root = newRoot;

            while (cells.isEmpty()==false)
            {
                cell = cells.pop();                    
                if (cell != null)
                {
                    if (root.Childrens.ContainsKey(cell.intKey)==false)
                    {
                        // Once a new branch is added, the deeper levels of this leaf go beneath
                        // it. When the key already exists, the walk descends into the existing
                        // clone, so only clones are linked and the full tree is left unchanged.
                        root.Childrens.Add(cell);
                        

                        root = cell;
                    }
                    else
                    {                        
                        root = (HeaderCellInfo)root.Childrens.getItem(cell.intKey);
                    }
                }                    
            }
        }

        LogManager.WriteLog("HeaderCellInfo.UpdatePageing(END)");
        
    }

    /**
     * Pushes clones from the given node upward, stopping below the root, so the top ancestor ends
     * up on top of the stack and is popped first.
     */
    private void fnUpdatePaging(Stack<HeaderCellInfo> cells,HeaderCellInfo header)
    {
        
        if (header == null)
            return;
                
        
        cells.push(header.CloneForOutput());
        
        if (header.Parent != null && header.Parent.IsRoot == false)
            fnUpdatePaging(cells,header.Parent);
                
    }
    
    /**
     * Writes the node and, recursively, all its children as a nested JSON object. Non-measure
     * totals get their key wrapped in # marks, which sets them apart from the node they total.
     * Depth is the given level, and children receive depth plus one. Commas are placed between
     * children by counting against the child count taken before the loop.
     */
    public void WriteJson(JsonWriter writer,Integer depth)
    {
        writer.Write("{");
        if (this.IsTotal==true && this.IsMeasureHeader()==false)
            writer.WriteAttribute("Key","#"+this.Value+"#");
        else
            writer.WriteAttribute("Key",this.Value);

        writer.AddAttribute("Text",this.getDisplayValue(false));
        writer.AddAttribute("Depth", depth);

        if (this.Field!=null)
        {
            writer.AddAttribute("Field", this.Field.Key);
        }
        else
            writer.AddAttribute("Field", null);
        
        
        writer.AddAttribute("Visible", this.getVisible());
        writer.AddAttribute("Expanded", this.Expanded);
        writer.AddAttribute("Total", this.IsTotal);
        writer.AddAttribute("GrandTotal", this.IsGrandTotal);
        writer.AddAttribute("Measure", this.IsMeasureHeader());
        writer.AddAttribute("Custom", this.IsCustomDimension);
        // Style is written only for a custom dimension that has a style key.
        if (this.IsCustomDimension && this.CustomDimension!=null && Utility.IsNullOrEmpty(this.CustomDimension.HeaderCellStyleKey)==false)
            writer.AddAttribute("Style", this.CustomDimension.HeaderCellStyleKey);
        writer.AddAttribute("ToolTip", this.ToolTipString);
        writer.Write(",\"Childrens\":[");
        if (Childrens!=null )
        {
            int idxOfItems=0;
            int cntOfItems=this.Childrens.Count();
            
            depth=depth+1;
            HeaderCellInfo info;
            Iterator<IntValueItem> items= this.Childrens.getIterator();
            while (items.hasNext())
            {
            	info=(HeaderCellInfo)items.next();
                info.WriteJson(writer,depth);
                if (idxOfItems<cntOfItems-1)
                    writer.Write(",");
                
                idxOfItems++;
            }
        }
        writer.Write("]");
        writer.Write("}");
        
    }

    public ExportHeaderNode ExportNode;
    public int ExportHaldle;
    /**
     * Returns an empty string for an empty caption. Non-measure headers with a formatted field are
     * formatted by that format: a field of category 4, or a format containing y, M or d, is
     * treated as a date. Otherwise the value is formatted as a number when it parses, and the
     * caption is kept when it does not. Totals then get the area's total text appended, but only
     * for request versions below 2 or for exports. Any exception falls back to the raw caption.
     */
    public String getDisplayValue(boolean isExport)
    {
    	try
    	{
	        String caption=this.Caption;
	        
	        if (Utility.IsNullOrEmpty(caption,true)==true)
	        {                
	            return "";
	        }
	        if (this.Field!=null && this.IsMeasureHeader()==false && Utility.IsNullOrEmpty(this.Field.Format)==false)
	        {
	            if (this.Field.Category==4)
	            {              
	                caption= Utility.ConvertToDateTimeString(this.Value,this.Field.Format);
	            }
	            else if (this.Field.Format.indexOf('y')>=0 || this.Field.Format.indexOf('M')>=0 || this.Field.Format.indexOf('d')>=0)
	            {
	                caption= Utility.ConvertToDateTimeString(this.Value,this.Field.Format);
	            }
	            else
	            {
	                double value= Utility.ToDouble(this.Value,Double.NaN);
	                if (Double.isNaN(value)==false)
	                    caption= Utility.ToFormatString(value,this.Field.Format);
	                else
	                    caption=this.Caption;
	            }
	        }
	        // Non-totals, measure headers and view type 1 return here without total text.
	        if (this.IsTotal==false || this.IsMeasureHeader() || this.Document.ViewType==1)
	            return caption;
	
	        if ( (this.Document.RequestVersion<2 || isExport==true))
	        {
	            if (this.Area==1)
	                caption=caption+this.Document.RowTotalText;
	            else
	                caption=caption+this.Document.ColumnTotalText;
	
	        }
	        return caption;
    	}
    	catch (Exception ex)
    	{
    		return this.Caption;
    	}
    }
    public String ToolTipString;    
    /**
     * Writes the same node as text, with attributes K, V, F, E, T, GT, M, CU and an optional TT.
     * The key, display value, field key and tooltip are escaped, and flags are written as true or
     * false. The CH wrapper is written only when children exist, and only children reporting
     * visible are written into it.
     */
    public void WriteToXML(JsonWriter writer)
    {
        writer.Write("<N");
        if (this.IsTotal==true && this.IsMeasureHeader()==false)
            writer.Write(" K=\"#"+Utility.getXmlEscape(this.Value) +"#\"");
        else
            writer.Write(" K=\""+Utility.getXmlEscape(this.Value) +"\"");
        writer.Write(" V=\""+Utility.getXmlEscape(this.getDisplayValue(false))+"\"");

        if (this.Field!=null)
            writer.Write(" F=\""+Utility.getXmlEscape(this.Field.Key)+"\"");
        else
            writer.Write(" F=\"\"");                    
            
        writer.Write(" E=\"" + this.Expanded+"\"");
        writer.Write(" T=\"" + this.IsTotal+"\"");
        writer.Write(" GT=\"" + this.IsGrandTotal+"\"");
        writer.Write(" M=\"" + this.IsMeasureHeader()+"\"");
        writer.Write(" CU=\"" + this.IsCustomDimension+"\"");
        if (Utility.IsNullOrEmpty(this.ToolTipString)==false)
            writer.Write(" TT=\"" + Utility.getXmlEscape(this.ToolTipString) + "\"");
        writer.Write(" >");

        if (Childrens != null)
        {
            int cntOfItems=this.Childrens.Count();
            if (cntOfItems>0)
            {
                writer.Write("<CH>");
                HeaderCellInfo info;
                Iterator<IntValueItem> items= this.Childrens.getIterator();
                while (items.hasNext())
                {
                	info=(HeaderCellInfo)items.next();
                    
                    if (info.getVisible()==true)
                        info.WriteToXML(writer);
                    
                }
                writer.Write("</CH>");
            }
        }
        
        
        writer.Write("</N>");
    }
    /**
     * Produces the same N and CH structure as the text writer, but as DOM elements appended under
     * parent. TT is added only when a tooltip is set, and CH only when children exist.
     */
    public void WriteToXML(Document doc,Element parent)
    {
        Element node=doc.createElement("N");
        parent.appendChild(node);
        
        Attr attr=null;
        attr=doc.createAttribute("K");
        if (this.IsTotal==true && this.IsMeasureHeader()==false)
            attr.setValue("#"+this.Value +"#");
        else
            attr.setValue(this.Value);
        node.setAttributeNode(attr);
        
        attr=doc.createAttribute("V");
        attr.setValue(this.getDisplayValue(false));
        node.setAttributeNode(attr);
        
        if (this.Field!=null)
        {
            attr=doc.createAttribute("F");
            attr.setValue(this.Field.Key);
            node.setAttributeNode(attr);
        }
        else
        {
            attr=doc.createAttribute("F");
            attr.setValue("");
            node.setAttributeNode(attr);
        }
        attr=doc.createAttribute("E");
        attr.setValue(this.Expanded + "");
        node.setAttributeNode(attr);
        
        attr=doc.createAttribute("T");
        attr.setValue(this.IsTotal + "");
        node.setAttributeNode(attr);

        attr=doc.createAttribute("GT");
        attr.setValue(this.IsGrandTotal + "");
        node.setAttributeNode(attr);
        
        attr=doc.createAttribute("M");
        attr.setValue(this.IsMeasureHeader() + "");
        node.setAttributeNode(attr);
        
        attr=doc.createAttribute("CU");
        attr.setValue(this.IsCustomDimension + "");
        node.setAttributeNode(attr);
        
        
        if (Utility.IsNullOrEmpty(this.ToolTipString)==false)
        {
            attr=doc.createAttribute("TT");
            attr.setValue(this.ToolTipString + "");
            node.setAttributeNode(attr);
        }
        
        if (Childrens != null)
        {
            int cntOfItems=this.Childrens.Count();
            if (cntOfItems>0)
            {
                Element childrens=doc.createElement("CH");
                node.appendChild(childrens);
                HeaderCellInfo info;
                Iterator<IntValueItem> items= this.Childrens.getIterator();
                while (items.hasNext())
                {
                	info=(HeaderCellInfo)items.next();
                    
                    if (info.getVisible()==true)
                        info.WriteToXML(doc,childrens);
                    
                }
                

            }
        }
        

    }
    
    /**
     * Makes a childless copy for paging output. Display fields, the field reference and the custom
     * dimension reference are copied over. Records, parent, current header cell and leaf lists are
     * not carried over, so the copy starts with empty child and record collections.
     */
    public HeaderCellInfo CloneForOutput()
    {
        HeaderCellInfo nHeaderCellInfo = new HeaderCellInfo(this.intKey, this.Value, Document);

        nHeaderCellInfo.Caption = this.Caption;
        nHeaderCellInfo.Depth = this.Depth;
        nHeaderCellInfo.Field = this.Field;
        nHeaderCellInfo.setVisible(this.getVisible());
        nHeaderCellInfo.Expanded = this.Expanded;
        nHeaderCellInfo.IsTotal = this.IsTotal;
        nHeaderCellInfo.IsGrandTotal = this.IsGrandTotal;
        nHeaderCellInfo.Area = this.Area;
        nHeaderCellInfo.IsCustomDimension = this.IsCustomDimension;
        nHeaderCellInfo.ToolTipString = this.ToolTipString;
        nHeaderCellInfo.CustomDimension = this.CustomDimension;

        return nHeaderCellInfo;
    }
    
   
}
