/*
 * Keyed entry pairing a child collection with a record-index collection, both starting empty;
 * ForAllFunction caches its per-key results in Childrens.
 */
package com.gallarel.olap.model.formula;

import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.collection.RecordIndexCollection;

public class ChildrensItem extends KeyValueItem
{
	public KeyValueCollection Childrens = new KeyValueCollection();
	public RecordIndexCollection Records = new RecordIndexCollection();
	
	public ChildrensItem(String key)
	{
		super(key);
	}
}
