/*
 * Single-letter row status strings: U updated, D deleted, N added.
 */
package com.gallarel.olap.data;

public class DataRowState {

	public static final String Updated = "U";
	public static final String Deleted = "D";
	public static final String Added = "N";
}
