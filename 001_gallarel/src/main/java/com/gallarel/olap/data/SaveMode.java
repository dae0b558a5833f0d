package com.gallarel.olap.data;

/**
 * Integer codes for how rows are saved.
 */
public class SaveMode {

	/**
	 * 根据主键数据完全更新
	 */
	public final static int All = 0;

	public final static int InsertOnly = 1;

	/**
	 * current version update only
	 */
	public final static int UpdateOnly = 2;
}
