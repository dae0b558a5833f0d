/*
 * A KeyValueItem that also carries a double; equality and ordering still use only the key.
 */
package com.gallarel.olap.collection;

public class NumericItem extends KeyValueItem
{
	public double Number;

	public NumericItem()
	{

	}

	public NumericItem(String key)
	{
		super(key);
	}

	public NumericItem(String key, double value)
	{
		super(key);
		this.Number = value;
	}
}
