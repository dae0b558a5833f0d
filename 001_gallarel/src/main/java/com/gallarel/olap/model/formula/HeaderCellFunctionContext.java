/*
 * Formula context for a header cell, holding a single DataRow that field reads take their values
 * from. The four-argument constructor also creates the text, number, OLAP, utility and date
 * function groups bound to this context; the one-argument form leaves those to the parent
 * constructor. Both readers are synchronized and return 0.0 or "" when the row is null or an
 * exception is thrown.
 */
package com.gallarel.olap.model.formula;

import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.model.HeaderCellInfo;
import com.gallarel.olap.model.OlapDocument;

public class HeaderCellFunctionContext extends DataCellFunctionContext {
	public boolean IsTotal;
	public boolean IsGrandTotal;
	public HeaderCellInfo HeaderCell;
	public DataRow DataRow;

	public HeaderCellFunctionContext(OlapDocument doc) {
		super(doc);
	}

	/**
	 * ForEachFunction builds this form with isTotal and isGrandTotal false so that a field formula
	 * can evaluate against one row.
	 */
	public HeaderCellFunctionContext(OlapDocument doc, DataRow row,
			boolean isTotal, boolean isGrandTotal) {
		super(doc);
		this.IsTotal = isTotal;
		this.IsGrandTotal = isGrandTotal;
		this.DataRow = row;
		this.OLAP_FN = new OLAPFunctions(this);
		this.TEXT_FN = new TextFunctions(this);
		this.NUMBER_FN = new NumberFunctions(this);
		this.UTIL_FN = new UtilityFunctions(this);
		this.DATE_FN = new DateTimeFunctions(this);
	}

	@Override
	public synchronized double getFieldValue(String fieldName) {
		try
		{
			if(this.DataRow == null)
			{
				return 0.0d;
			}
			
			
			// A NaN from the row is returned as 0.0, so callers never receive NaN.
			double ret = DataRow.getDouble(fieldName);
			if(!Double.isNaN(ret)){return ret;}
			return 0.0d;
		}
		catch(Exception ex)
		{
			LogManager.WriteLog("HeaderCellFunctionContext.getFieldValue()", ex);
			return 0.0d;
		}
	}
	
	@Override
	public synchronized String getFieldText(String fieldName)
	{
		try
		{
			if(this.DataRow == null)
			{
				return "";
			}
			
			
			// The row supplies "" as the default when the field has no text.
			return DataRow.getString(fieldName, "");
			
		}
		catch(Exception ex)
		{
			LogManager.WriteLog("HeaderCellFunctionContext.getFieldText()", ex);
			return "";
		}
	}
}
