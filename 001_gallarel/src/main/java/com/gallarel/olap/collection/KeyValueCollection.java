/*
 * Keeps key/value items in two structures at once: an ArrayList that holds insertion order and
 * serves index access, and a TreeMap keyed by Key that serves lookup and key-ordered iteration.
 * Each Add and remove path updates both, so they hold the same items and a key appears at most
 * once. Ascending rewrites the list into key order, while the ascending and descending iterators
 * only build sorted snapshots. Dispose disposes each item and then drops both structures.
 */
package com.gallarel.olap.collection;

import com.gallarel.olap.IDisposable;
import com.gallarel.olap.data.IContentComparable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class KeyValueCollection implements IContentComparable<KeyValueCollection>, Cloneable, IDisposable
{
	/**
	 * Insertion order unless Ascending has re-sorted it; index-based get, RemoveAt and IndexOf
	 * read this list.
	 */
	private ArrayList<KeyValueItem> mKeyCollection = null;
	private TreeMap<String, KeyValueItem> mDictionaryCollection = null;

	public KeyValueCollection()
	{
		mKeyCollection = new ArrayList<KeyValueItem>();
		mDictionaryCollection = new TreeMap<String, KeyValueItem>();
	}

	public KeyValueCollection(int capacity)
	{
		mKeyCollection = new ArrayList<KeyValueItem>(capacity);
		mDictionaryCollection = new TreeMap<String, KeyValueItem>();
	}

	/**
	 * Returns false and changes nothing when an item with the same Key is already present; the
	 * existing item is kept, not replaced.
	 */
	public boolean Add(KeyValueItem item)
	{
		if (Contains(item))
			return false;
		mKeyCollection.add(item);
		mDictionaryCollection.put(item.Key, item);
		return true;
	}

	public boolean Add(String key)
	{
		KeyValueItem item = new KeyValueItem(key);
		if (Contains(item))
			return false;
		mKeyCollection.add(item);
		mDictionaryCollection.put(item.Key, item);
		return true;
	}

	public boolean Add(String key, String value)
	{
		KeyValueItem item = new KeyValueItem(key, value);
		if (Contains(item))
			return false;
		mKeyCollection.add(item);
		mDictionaryCollection.put(item.Key, item);
		return true;
	}

	public boolean ContainsKey(String key)
	{
		if (key == null)
			return false;
		return mDictionaryCollection.containsKey(key);
	}

	/**
	 * Checks by key through the TreeMap alone; with a null Key, TreeMap.containsKey throws
	 * NullPointerException, whereas ContainsKey returns false.
	 */
	public boolean Contains(KeyValueItem item)
	{
		return mDictionaryCollection.containsKey(item.Key);
	}

	public void RemoveKey(String key)
	{
		KeyValueItem item = new KeyValueItem(key);
		this.Remove(item);
	}

	/**
	 * The list removal relies on KeyValueItem.equals comparing Key alone, so a probe built from
	 * just the key removes the stored item whatever its Value.
	 */
	public void Remove(KeyValueItem item)
	{
		if (this.ContainsKey(item.Key))
		{
			mKeyCollection.remove(item);
			mDictionaryCollection.remove(item.Key);
		}
	}

	public void RemoveAt(int idx)
	{
		KeyValueItem item = mKeyCollection.get(idx);
		if (item != null)
		{
			mDictionaryCollection.remove(item.Key);
			mKeyCollection.remove(idx);
		}
	}

	public int IndexOf(String key)
	{
		return mKeyCollection.indexOf(new KeyValueItem(key));
	}

	public void Clear()
	{
		mKeyCollection.clear();
		mDictionaryCollection.clear();
	}

	public int Count()
	{
		return mKeyCollection.size();
	}

	public KeyValueItem get(String key)
	{
		return mDictionaryCollection.get(key);
	}

	public KeyValueItem get(int idx)
	{
		return mKeyCollection.get(idx);
	}

	/**
	 * Example: Add("b") then Add("a") gives list order [b, a]; after Ascending the list is [a, b],
	 * so get(0) returns the "a" item.
	 */
	public void Ascending()
	{
		Iterator<String> items = mDictionaryCollection.keySet().iterator();
		mKeyCollection.clear();
		while (items.hasNext())
			mKeyCollection.add(mDictionaryCollection.get(items.next()));
	}

	public Iterator<KeyValueItem> getIterator()
	{
		return mKeyCollection.iterator();
	}

	public Iterator<KeyValueItem> getAscendingIterator()
	{
		Iterator<String> items = mDictionaryCollection.keySet().iterator();
		Vector<KeyValueItem> results = new Vector<KeyValueItem>();
		while (items.hasNext())
			results.add(mDictionaryCollection.get(items.next()));

		items = null;
		return results.iterator();
	}

	/**
	 * The TreeSet orders by KeyValueItem.compareTo, which compares Key, so this yields items in
	 * reverse key order.
	 */
	public Iterator<KeyValueItem> getDescendingIterator()
	{
		Iterator<String> items = mDictionaryCollection.keySet().iterator();
		TreeSet<KeyValueItem> results = new TreeSet<KeyValueItem>();
		while (items.hasNext())
			results.add(mDictionaryCollection.get(items.next()));
		items = null;
		return results.descendingIterator();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean CompareContent(KeyValueCollection obj)
	{
		if (obj == null)
			return false;

		// Items are compared position by position in list order, so the same items added in
		// different orders compare unequal; a position whose item is not IContentComparable makes
		// the result false.
		if (this.Count() != obj.Count())
			return false;

		int len = this.Count();
		for (int i = 0; i < len; i++)
		{
			if (!(this.get(i) instanceof IContentComparable) || !(obj.get(i) instanceof IContentComparable))
				return false;

			if (!((IContentComparable) this.get(i)).CompareContent(obj.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Creates a new collection holding a clone of each item
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Re-adding the clones in list order keeps the current order in the copy.
		KeyValueCollection result = new KeyValueCollection();
		Iterator<KeyValueItem> list = mKeyCollection.iterator();
		while (list.hasNext())
		{
			result.Add((KeyValueItem) list.next().clone());
		}
		return result;
	}

	@Override
	public void Dispose()
	{
		// The null check makes a second Dispose do nothing; after the first call both fields are
		// null and the collection can no longer be used.
		if (mKeyCollection != null)
		{
			for (int i = this.Count() - 1; i >= 0; i--)
			{
				this.get(i).Dispose();
			}
			mKeyCollection.clear();
			mDictionaryCollection.clear();

			mKeyCollection = null;
			mDictionaryCollection = null;
		}
	}

}
