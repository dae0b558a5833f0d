package com.gallarel.olap.model.formula;

import com.gallarel.olap.model.OlapDocument;

/**
 * Bound as "Context" in formula scripts. The script wrapper calls
 * Context.OLAP_FN.CellValueByOffsetJava through it.
 */
public abstract class OlapFunctionContext {
	
	//--------------------------
	//   OLAP FUNCTION
	//--------------------------
	public OLAPFunctions OLAP_FN; // data cell functions
	public TextFunctions TEXT_FN; // text functions
	public NumberFunctions NUMBER_FN; // number functions
	public UtilityFunctions UTIL_FN; // utility functions
	public DateTimeFunctions DATE_FN; // DateTime functions
	//--------------------------
	
	public OlapDocument Document;
	
	//-------------------------
	public OlapFunctionContext(OlapDocument doc){
		Document = doc;
	}
	//-------------------------
	
	//-------------------------
	// get Field value
	//-------------------------
	public abstract double getFieldValue(String fieldKey);
	public abstract String getFieldText(String fieldKey);

}
