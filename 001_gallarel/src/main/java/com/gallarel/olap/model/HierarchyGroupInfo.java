/*
 * Builds a tree of header cells from an ordered list of hierarchy children, and also holds a table
 * of filter strings. FilterCalculate maps each child's FieldKey to a document field. It then walks
 * every data row through those fields in order, creating or reusing one cell per level under the
 * previous level's cell, so rows that share leading values share a branch. WriteToJson and
 * WriteToXML both run FilterCalculate and serialize the resulting root through the given writer.
 * DrillTo and getCurrent share CurrentIndex as a position in the child list.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.IDisposable;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.IContentComparable;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.exception.FieldNotFoundException;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HierarchyGroupInfo implements IContentComparable<HierarchyGroupInfo>, Cloneable, IDisposable
{
	/**
	 * The order of this list sets the level order of the tree built by FilterCalculate, and
	 * CurrentIndex is an index into it.
	 */
	public Vector<HierarchyGroupChild> Childrens = new Vector<HierarchyGroupChild>();
	public boolean HasNoPath;
	
	/**
	 * Each inner vector is one row of strings; getHasFilter reports true once at least one row
	 * exists.
	 */
	public Vector<Vector<String>> Filter = new Vector<Vector<String>>();
	
	public int CurrentIndex;
	
	@Override
    public void Dispose() {
		
		if(Childrens != null) {
			Childrens.clear();
			Childrens = null;
		}
		
		if(Filter != null) {
			Filter.clear();
			Filter = null;
		}
		
	}
	
	public void DrillTo(int idx) {
		// Clears SelectKey on the child at idx and on every deeper child, and leaves shallower
		// ones alone; e.g. with 4 children, DrillTo(1) clears children 1 to 3 and keeps child 0.
		CurrentIndex = idx;
		this.HasNoPath = true;
		for(int i=CurrentIndex; i<this.Childrens.size(); i++) {
			HierarchyGroupChild child = this.Childrens.get(i);
			child.SelectKey = "";
		}
	}
	
	public boolean getHasFilter() {
		if(this.Filter == null || this.Filter.size() == 0) return false;
		else return true;
	}
	
	public HierarchyGroupChild getCurrent() {
		// Returns null for a negative index, a null or empty list, or an index past the end.
		if(CurrentIndex < 0) return null;
		
		if(this.Childrens == null || this.Childrens.size() == 0) return null;
		if(CurrentIndex >= this.Childrens.size()) return null;
		
		return this.Childrens.get(CurrentIndex);
	}
	
	public void HideChildrens(KeyValueCollection fields) {
		
		int len = Childrens.size();
		for(int i=0; i<len; i++) {
			
			HierarchyGroupChild child = Childrens.get(i);
			if(fields.ContainsKey(child.FieldKey)) {
				((OlapField)fields.get(child.FieldKey)).Area = 0;
			}
			
		}
		
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		HierarchyGroupInfo nItem = new HierarchyGroupInfo();
		nItem.CurrentIndex = CurrentIndex;
		
		int len = this.Childrens.size();
		for(int i=0; i<len; i++) {
			HierarchyGroupChild child = this.Childrens.get(i);
			// Children are copied through their own clone, so the copy does not share child
			// objects with this instance.
			nItem.Childrens.add((HierarchyGroupChild)child.clone());
		}
		
		int rows = this.Filter.size();
		for(int r=0; r<rows; r++) {
			Vector<String> thisItem = this.Filter.get(r);
			
			// Each filter row gets a new vector, so adding to or removing from a row in the copy
			// leaves the original unchanged; the strings themselves are immutable and can be
			// shared.
			Vector<String> newItem = new Vector<String>();
			int cols = thisItem.size();
			for(int c = 0; c < cols; c ++) {
				newItem.add(thisItem.get(c));
			}
			nItem.Filter.add(newItem);
		}
		
		return nItem;
	}
	
	public boolean CompareContent(HierarchyGroupInfo info)
	{
		if(info == null) return false;
		
		if(this.Childrens != null && this.Childrens.size() == info.Childrens.size()) {
			
			int len = this.Childrens.size();
			for(int i=0; i<len; i++) {
				
				HierarchyGroupChild a = this.Childrens.get(i);
				HierarchyGroupChild b = info.Childrens.get(i);
				
				if(!a.CompareContent(b)) {
					return false;
				}
			}
			
		}else{
			return false;
		}
		
		
		
		// Checking the sizes first keeps the get(r) calls below in range for both tables.
		if(info.Filter.size() != this.Filter.size()) {
			return false;
		}
		
		
		int rows = info.Filter.size();
		for(int r = 0; r<rows; r++) {
			
			Vector<String> infoItem = info.Filter.get(r);
			Vector<String> thisItem = this.Filter.get(r);
			
			if(infoItem.size() != thisItem.size()) {
				return false;
			}
			
			int cols = infoItem.size();
			for(int c=0; c < cols; c++) {
				
				String infoValue = infoItem.get(c);
				String thisValue = thisItem.get(c);
				
				if(!Utility.StringEquals(infoValue, thisValue)) {
					return false;
				}
				
			}	//cols
			
			
		}	//rows
		
		
		return true;
		
	}
	
	

	public void WriteToXML(OlapDocument olapDoc, JsonWriter writer) throws FieldNotFoundException {
	
		try {
			
			HeaderCellInfo rootHeader = this.FilterCalculate(olapDoc);
			
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("Document");
			doc.appendChild(rootElement);
				
			Element rootRow = doc.createElement("Rows");
			rootElement.appendChild(rootRow);
			
			rootHeader.WriteToXML(doc, rootRow);
						
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			
			
			DOMSource source = new DOMSource(doc);
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			
			
			transformer.transform(source, result);
			
			
		    // The whole XML text is held in memory and handed to the writer in one call.
		    writer.Write(sw.getBuffer().toString());
			
		    doc = null;
		    docBuilder = null;
		    docFactory = null;
		    source = null;
		    result = null;
		    sw = null;
		    
		}catch(ParserConfigurationException e) {
        	LogManager.WriteLog("DataSourceModel.getQueryXml(ParserConfigurationException)", e);
        	olapDoc.setErrorMessage("WriteToXML Error " + e.toString());
        	writer.WriteError(e);
        }catch(TransformerException e) {
        	LogManager.WriteLog("DataSourceModel.getQueryXml(TransformerException)", e);
        	olapDoc.setErrorMessage("WriteToXML Error " + e.toString());
        	writer.WriteError(e);
        }catch(Exception e) {
			LogManager.WriteLog("DataSourceModel.getQueryXml(Exception)", e);
			olapDoc.setErrorMessage("WriteToXML Error " + e.toString());
        	writer.WriteError(e);
		}
	}
	
	public void WriteToJson(OlapDocument olapDoc, JsonWriter writer) throws FieldNotFoundException {
		// Produces {"Type":"Filter", "RootRow": ...}, and WriteJson numbers the cells starting
		// from an Integer index of 0.
		writer.Write("{");
		
		writer.WriteAttribute("Type","Filter");
		
		HeaderCellInfo rootHeader = this.FilterCalculate(olapDoc);
		
		writer.Write(", \"RootRow\" :");
		Integer index = new Integer(0);
		rootHeader.WriteJson(writer, index);
		
		writer.Write("}");
		
	}
	
	public HeaderCellInfo FilterCalculate(OlapDocument document) {
		
		// A root node with key -1000, empty text and depth -1 sits above every real level.
		HeaderCellInfo root = new HeaderCellInfo(-1000, "", document);
		root.Parent = null;
		root.IsRoot = true;
		root.IsTotal = false;
		root.IsGrandTotal = false;
		root.Depth = -1;
		root.Area = 1;
		
		KeyValueCollection childFields = new KeyValueCollection();
		
		HierarchyGroupChild child = null;
		int r=0, maxr = this.Childrens.size();
		for(; r<maxr; r++) {
			child = this.Childrens.get(r);
			// Fields missing from document.Fields are skipped, so the tree can have fewer levels
			// than Childrens has entries.
			if(document.Fields.ContainsKey(child.FieldKey)) {
				childFields.Add(document.Fields.get(child.FieldKey));
			}
		}
		
		r = 0; 
				
		// Every data table row is added to the tree; an empty table leaves the root with no
		// children.
		maxr = document.DataTable.getRecordCount();
		for(; r<maxr; r++) {
			
			DataRow drRow = document.DataTable.getRow(r);
			
			doCalculate(document, childFields, drRow, root, r);
			
		}	//rows
		
	return root;	
	}
	
	
	private void doCalculate(OlapDocument document, KeyValueCollection childFields, DataRow drRow, HeaderCellInfo root, int RowID) {
		
		int indent = 0;
		String strKey = "";
		HeaderCellInfo parent = null;
		Iterator<KeyValueItem> fields = childFields.getIterator();
		
		while(fields.hasNext()) {
			
			OlapField field = (OlapField)fields.next();
			
			// each level hangs under the header made for the previous field
			if(indent == 0) parent = root;
			
			indent++;
			
			// A missing value is read as the empty string and becomes a key like any other.
			strKey = drRow.getString(field.Column, "");
			
			parent = fnMakeHeader(document, strKey, RowID, drRow, field, parent);
		}
		
	}
	
	
	private HeaderCellInfo fnMakeHeader(OlapDocument document, String strKey, int RowID, DataRow drRow, OlapField field, HeaderCellInfo parent) {
		
		HeaderCellInfo nd = new HeaderCellInfo(field.AddStrings(strKey), strKey, document);
				
		nd.Field = field;
		nd.Parent = parent;
		
		nd.IsTotal = false;
		nd.IsGrandTotal = false;
		nd.IsRoot = false;
		
		HeaderCellInfo addedNode = null;
		
		if(!parent.Childrens.Add(nd)){
			addedNode = (HeaderCellInfo) parent.Childrens.getItem(nd.intKey); 
		}else{
			addedNode = nd;
		}
		
		return addedNode;
		
	}
	
}
