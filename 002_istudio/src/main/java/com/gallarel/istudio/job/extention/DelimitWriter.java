/*
 * Streams retrieval results to a PrintWriter as plain text marked by tokens. writeColumns prints
 * the schema as name<@c@>type pairs split by <@t@>, and endColums closes it with <@end of schema@>
 * and a newline. Each row prints its cell values split by <@c@> and ends with <@r@> and a newline,
 * and endRows ends the stream with <@eof@>. writeColumns must come before any row call, since the
 * row methods read the stored column list. Errors print as <@e@> followed by the message, and
 * those calls return false.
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
 * 조회 결과를 구분자(<@c@>, <@r@> 등) 형식으로 출력하는 Writer
 * BaseWriter : abstract class
 */

public class DelimitWriter extends BaseWriter{
	private CLoger cloger = null;
	/**
	 * Output stream supplied by the caller; close does nothing, so the caller has to flush and
	 * close it.
	 */
	private PrintWriter writer;
	private List<ResultColumn> columns;
	
	public DelimitWriter(PrintWriter writer){
		cloger = new CLoger();
		this.writer = writer;
	}

	@Override
	public void begin(){
	    cloger.debug("JsonWriter.begin()");
	}

	@Override
	public void end(){
	    cloger.debug("JsonWriter.end()");
	}

	@Override
	public void beginColumns(int idx, RetrieveSet retrieveSet) {
		cloger.debug("JsonWriter.beginColumns()");
	}
	
	@Override
	public void endColums() {
	    cloger.debug("JsonWriter.endColums()");
	    this.writer.print("<@end of schema@>\n");
	}

	@Override
	public void beginRows() {
		cloger.debug("JsonWriter.beginRows()");
	}

	@Override
	public void endRows() {
	    cloger.debug("JsonWriter.endRows()");
	    this.writer.print("<@eof@>");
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

	@Override
	public boolean writeColumns(List<ResultColumn> cols) {
	    cloger.debug("JsonWriter.writeColumns("+cols.size()+")");
	    
	    this.columns = cols;
	    
	    for(int i=0;i<cols.size();i++){
	    	
	    	if(i > 0){

	    		this.writer.print("<@t@>");
			}
	    	
	    	ResultColumn c = cols.get(i);
		    // The type is printed as the column's numeric data type, so JDBC INTEGER and VARCHAR
		    // columns print as ID<@c@>4<@t@>NAME<@c@>12.
		    this.writer.print(c.getName()+"<@c@>"+c.getDataType());
	    }
	    return true;
	}

	@Override
	public boolean writeError(String msg) {
		this.writer.print("<@e@>"+msg);
		return false;
	}

	@Override
	public boolean writeError(Exception ex) {
		this.writer.print("<@e@>"+ex.getMessage());
		return false;
	}

	@Override
	public boolean writeError(String header, Exception ex) {
		this.writer.print("<@e@>["+header+"] "+ex.getMessage());
		return false;
	}

	@Override
	public boolean writeRow(int idx, ResultRow row) {
		cloger.debug("JsonWriter.writeRow("+idx+", "+(row==null?"null":"obj")+")");
	
		// Cells follow schema order. Each value is cast to String, and a null value prints as the
		// text null through PrintWriter.
		for(int j=0;j<columns.size();j++){
			String colname = columns.get(j).getName();
			// add separator
			if(j > 0){

				this.writer.print("<@c@>");
			}
			// add column data
			this.writer.print((String)row.get(colname));
		}
		
		// add row delimiter
		this.writer.print("<@r@>\n");
		
		return true;
	}


	@Override
	public boolean writeRows(List<ResultRow> rows) {
	    cloger.debug("JsonWriter.writeRow("+rows.size()+")");
	    // Gives the same output as calling writeRow for each row; this format does not use the row
	    // index.
	    for(int i=0;i<rows.size();i++){
		
	    	ResultRow r = rows.get(i);
	    	for(int j=0;j<columns.size();j++){
	    		
	    		String colname = columns.get(j).getName();
	    		// add separator
	    		if(j > 0){

		    		this.writer.print("<@c@>");
				}
	    		// add column data
	    		this.writer.print((String)r.get(colname));
	    	}
			
			// add row delimiter
			this.writer.print("<@r@>\n");
	    }	
	    
	    return true;
	}

	@Override
	public boolean writeTotalCount(String cnt) {
	    // The count is only logged; nothing is printed for it.
	    cloger.debug("JsonWriter.writeTotalCount("+cnt+")");
		
		return true;
	}
}
