/*
 * Gives each distinct string a dense integer index, with a sorted map from string to IndexItem and
 * a list from index back to string. With createNull, slot 0 holds the (DBNull) marker. When built
 * with a positive array size, the one-argument Add returns -1, so such collections are filled
 * through Add with an explicit index.
 */
package com.gallarel.olap.collection;

import com.gallarel.olap.IDisposable;

import java.util.ArrayList;
import java.util.TreeMap;

public class IndexCollection implements IDisposable
{
	private ArrayList<String> mKeyCollection = null;
	private TreeMap<String,IndexItem> mDicCollection = null;
	private boolean mUseArray = false;
	
	public static IndexCollection createInstance(int arraySize)
	{
		return new IndexCollection(true, arraySize);
	}
	
	public IndexCollection() 
	{
		this(false,0);
	}
	
	public IndexCollection(boolean createNull, int arraySize)
	{
		if(arraySize > 0) 
		{
			mUseArray = true;
			mKeyCollection = new ArrayList<String>(arraySize);
			mDicCollection = new TreeMap<String,IndexItem>();
			if(createNull)
			{
				mKeyCollection.add("(DBNull)");
				mDicCollection.put("(DBNull)", new IndexItem(0,"(DBNull)"));
			}
		}
		else
		{
			mUseArray = false;
			mDicCollection = new TreeMap<String,IndexItem>();
			mKeyCollection = new ArrayList<String>();
			if(createNull)
			{
				mKeyCollection.add("(DBNull)");
				mDicCollection.put("(DBNull)", new IndexItem(0,"(DBNull)"));
			}
		}
	}
	
	private String lastAddString = null;
	
	//새로운 아이템을 추가한다.
	public int Add(String key)
	{
		// A null key maps to 0, the (DBNull) slot when createNull was set.
		if(key == null) return 0;
		if(mUseArray) return -1;
		// The last newly added key always holds index size-1, so after adding A then B, adding B
		// again returns 1 without a map lookup.
		if(lastAddString != null && key.equals(lastAddString)) return mDicCollection.size() - 1;
		IndexItem item = mDicCollection.get(key);
		if(item != null) return item.Index;
		int cnt = mDicCollection.size();
		item = new IndexItem(cnt,key);
		mDicCollection.put(key, new IndexItem(cnt,key));
		mKeyCollection.add(key);
		lastAddString = key;
		return item.Index;
	}
	
	//지정된 인덱스로 아이템을 추가한다.
	public int Add(int idx, String key, boolean filtered)
	{
	 	// The caller picks the index, so getString(idx) returns this key only if keys are added in
	 	// index order.
	 	IndexItem item = new IndexItem(idx,key,filtered);
		mDicCollection.put(key,item);
		mKeyCollection.add(key);
		lastAddString = null;
		return idx;
	}
	
	public String getString(int idx)
	{
		return mKeyCollection.get(idx);
	}
		
	//키 조회
	public IndexItem getItem(String key)
	{
		return mDicCollection.get(key);
	}
		
	//인덱스 조회
	public IndexItem getItem(int key)
	{
		return getItem(mKeyCollection.get(key));
	}
	
	public void Clear()
	{
		mDicCollection.clear();
		mKeyCollection.clear();
		lastAddString = null;
	}	
	
	public int Count()
	{
		return mKeyCollection.size();
	}

	@Override
	public void Dispose()
	{
		try
		{
			if(mDicCollection != null) { mDicCollection.clear(); mDicCollection = null; }
			if(mKeyCollection != null) { mKeyCollection.clear(); mKeyCollection = null; }
		}
		catch(Exception e) { }
	}
}
