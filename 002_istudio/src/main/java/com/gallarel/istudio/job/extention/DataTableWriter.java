/*
 * Copies retrieval results into an in-memory DataTable given at construction instead of printing
 * them. writeColumns adds one DataColumn per result column and keeps the column list. writeRow
 * then builds a DataRow from that list and appends it, and writeRows calls writeRow for each row
 * in list order. writeColumns must therefore run before any row is written, because the columns
 * field is null until then. The error, total-count and generic write methods add nothing and
 * return false, and the begin and end hooks only log.
 */
package com.gallarel.istudio.job.extention;

import com.gallarel.Data.DataColumn;
import com.gallarel.Data.DataRow;
import com.gallarel.Data.DataTable;
import com.gallarel.collection.data.ResultColumn;
import com.gallarel.collection.data.ResultRow;
import com.gallarel.collection.data.ResultSet;
import com.gallarel.collection.data.RetrieveSet;
import com.gallarel.collection.writer.BaseWriter;
import com.gallarel.common.CLoger;

import java.util.List;

public class DataTableWriter extends BaseWriter{
	private CLoger cloger = null;

	/**
	 * Target table owned by the caller; this writer only adds columns to it and appends rows to
	 * it.
	 */
	private DataTable dataTable = null;
	private DataColumn dataColumn = null;
	private DataRow dataRow = null;


	/**
	 * Column list from the last writeColumns call; its names decide which cells each row copies,
	 * and in what order.
	 */
	private List<ResultColumn> columns;
	
	public DataTableWriter(DataTable dataTable){
	    cloger = new CLoger();

	    this.dataTable = dataTable;
	}
	@Override
	public void begin(){
	    cloger.debug("DataTableWriter.begin()");
	}

	@Override
	public void end(){
	    cloger.debug("DataTableWriter.end()");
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
	public void beginColumns(int idx, RetrieveSet retrieveSet) {
		cloger.debug("DataTableWriter.beginColumns()");
	}

	@Override
	public boolean writeColumns(List<ResultColumn> cols) {
	    cloger.debug("DataTableWriter.writeColumns("+cols.size()+")");
	    
    	columns = cols;
	    for(int i=0;i<cols.size();i++){
	    	ResultColumn c = cols.get(i);
	    	
	    	// Ordinals are 1-based, so the third column, at i = 2, gets position 3.
	    	dataColumn = new DataColumn(c.getName(), c.getCaption(), c.getDataType(), i+1);
	    	dataTable.AddColumn(dataColumn);
	    }

	    return true;
	}
	
	@Override
	public boolean writeError(String errMsg) {
		return false;
	}

	@Override
	public boolean writeError(Exception ex) {
		return false;
	}

	@Override
	public boolean writeError(String header, Exception ex) {
		return false;
	}

	@Override
	public void endColums() {
	    cloger.debug("DataTableWriter.endColums()");
	}

	@Override
	public void beginRows() {
		cloger.debug("DataTableWriter.beginRows()");
	}

	@Override
	public boolean writeRow(int idx, ResultRow row) {
		cloger.debug("DataTableWriter.writeRow("+idx+", "+(row==null?"null":"obj")+")");
	
		String colName = "";
		
		this.dataRow = new DataRow(this.dataTable);
		
		for(int j=0;j<columns.size();j++){
		
			colName = columns.get(j).getName();
			// Each cell is read from the result row by its schema column name and stored under
			// that same name, so only schema columns are copied.
			this.dataRow.addColumn(colName, row.get(colName));
		}	
		
		dataTable.AppendRow(this.dataRow);
		
		return true;
	}

	@Override
	public boolean writeRows(List<ResultRow> rows) {
	    cloger.debug("DataTableWriter.writeRows("+rows.size()+")");

	    for(int i=0;i<rows.size();i++){
		
	    	ResultRow r = rows.get(i);
	    	
			this.writeRow(i, r);
	    }	
	    
	    return true;
	}

	@Override
	public void endRows() {
	    cloger.debug("DataTableWriter.endRows()");
	}


	@Override
	public boolean writeTotalCount(String cnt) {
		
		return false;
	}

}
