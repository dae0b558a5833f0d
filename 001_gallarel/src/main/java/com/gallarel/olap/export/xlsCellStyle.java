/*
 * Carries a style key, passed to KeyValueItem, and its integer Index.
 */
package com.gallarel.olap.export;

import com.gallarel.olap.collection.KeyValueItem;

public class xlsCellStyle extends KeyValueItem
{

	public int Index;

	public xlsCellStyle(String key, int index)
	{
		super(key);
		Index = index;
	}
}
