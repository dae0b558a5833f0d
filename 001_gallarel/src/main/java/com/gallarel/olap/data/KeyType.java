/*
 * Integer codes for a column's key kind: none, not null, nullable or primary.
 */
package com.gallarel.olap.data;

public class KeyType {
	public final static int None = 0;
	public final static int NotNull= 1;
	public final static int NullAble = 2;
	public final static int Primary = 3;
}
