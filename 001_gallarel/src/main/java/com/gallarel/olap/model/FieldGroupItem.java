/*
 * A named field group whose inherited Value holds a comma-separated list of member fields, which
 * getSubItemArray splits.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.collection.KeyValueItem;

@SuppressWarnings("serial")
public class FieldGroupItem extends KeyValueItem {

	public FieldGroupItem() {

	}

	public FieldGroupItem(String key, String name, String childrens) {
		super(key, childrens);
		this.Name = name;
	}

	/**
	 * 字段别名
	 * */
	public String Name;

	/**
	 * 将字段列表解析为数组
	 */
	public String[] getSubItemArray() {
		if (this.Value == null) {
			return new String[0];
		} else {
			// Splitting "a,b" gives [a, b]; spaces around names are kept and trailing empty items
			// are dropped.
			return this.Value.split(",");
		}
	}

	public FieldGroupItem Clone() {
		return new FieldGroupItem(this.Key, this.Name, this.Value);
	}

}
