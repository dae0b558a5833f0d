/*
 * Maps one row's value of a dimension field to its group titles, using a keyed collection of
 * DimensionGroupItem entries. getGroupTitles reads Field from the row and adds the titles of
 * matching Normal items and of every All item. It then falls back to the Others title or the raw
 * value, and can drop titles through an OlapField filter. Clone and CompareContent cover Field and
 * GroupItems but not Column, so a clone needs Column set before it returns row-based titles.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.IDisposable;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.DataColumn;
import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.IContentComparable;
import com.gallarel.olap.model.Enums.StringConsts;
import com.gallarel.olap.model.Enums.enDimensionGroupItemType;

import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

@SuppressWarnings("serial")
public class DimensionGroupInfo implements IContentComparable<DimensionGroupInfo>, IDisposable {

	public DimensionGroupInfo() {
	}

	@Override
	public void Dispose() {
		if (this.GroupItems != null) {
			this.GroupItems.Dispose();
			this.GroupItems = null;
		}
	}

	public String Field;
	public DataColumn Column;
	public KeyValueCollection GroupItems = new KeyValueCollection();

	public DimensionGroupInfo Clone() {
		DimensionGroupInfo nItem = new DimensionGroupInfo();
		nItem.Field = this.Field;
		nItem.GroupItems = new KeyValueCollection();
		DimensionGroupItem item = null;

		Iterator<KeyValueItem> items = this.GroupItems.getIterator();
		while (items.hasNext()) {
			// Every item must be a DimensionGroupItem, or this cast throws ClassCastException.
			item = (DimensionGroupItem) items.next();
			nItem.GroupItems.Add(item.Clone());
		}

		return nItem;
	}

	public Vector<String> getGroupTitles(DataRow drRow, OlapField dimensionGroupField, boolean callFromFilter) {

		Vector<String> result = new Vector<String>();

		// Without a bound column no lookup happens: filter callers get null, and others get a
		// single NullText title.
		if (this.Column == null) {

			if (callFromFilter) {
				return null;
			}

			result.add(StringConsts.NullText);

			return result;
		}

		String key = drRow.getString(this.Field, StringConsts.NullText);

		boolean hasData = false;
		DimensionGroupItem item = null;
		String OthersName = null;

		for (Iterator<KeyValueItem> items = this.GroupItems.getIterator(); items.hasNext();) {

			item = (DimensionGroupItem) items.next();

			switch (item.ItemType) {
			case enDimensionGroupItemType.Normal:

				if (item.Entries != null && item.Entries.ContainsKey(key)) {
					result.add(item.Value);
					hasData = true;
				}

				break;
			// All items match every row and leave hasData false, so the Others or raw-key fallback
			// is still added as well.
			case enDimensionGroupItemType.All:
				result.add(item.Value);
				break;
			case enDimensionGroupItemType.Others:
				OthersName = item.Value;
				break;
			}
		}

		// No normal group matched: fall back to the "others" group or the raw key
		if (!hasData) {
			if (OthersName != null) {
				result.add(OthersName);
			} else {
				result.add(key);
			}
		}

		if (dimensionGroupField != null) {

			Vector<String> newResult = new Vector<String>();

			for (Iterator<String> resultList = result.iterator(); resultList.hasNext();) {

				String s = resultList.next();

				// Titles for which CheckDimensionFilter returns true are dropped; with titles
				// [East, Others] and only East returning true, [Others] is returned.
				if (!dimensionGroupField.FilterInfo.CheckDimensionFilter(s)) {
					newResult.add(s);
				}
			}

			return newResult;
		}

		return result;
	}

	@Override
	public boolean CompareContent(DimensionGroupInfo obj) {
		if (obj == null) {
			return false;
		}

		DimensionGroupInfo info = obj;

		if (!Objects.equals(info.Field, this.Field)) {
			return false;
		}

		return this.GroupItems.CompareContent(info.GroupItems);
	}
}
