/*
 * Runs a report's data sources for a caller that wants the filled DataSet returned rather than
 * streamed, through the IDataSourceExecuteSupport and ICancelSupport contracts. ExecuteDataSet
 * records the creation time and cancelKey, picks the JSON or XML parser, and keeps its
 * DataSetQueryHelper in a field, so Close can later release that helper and Cancel can use the
 * stored key. Close therefore depends on an earlier ExecuteDataSet having created the helper.
 */
package com.gallarel.istudio.service;

import com.gallarel.olap.data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.ICancelSupport;
import com.gallarel.Data.IDataSourceExecuteSupport;
import com.gallarel.istudio.bean.ReportXmlBean;
import com.gallarel.istudio.comm.ReportJsonParser;
import com.gallarel.istudio.comm.ReportXmlParser;
import com.gallarel.istudio.comm.StudioJobManager;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.sql.DataSetQueryHelper;
import com.gallarel.istudio.comm.util.ParserUtil;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <pre>
 * DataSet 실행
 * </pre>
 */
public class DataSetExecutorService implements IDataSourceExecuteSupport, ICancelSupport
{
	private StudioLogger loger = new StudioLogger();
	/**
	 * Kept after ExecuteDataSet returns, so that Close releases the same helper that filled the
	 * returned DataSet.
	 */
	private DataSetQueryHelper dsQueryHelper = null;
	/** 실행취소를 위한 실행작업 key */
	private String cancelKey = null;

	//생성시간
	private Date mCreateDate;

	public DataSet ExecuteDataSet(String inputXML, String cancelKey, HttpServletRequest request, HttpServletResponse response) throws DataException
	{
		try
		{
		    mCreateDate = new Date();
		    
			StudioJobManager.bound(cancelKey);
			this.cancelKey = cancelKey;
			HttpSession session = request.getSession();
			loger.info(cancelKey, "DataSetExecutorService.ExecuteDataSet() - start");

			ReportXmlBean reportBean ;
			// The content is not trimmed here, so " {...}" with a leading space fails the brace
			// test and goes to the XML parser. Only the XML branch calls ParserUtil.setDataSetSQL.
			if(inputXML.startsWith("{") && inputXML.endsWith("}"))
			{
				ReportJsonParser jsonParser = new ReportJsonParser(inputXML);
				reportBean = jsonParser.parsing(true, null);
				reportBean.getDataSources().setCode(cancelKey);
			}
			else
			{
				ReportXmlParser xmlparser = new ReportXmlParser(inputXML);
				reportBean = xmlparser.parsing(true, null);
				reportBean.getDataSources().setCode(cancelKey);
				ParserUtil.setDataSetSQL(session, reportBean.getDataSources(), cancelKey);
			}
			loger.info(cancelKey, "DataSetExecutorService.ExecuteDataSet() - executeQuery");
			dsQueryHelper = new DataSetQueryHelper(new DataSet(), session, reportBean);
			// With a null writer nothing is streamed, and the results stay in the helper's
			// DataSet, which is returned on the next line.
			dsQueryHelper.executeQuery(null, cancelKey); /** writer == null */
			return dsQueryHelper.getDataSet();
		}
		catch (Exception e)
		{
			// On failure the caller gets no DataSet, so the helper is closed here and the error is
			// rethrown as a DataException that holds e.toString().
			if (dsQueryHelper != null)
			{
				dsQueryHelper.closeAll();
			}
			loger.error(this.getClass(), e);
			throw new DataException(e.toString());
		}
		finally
		{
			StudioJobManager.unbound(cancelKey);
		}
	}
	
	public String ExecuteExport(String inputXML, String cancelKey, HttpServletRequest request, HttpServletResponse response) throws DataException
	{
		return null;
	}
	
	public void Close()
	{
		loger.info("DataSetExecutorService.Close() - Close Connection");
		// dsQueryHelper stays null until ExecuteDataSet has built it, so this call needs that run
		// to have happened first.
		dsQueryHelper.closeAll();
	}

	public void Cancel()
	{
		loger.info("DataSetExecutorService.Cancel() - cancel key : " + this.cancelKey);
		// Only the stored key identifies the job, and the first argument is always null.
		StudioJobManager.cancel(null, this.cancelKey);
	}

	public String getExecuteKey()
	{
		return cancelKey;
	}

	public Date getCreateDate()
	{
		return mCreateDate;
	}
	
	public boolean IsExpired()
	{
		return false;
	}
}
