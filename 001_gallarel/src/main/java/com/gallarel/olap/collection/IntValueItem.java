/*
 * A nullable integer key paired with a string value, plus an optional sort key that replaces the
 * value for ordering. Ordering puts a null sort key first and otherwise compares text forms
 * ignoring case. equals compares only Value, while CompareContent also checks the key.
 */
package com.gallarel.olap.collection;

import com.gallarel.olap.IDisposable;
import com.gallarel.olap.data.IContentComparable;

import java.util.Comparator;
import java.util.Objects;

public class IntValueItem implements Comparable<IntValueItem>, Comparator<IntValueItem>, Cloneable, IDisposable, IContentComparable<IntValueItem>
{
	public Integer intKey;
	public String Value;
	private Object mSortKey;
	
	public IntValueItem() { }
	public IntValueItem(Integer key) { intKey = key; }
	public IntValueItem(Integer key, String value)
	{
		intKey = key;
		Value = value;
	}
	
    public Object getSortKey()
    {
    	if(mSortKey == null)
    	{
    		return Value;
    	}
    	else return mSortKey;
    }
    
    public void setSortKey(Object value)
    {
    	mSortKey = value;
    }
    
    @Override
    public int compareTo(IntValueItem o)
    {
    	// Sort keys "b" and "A" give a positive result because "b" follows "a" ignoring case. A
    	// numeric sort key 10 sorts before 9, since both are compared as text.
    	if(getSortKey() == null) return o.getSortKey() == null ? 0 : -1;
    	if(o.getSortKey() == null) return 1;
    	return (getSortKey() + "").compareToIgnoreCase(o.getSortKey() + "");
    }
    
    @Override
    public boolean equals(Object anObject)
    {
    	if(anObject == null) return false;
    	if(Value == null)
    	{
    		if(((IntValueItem)anObject).Value == null) return true;
    		else return false;
    	}
    	return Value.equals(((IntValueItem)anObject).Value);
    }

	@Override
	public int compare(IntValueItem o1, IntValueItem o2)
	{
		return o1.compareTo(o2);
	}

	/**
	 * Same key and same Value; the sort key is not content.
	 */
	@Override
	public boolean CompareContent(IntValueItem obj)
	{
		return obj != null && Objects.equals(intKey, obj.intKey) && Objects.equals(Value, obj.Value);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone copies the fields shallowly, so the clone shares its key, value and sort
		// key objects.
		return super.clone();
	}
	
	@Override
	public void Dispose()
	{
		intKey = null;
		Value = null;
	}
}
