/*
 * An ArrayList of DataRow objects with ArrayList's constructors plus a two-size variant;
 * addElement simply delegates to add.
 */
package com.gallarel.olap.data;

import java.util.ArrayList;

public class DataRowCollection extends ArrayList<DataRow> {
	
	private static final long serialVersionUID = 7626891134460750373L;

	public DataRowCollection() 
	{
		super();
	}	
	
	public DataRowCollection(int initSize) 
	{
		super(initSize);		
	}	
	
	public DataRowCollection(int initSize, int incrementSize) 
	{
		super(initSize);		
	}

	
	public void addElement(DataRow drRow)
	{
		add(drRow);
	}
}
