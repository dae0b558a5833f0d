/*
 * Integer codes for column data types: numeric, string, two date-time forms, user code and CLOB.
 */
package com.gallarel.olap.data;

public class DataType {

	public final static int Numeric = 0;
	public final static int String = 1;
	public final static int DateTime8 = 2;
	public final static int DateTimeNow = 3;
	public final static int UserCode = 4;
	public final static int CLOB = 5;
}
