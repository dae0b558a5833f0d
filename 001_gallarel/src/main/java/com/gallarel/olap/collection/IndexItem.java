/*
 * Holds one string with its assigned index and a filtered flag, as stored by IndexCollection;
 * Dispose only drops the string.
 */
package com.gallarel.olap.collection;

import com.gallarel.olap.IDisposable;

public class IndexItem implements Cloneable, IDisposable
{
	public int Index;
	public String Data;
	public boolean Filtered;
	
	public IndexItem(int idx) { Index = idx; }
	public IndexItem(int idx, String data)
	{
		Index = idx;
		Data = data;
	}
	
	public IndexItem(int idx, String data, boolean fitered)
	{
		Index = idx;
		Data = data;
		Filtered = fitered;
	}
	
	@Override
	public void Dispose()
	{
		Data = null;
	}
}
