/*
 * Pairs an IntValueItem with a numeric sort value and orders pairs by that value. Text that fails
 * to parse becomes NaN, and the Object constructor passes NaN as the conversion's fallback. Both
 * comparisons use Double ordering, which puts NaN after every other value and treats it as equal
 * to itself.
 */
package com.gallarel.olap.collection;

import com.gallarel.olap.data.Utility;

import java.util.Comparator;

public class IntNumberSortItem implements Comparable<IntNumberSortItem>, Comparator<IntNumberSortItem>
{
	public Number Number;
	public IntValueItem Item;
	
	public IntNumberSortItem(double number, IntValueItem item)
	{
		Number = number;
		Item = item;
	}
	
	public IntNumberSortItem(int number, IntValueItem item)
	{
		Number = number;
		Item = item;
	}
	
	public IntNumberSortItem(String number, IntValueItem item)
	{
		try
		{
			Number = Double.parseDouble(number);
		}
		catch(Exception ex)
		{
			Number = Double.NaN;
		}
		Item = item;
	}
	
	public IntNumberSortItem(Object number, IntValueItem item)
	{
		Number = Utility.ConvertToDouble(number, Double.NaN);
		Item = item;
	}
	
	@Override
	public int compare(IntNumberSortItem o1, IntNumberSortItem o2)
	{
		return Double.compare(o1.Number.doubleValue(), o2.Number.doubleValue());
	}
	
	@Override
	public int compareTo(IntNumberSortItem o)
	{
		Double thisValue = Number.doubleValue();
		Double otherValue = o.Number.doubleValue();
		return thisValue.compareTo(otherValue);
	}
}
