/*
 * A string key/value pair whose identity is the Key alone: equals, compareTo and compare all look
 * only at Key, which KeyValueCollection's lookups and removals depend on.
 */
package com.gallarel.olap.collection;

import com.gallarel.olap.IDisposable;

import java.util.Comparator;

public class KeyValueItem implements Comparable<KeyValueItem>, Comparator<KeyValueItem>, Cloneable, IDisposable
{
	public String Key = "";
	public String Value = "";

	public KeyValueItem()
	{

	}

	public KeyValueItem(String key)
	{
		this.Key = key;
	}

	public KeyValueItem(String key, String value)
	{
		this.Key = key;
		this.Value = value;
	}

	@Override
	public int compareTo(KeyValueItem o)
	{

		// An item with a null Key reports itself as less than any other item.
		if (this.Key == null)
		{
			return -1;
		}

		return this.Key.compareTo(o.Key);
	}

	@Override
	public boolean equals(Object anObject)
	{
		if (anObject == null)
			return false;
		return this.Key.equals(((KeyValueItem) anObject).Key);
	}

	@Override
	public int compare(KeyValueItem o1, KeyValueItem o2)
	{
		return o1.compareTo(o2);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone copies Key and Value into a new instance of the same runtime class.
		return super.clone();
	}

	@Override
	public void Dispose()
	{
		this.Key = null;
		this.Value = null;
	}
}
