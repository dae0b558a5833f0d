/*
 * Keeps DataTable objects in a KeyValueCollection, reachable by position or key, and writes them
 * all out as one XML document. CreateTable replaces any table that has the same name. AddTable
 * instead keeps the existing table and ignores the new one.
 */
package com.gallarel.olap.data;

import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.model.JsonWriter;

public class DataSet {

	private KeyValueCollection mTables;

	public DataSet() {
		mTables = new KeyValueCollection();
	}

	public int Instance = 0;

	/**
	 * Any table under this name is removed first, so the returned new table is the only one held
	 * under that key.
	 */
	public DataTable CreateTable(String name) throws DataException {
		if (mTables.ContainsKey(name)) {
			mTables.RemoveKey(name);
		}
		DataTable dt = new DataTable(name);

		mTables.Add(dt);

		return dt;
	}

	public void ClearTables() {
		mTables.Clear();
	}

	/**
	 * remove table by name
	 * 
	 * @param name
	 *            TableKey
	 */
	public void RemoveTable(String name) {
		mTables.RemoveKey(name);
	}

	/**
	 * Add Table to memory
	 * 
	 * @param table
	 *            TableObject
	 */
	public void AddTable(DataTable table) {
		// Locks the collection, so the key check and the add happen as one step against any other
		// code that locks mTables.
		synchronized (mTables) {
			if (!mTables.ContainsKey(table.Key)) {
				mTables.Add(table);
			}
		}
	}

	/**
	 * Returns null when idx is at or past the end.
	 */
	public DataTable getTable(int idx) {
		if (mTables.Count() > idx) {
			return (DataTable) mTables.get(idx);
		} else {
			return null;
		}
	}

	public DataTable getTable(String key) {
		if (mTables.ContainsKey(key)) {
			return (DataTable) mTables.get(key);
		} else {
			return null;
		}
	}

	public int getTableCount() {
		if (mTables == null) {
			return 0;
		} else {
			return mTables.Count();
		}
	}

	/**
	 * Writes the XML declaration and a DataSet root; each table writes its own element, in
	 * collection order.
	 */
	public void WriteDataSetXML(JsonWriter writer) {
		writer.Write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		writer.Write("\n<DataSet>");

		int len = mTables.Count();
		for (int i = 0; i < len; i++) {
			DataTable table = (DataTable) mTables.get(i);
			table.WriteDataSetXML(writer);
		}
		writer.Write("\n</DataSet>");
	}
}
