/*
 * Pairs a KeyValueItem with a numeric value so items can be sorted by number; comparison and
 * equality read the number as a double and ignore the item.
 */
package com.gallarel.olap.collection;

import com.gallarel.olap.data.Utility;

import java.util.Comparator;

public class NumericSortItem implements Comparable<NumericSortItem>, Comparator<NumericSortItem>
{
	public Number Number;
	public KeyValueItem Item;

	public NumericSortItem(double number, KeyValueItem item)
	{
		this.Number = number;
		this.Item = item;
	}

	public NumericSortItem(int number, KeyValueItem item)
	{
		this.Number = number;
		this.Item = item;
	}

	/**
	 * Unparseable or null text becomes NaN instead of throwing; Double.compare puts NaN after
	 * every other value, so "abc" sorts after 5.0.
	 */
	public NumericSortItem(String number, KeyValueItem item)
	{
		try {
			this.Number = Double.parseDouble(number);
		} catch (Exception ex) {
			this.Number = Double.NaN;
		}
		this.Item = item;
	}

	public NumericSortItem(Object number, KeyValueItem item)
	{
		this.Number = Utility.ConvertToDouble(number, Double.NaN);
		this.Item = item;
	}

	@Override
	public int compare(NumericSortItem o1, NumericSortItem o2)
	{
		return Double.compare(o1.Number.doubleValue(), o2.Number.doubleValue());
	}

	@Override
	public int compareTo(NumericSortItem o)
	{
		Double thisValue = this.Number.doubleValue();
		Double otherValue = o.Number.doubleValue();
		return thisValue.compareTo(otherValue);
	}
	
	@Override
	public boolean equals(Object anObject)
	{
		// Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, unlike the ==
		// operator.
		Double thisValue = this.Number.doubleValue();
		Double otherValue = ((NumericSortItem) anObject).Number.doubleValue();

		return Double.compare(thisValue.doubleValue(), otherValue.doubleValue()) == 0;
	}
}
