/*
 * String helper that leaves the emptiness check to Utility.IsNullOrEmpty.
 */
package com.gallarel.util;

import com.gallarel.olap.data.Utility;

public class Util
{
	/** null or "". */
	public static boolean isEmpty(String s)
	{
		return Utility.IsNullOrEmpty(s);
	}
}
