/*
 * Streams retrieval results to a PrintWriter as one JSON object of the form {"items": {code:
 * {"SCHEMA": [...], "DATA": [[...], ...]}, ...}}. The caller drives it in order: begin, then for
 * each set beginColumns, writeColumns, endColums, beginRows, the row calls and endRows, and
 * finally end. Each method prints only its own fragment, so a skipped or reordered call yields
 * invalid JSON. writeColumns stores the column list that the row methods read to pick and order
 * cells. Every cell and type is printed as an escaped, quoted string.
 */
package com.gallarel.istudio.job.extention;

import com.gallarel.collection.data.ResultColumn;
import com.gallarel.collection.data.ResultRow;
import com.gallarel.collection.data.ResultSet;
import com.gallarel.collection.data.RetrieveSet;
import com.gallarel.collection.writer.BaseWriter;
import com.gallarel.common.CLoger;

import java.io.PrintWriter;
import java.util.List;

/**
 * 조회 결과를 JSON 형식으로 출력하는 Writer
 * BaseWriter : abstract class
 */

public class JsonWriter extends BaseWriter{
	private CLoger cloger = null;
	private PrintWriter writer;
	private List<ResultColumn> columns;
	
	public JsonWriter(PrintWriter writer){
		cloger = new CLoger();
		this.writer = writer;
	}

	private char dq = '"';
	private String getdqStr(String s){
		// escape returns null for a null string, and concatenating it with the quote char prints
		// the quoted text "null".
		return dq+escape(s)+dq;
	}
	public static String escape(String s){
		if(s == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for(int i=0;i<s.length();i++){
			char ch = s.charAt(i);
			switch(ch){
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if(ch < 0x20 || ch == '<' || ch == '>' || ch == '&' || ch == '\u2028' || ch == '\u2029'){
					sb.append(String.format("\\u%04x", (int)ch));
				}else{
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}
	private String getdqStr(int i){
		return dq+Integer.toString(i)+dq;
	}

	@Override
	public void begin(){
	    cloger.debug("JsonWriter.begin()");
	    this.writer.println("{\"items\": {");
	}

	@Override
	public void end(){
	    cloger.debug("JsonWriter.end()");
	    this.writer.print("}}");
	}

	@Override
	public void beginColumns(int idx, RetrieveSet retrieveSet) {
		cloger.debug("JsonWriter.beginColumns()");

		String setCode = "";
		if(retrieveSet!=null){
			setCode = retrieveSet.getName();
		}
		// The first set, at index 0, opens the first key and each later set is preceded by a
		// comma; a null set uses an empty key.
		if(idx > 0){
			this.writer.print(", ");
		}
		this.writer.print("\""+escape(setCode)+"\": {");
		this.writer.print("\"SCHEMA\": [");
	}
	
	@Override
	public void endColums() {
	    cloger.debug("JsonWriter.endColums()");
	    this.writer.print("]");
	}

	@Override
	public void beginRows() {
		cloger.debug("JsonWriter.beginRows()");
		this.writer.print(", \"DATA\": [");
	}

	@Override
	public void endRows() {
	    cloger.debug("JsonWriter.endRows()");
	    this.writer.print("]}");
	}

	@Override
	public void close(){
		
	}

	@Override
	public boolean write(ResultSet result) {
		return false;
	}

	@Override
	public boolean write(Object obj) {
		return false;
	}

	/**
	 * Reduces JDBC types to N for INTEGER and DOUBLE, D for DATE and S for every other type, so
	 * DECIMAL or TIMESTAMP columns are labeled S.
	 */
	public String getDataType(int type){
		String dataType = "";
		
		switch(type){
		case java.sql.Types.INTEGER:
			dataType = "N"; break;

		case java.sql.Types.DOUBLE:
			dataType = "N"; break;

		case java.sql.Types.DATE:
			dataType = "D"; break;

		default:
			dataType = "S";break;
		}
		
		return dataType;
	}
	@Override
	public boolean writeColumns(List<ResultColumn> cols) {
	    cloger.debug("JsonWriter.writeColumns("+cols.size()+")");
	    
	    this.columns = cols;
	    
	    for(int i=0;i<cols.size();i++){
	    	
	    	if(i > 0){

	    		this.writer.print(",");
			}
	    	
	    	ResultColumn c = cols.get(i);
		    this.writer.print("{"+getdqStr("Name")+":"+getdqStr(c.getName())+", "
		    		+ getdqStr("DataType")+":"+getdqStr(getDataType(c.getDataType()))+"}");
	    }

	    return true;
	}

	@Override
	public boolean writeError(String msg) {
		this.writer.print("{\"retMsg\":\""+escape(msg)+"\"}");
		return false;
	}

	@Override
	public boolean writeError(Exception ex) {
		this.writer.print("{\"retMsg\":\""+escape(ex.getMessage())+"\"}");
		return false;
	}

	@Override
	public boolean writeError(String header, Exception ex) {
		this.writer.print("{\"retMsg\":\"["+escape(header)+"] "+escape(ex.getMessage())+"\"}");
		return false;
	}

	@Override
	public boolean writeRow(int idx, ResultRow row) {
		cloger.debug("JsonWriter.writeRow("+idx+", "+(row==null?"null":"obj")+")");
	
		// The comma before each row relies on the caller numbering rows from 0 within a set.
		if(idx > 0){

    		this.writer.print(",");
		}
		
		this.writer.print("[");
	    
		for(int j=0;j<columns.size();j++){
			
			String colname = columns.get(j).getName();
			
			if(j > 0){

	    		this.writer.print(",");
			}

			this.writer.print(getdqStr((String)row.get(colname)));
		}
		this.writer.print("]");
		
		return true;
	}


	@Override
	public boolean writeRows(List<ResultRow> rows) {
	    cloger.debug("JsonWriter.writeRow("+rows.size()+")");
	    // Rows in this list are separated by commas according to their position in it, with the
	    // count starting at 0 on each call.
	    for(int i=0;i<rows.size();i++){
	    	if(i > 0){

	    		this.writer.print(",");
			}
	    	ResultRow r = rows.get(i);
	    	
			this.writer.print("[");
		    
			for(int j=0;j<columns.size();j++){
				
				String colname = columns.get(j).getName();
				
				if(j > 0){

		    		this.writer.print(",");
				}

				this.writer.print(getdqStr((String)r.get(colname)));
			}
			this.writer.print("]");
	    }	
	    
	    return true;
	}

	@Override
	public boolean writeTotalCount(String cnt) {
	    cloger.debug("JsonWriter.writeTotalCount("+cnt+")");
	    // The count is printed as a quoted string followed by a line break, with no comma before
	    // or after it.
	    this.writer.println("\"TOTAL_COUNT\": \""+escape(cnt)+"\"");
	    
	    return true;
	}

}
