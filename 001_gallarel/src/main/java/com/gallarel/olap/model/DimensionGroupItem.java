/*
 * One group in a dimension grouping: the inherited Key and Value hold its key and title, and
 * ItemType picks Normal, Others or All handling in DimensionGroupInfo.getGroupTitles. Entries
 * holds the raw values a Normal group contains. CompareContent compares key, title and entries in
 * order.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.IContentComparable;
import com.gallarel.olap.model.Enums.enDimensionGroupItemType;

@SuppressWarnings("serial")
public class DimensionGroupItem extends KeyValueItem implements IContentComparable<DimensionGroupItem> {

	public DimensionGroupItem() {

	}

	public DimensionGroupItem(String key, String name) {
		super(key, name);
	}

	public int ItemType = enDimensionGroupItemType.Normal;
	public KeyValueCollection Entries;

	public int getEntriesCount() {
		if (this.Entries == null) {
			return 0;
		} else {
			return this.Entries.Count();
		}
	}

	public DimensionGroupItem Clone() {
		DimensionGroupItem item = new DimensionGroupItem(this.Key, this.Value);
		item.ItemType = ItemType;

		if (this.Entries != null) {
			// If clone throws CloneNotSupportedException, the copy keeps Entries null and reports
			// zero entries.
			try {
				item.Entries = (KeyValueCollection) this.Entries.clone();
			} catch (CloneNotSupportedException e) {

			}
		}
		return item;
	}

	@Override
	public boolean CompareContent(DimensionGroupItem obj) {
		if (obj == null) {
			return false;
		}
		DimensionGroupItem item = obj;
		// Key and Value must be non-null here or equals throws; ItemType is not compared.
		if (!this.Key.equals(item.Key)) {
			return false;
		}
		if (!this.Value.equals(item.Value)) {
			return false;
		}
		if (this.getEntriesCount() != item.getEntriesCount()) {
			return false;
		}

		if (this.getEntriesCount() > 0) {
			int len = this.Entries.Count();
			for (int i = 0; i < len; i++) {
				// Entries are compared by index, so the same values in another order compare
				// unequal.
				if (!this.Entries.get(i).equals(item.Entries.get(i))) {
					return false;
				}
			}
		}

		return true;
	}
}
