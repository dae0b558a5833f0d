/*
 * Keeps IntValueItems unique by integer key in two structures: a list holding display order and a
 * TreeMap keyed by intKey for lookup. Every add writes to both and every removal takes the item
 * from both, so the two stay in step. Index reads by list position while getItem reads by key.
 * Ascending rebuilds the list in key order, while getAscendingList returns a copy sorted by each
 * item's sort key.
 */
package com.gallarel.olap.collection;

import com.gallarel.olap.IDisposable;
import com.gallarel.olap.data.IContentComparable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class IntValueCollection implements IContentComparable<IntValueCollection>, Cloneable, IDisposable
{
	private ArrayList<IntValueItem> mKeyCollection = null;
	private TreeMap<Integer,IntValueItem> mDictionaryCollection = null;
	
	/**
	 * IntMap Collection을 생성한다.
	 */
	public IntValueCollection()
	{
		mKeyCollection = new ArrayList<IntValueItem>();
		mDictionaryCollection = new TreeMap<Integer,IntValueItem>();
	}
	
	/**
	 * IntMap Collection을 생성한다.
	 * @param capacity
	 */
	public IntValueCollection(int capacity)
	{
		mKeyCollection = new ArrayList<IntValueItem>(capacity);
		mDictionaryCollection = new TreeMap<Integer,IntValueItem>();
	}
	
    /**
     * 새로운 아이템을 추가한다.
     * @param item
     * @return 추가 여부 (키가 중복되면 false)
     */
    public boolean Add(IntValueItem item)
    {
		// Duplicates are found by key only, so adding an item whose key already exists leaves the
		// stored item and its value unchanged.
		if(Contains(item)) return false;
		mKeyCollection.add(item);
		mDictionaryCollection.put(item.intKey,item);
		return true;
    }

    /**
     * 새로운 아이템을 추가한다.
     * @param key
     * @return 추가 여부 (키가 중복되면 false)
     */
    public boolean Add(Integer key)
    {
    	IntValueItem item = new IntValueItem(key);
    	if(Contains(item)) return false;
		mKeyCollection.add(item);
		mDictionaryCollection.put(item.intKey,item);
		return true;
    }

    /**
     * 새로운 아이템을 추가한다.
     * @param key
     * @param value
     * @return 추가 여부 (키가 중복되면 false)
     */
    public boolean Add(Integer key, String value)
    {
    	IntValueItem item = new IntValueItem(key,value);
    	if(Contains(item)) return false;
		mKeyCollection.add(item);
		mDictionaryCollection.put(item.intKey,item);
		return true;
    }

    /**
     * 키의 존재여부를 반환한다.
     * @param key
     * @return 리턴값
     */
    public boolean ContainsKey(Integer key)
    {
    	if(key == null) return false;
    	return mDictionaryCollection.containsKey(key);
    }

    /**
     * 아이템의 존재여부를 반환한다.
     * @param item
     * @return 리턴값
     */
    public boolean Contains(IntValueItem item)
    {
    	// item.intKey must not be null, because a TreeMap with natural ordering throws on a null
    	// key.
    	return mDictionaryCollection.containsKey(item.intKey);
    }

    /**
     * 키를 통해 아이템을 제거한다.
     * @param key
     */
    public void RemoveKey(Integer key)
    {
    	IntValueItem item = new IntValueItem(key);
    	Remove(item);
    }

    /**
     * 아이템을 제거한다.
     * @param item
     */
    public void Remove(IntValueItem item)
    {
    	// The stored instance is found by key and removed from the list by identity, so a
    	// different object with the same key still removes the stored one.
    	if(ContainsKey(item.intKey))
    	{
    		IntValueItem stored = mDictionaryCollection.get(item.intKey);
    		for(int i = 0; i < mKeyCollection.size(); i++)
    		{
    			if(mKeyCollection.get(i) == stored) { mKeyCollection.remove(i); break; }
    		}
    		mDictionaryCollection.remove(item.intKey);
    	}
    }

    /**
     * 인덱스를 통해 아이템을 제거한다.
     * @param idx
     */
    public void RemoveAt(int idx)
    {
    	// ArrayList.get throws for an index outside 0..Count()-1 before the null check is reached.
    	IntValueItem item = mKeyCollection.get(idx);
    	if(item != null)
    	{
    		mDictionaryCollection.remove(item.intKey);
    		mKeyCollection.remove(idx);
    	}
    }

    /**
     * Collection 을 지운다.
     */
    public void Clear()
    {
    	mKeyCollection.clear();
    	mDictionaryCollection.clear();
    }
    
    /**
     * Item Count
     */
    public int Count()
    {
    	return mKeyCollection.size();
    }

    public IntValueItem getItem(int key)
    {
    	return mDictionaryCollection.get(key);
    }
    
    public IntValueItem Index(int idx)
    {
    	return mKeyCollection.get(idx);
    }

    /**
     * 오름차순 정렬함수
     */
    public void Ascending()
    {
		// Keys come out of the TreeMap in ascending order, so keys added as 5, 2, 9 leave the list
		// ordered 2, 5, 9.
		Iterator<Integer> items = mDictionaryCollection.keySet().iterator();
		mKeyCollection.clear();
		while(items.hasNext()) mKeyCollection.add(mDictionaryCollection.get(items.next()));
    }
    
    public Iterator<IntValueItem> getIterator()
    {
    	return mKeyCollection.iterator();
    }
    
    public Vector<IntValueItem> toVectorList()
    {
    	Vector<IntValueItem> results = new Vector<IntValueItem>();
    	int len = mKeyCollection.size();
    	IntValueItem item;
    	for(int i = 0; i < len; i++)
    	{
    		item = mKeyCollection.get(i);
    		results.addElement(item);
    	}
    	return results;
    }
    
    public ArrayList<IntValueItem> getAscendingList()
    {
    	ArrayList<IntValueItem> results = new ArrayList<IntValueItem>();
    	results.addAll(mKeyCollection);
    	// Sorting uses IntValueItem.compareTo, which compares the sort key or value as text
    	// ignoring case rather than intKey; the collection's own list is not reordered.
    	Collections.sort(results);
    	return results;
    }
    
	@Override
	public boolean CompareContent(IntValueCollection obj)
	{
		if(obj == null) return false;
		if(Count() != obj.Count()) return false;
		int len = Count();
		for(int i = 0; i < len; i++)
		{
			// Items are compared pairwise by position, so the same items in a different order
			// count as different.
			if(!(Index(i) instanceof IContentComparable) || !(obj.Index(i) instanceof IContentComparable)) return false;
			if(!((IContentComparable)Index(i)).CompareContent(obj.Index(i))) return false;
		}
		return true;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Each item is cloned and re-added, giving a new list and map that hold shallow copies of
		// the items.
		IntValueCollection result = new IntValueCollection();
		Iterator<IntValueItem> list = mKeyCollection.iterator();
		while(list.hasNext())
		{
			result.Add((IntValueItem)list.next().clone());
		}
		return result;
	}
	
	@Override
	public void Dispose()
	{
		// Only mKeyCollection is checked because both structures are created and released
		// together.
		if(mKeyCollection != null)
		{
			mKeyCollection.clear();
			mDictionaryCollection.clear();
			mKeyCollection = null;
			mDictionaryCollection = null;
		}		
	}
}
