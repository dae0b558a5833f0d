package com.gallarel.olap.collection;

import java.util.ArrayList;
import java.util.Collections;

public class RecordIndexCollection extends ArrayList<Integer>
{
	private static final long serialVersionUID = -8651542100901463306L;

	public RecordIndexCollection()
	{

	}

	public RecordIndexCollection(int size)
	{
		super(size);
	}

	/**
	 * Throws IndexOutOfBoundsException on an empty list.
	 */
	public Integer getFirst()
	{
		return this.get(0);
	}

	public boolean isEmpty()
	{
		return (this.size() == 0);
	}

	/**
	 * Both lists must be sorted ascending. The larger one is binary-searched and the smaller one
	 * walked. With equal sizes, the second argument is searched.
	 */
	public static RecordIndexCollection Intersection(RecordIndexCollection sourceList, RecordIndexCollection targetList)
	{
		if (sourceList == null || sourceList.size() == 0 || targetList == null || targetList.size() == 0)
			return new RecordIndexCollection();

		if (sourceList.size() > targetList.size())
			return intersection(sourceList, targetList);
		else
			return intersection(targetList, sourceList);
	}

	private static int indexedBinarySearch(RecordIndexCollection list, int key, int low, int high)
	{
		while (low <= high)
		{
			// The unsigned shift keeps the midpoint correct even when low + high overflows int.
			int mid = (low + high) >>> 1;
			Integer midVal = list.get(mid);

			int cmp = midVal.compareTo(key);
			if (cmp < 0)
				low = mid + 1;
			else if (cmp > 0)
				high = mid - 1;
			else
				return mid; // key found
		}
		return -1; // key not found.
	}

	private static RecordIndexCollection intersection(RecordIndexCollection sourceList, RecordIndexCollection targetList)
	{
		int low = 0, idx = 0;
		int high = sourceList.size() - 1;
		int targetCnt = targetList.size() - 1;
		int mfirst = sourceList.get(0).intValue();
		int mlast = sourceList.get(high).intValue();

		int sfirst = targetList.get(0).intValue();
		int slast = targetList.get(targetCnt).intValue();

		// Disjoint value ranges need no search.
		if (sfirst > mlast)
			return new RecordIndexCollection();
		if (slast < mfirst)
			return new RecordIndexCollection();

		RecordIndexCollection resultList = new RecordIndexCollection(targetList.size());
		if (targetList.size() < 3)
		{
			for (Integer val : targetList)
			{
				if (val < mfirst || val > mlast)
					continue;

				idx = indexedBinarySearch(sourceList, val, low, high);

				if (idx >= 0)
				{
					low = idx + 1;
					resultList.add(val);
				}
			}
		}

		// search from both ends of the target list, narrowing the source range as matches are found
		Integer val;
		int start = 0;
		int end = targetCnt;
		// Example: target [2, 5, 9], source [1, 2, 3, 5, 9]. 2 is found and low moves past it,
		// then 9 is found and high drops below it, then 5 is found. The matches come out as
		// [2, 9, 5], so the result is sorted ascending before it is returned.
		do
		{
			val = targetList.get(start);
			if (val >= mfirst && val <= mlast)
			{
				idx = indexedBinarySearch(sourceList, val, low, high);
				if (idx >= 0)
				{
					low = idx + 1;
					resultList.add(val);
				}
			}

			if (end > start)
			{
				val = targetList.get(end);
				if (val >= mfirst && val <= mlast)
				{
					idx = indexedBinarySearch(sourceList, val, low, high);
					if (idx >= 0)
					{
						high = idx - 1;
						resultList.add(val);
					}
				}
			}
			start++;
			end--;

		} while (start <= end);
		Collections.sort(resultList);
		return resultList;
	}
}
