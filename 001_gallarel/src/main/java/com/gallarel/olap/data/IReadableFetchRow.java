package com.gallarel.olap.data;

import com.gallarel.olap.exception.warning.ServiceTimeOutException;

/**
 * 增加对元数据dataTable的读取控制
 *
 */
public interface IReadableFetchRow {
	/**
	 * 数据拉取
	 * @param dt  DataTable
	 * @param fetchCnt  返回数据行数
	 * @param row DataRow 拉取的数据行
	 * @return int  返回数据行数，用于控制小于fetchCnt时停止数据读取
	 */
	public int ReadFetch(DataTable dt,int fetchCnt ,DataRow row)throws ServiceTimeOutException;

	/**
	 * Called around the schema read of dt.
	 */
	public void ReadSchemaStart(DataTable dt);
	
	public int ReadSchemaEnd(DataTable dt);
	/**
	 * 数据读取结束，释放资源
	 * @param dt
	 */
	public void ReadRowsEnd(DataTable dt);
	/**
	 * 对采集的列进行过滤处理
	 * @param dc
	 * @param key
	 */
	public boolean ReadColumnFilter(DataColumn dc,String key);
	
	/**
	 * Tells whether ReadColumnFilter needs to be called at all.
	 */
	public boolean HasColumnFilter();
	
	public String getCancelKey();
}
