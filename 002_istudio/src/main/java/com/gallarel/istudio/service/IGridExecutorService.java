/*
 * Runs grid data-set queries described by a JSON report definition and leaves the query helper
 * open for later closing. ExecuteDataSet parses the JSON into a report bean and registers the
 * packet's cancel key with StudioJobManager while the query runs. It then returns the helper's
 * data set. Cancel and getExecuteKey reuse that same key, and Close releases the helper it left
 * open. ExecuteDataSet must run before Close or Cancel, since both depend on state it sets.
 */
package com.gallarel.istudio.service;

import com.gallarel.olap.data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.ICancelSupport;
import com.gallarel.Data.IGridExecuteSupport;
import com.gallarel.Data.Packet;
import com.gallarel.istudio.bean.ReportXmlBean;
import com.gallarel.istudio.comm.ReportJsonParser;
import com.gallarel.istudio.comm.StudioJobManager;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.sql.DataSetQueryHelper;
import com.gallarel.istudio.comm.util.ParserUtil;

import java.util.Date;

import javax.servlet.http.HttpSession;

public class IGridExecutorService implements IGridExecuteSupport, ICancelSupport {
	private StudioLogger loger = new StudioLogger();
	/**
	 * Created by ExecuteDataSet and left open on success, so the returned data set stays usable
	 * until Close.
	 */
	private DataSetQueryHelper dsQueryHelper = null;		// Open Datasets
	
	/**
	 * Packet key shared by the job manager registration, cancellation and getExecuteKey; it is
	 * null until ExecuteDataSet runs.
	 */
	private String cancelKey = null;
	
	private Date mCreateDate;
	
	public IGridExecutorService()
	{
		
	}

	@Override
	public DataSet ExecuteDataSet(String inputJson, Packet packet) throws DataException {
		DataSet ds = null;
		
		try
		{
			mCreateDate = new Date();
			cancelKey = packet.getCancelKey();
			// The binding lasts only while this call runs; the finally block unbinds it on success
			// or failure.
			StudioJobManager.bound(cancelKey);
			
			HttpSession session = packet.getSession();
						
			loger.info(cancelKey , "IGridExecutorService.ExecuteDataSet() - start");
			
			ReportJsonParser jsonParser = new ReportJsonParser(inputJson);
			ReportXmlBean reportBean = new ReportXmlBean();
			
			reportBean.setSqlExecuteType(null);
			reportBean.setDataSources(jsonParser.getDataSources(packet.Params));
			reportBean.getDataSources().setCode(cancelKey);
			ParserUtil.setDataSetSQL(session, reportBean.getDataSources(), cancelKey);
			loger.info(cancelKey , "IGridExecutorService.ExecuteDataSet() - executeQuery");
			dsQueryHelper = new DataSetQueryHelper(new DataSet(), session, reportBean);
			
			dsQueryHelper.executeQuery(null, cancelKey);
			ds = dsQueryHelper.getDataSet();
		}
		catch (Exception e)
		{
			// Connections are closed here only on failure; a successful run leaves them for Close.
			if (dsQueryHelper != null)
				dsQueryHelper.closeAll();
			
			loger.error(getClass(), e);
			throw new DataException(e.toString());
		}
		finally
		{
			StudioJobManager.unbound(cancelKey);
		}
		
		return ds;
	}

	@Override
	public void Close() {
		loger.info("IGridExecutorService.Close() - Close Connection");
	
		dsQueryHelper.closeAll();
		
	}

	@Override
	public void Cancel() {
		loger.info("IGridExecutorService.Cancel() - cancel key : " + cancelKey);
		
		// The stored key reaches whichever job ExecuteDataSet bound, while that binding is still
		// in place.
		StudioJobManager.cancel(null, cancelKey);
	}

	@Override
	public String getExecuteKey() {
		return cancelKey;
	}

	@Override
	public Date getCreateDate() {
		return mCreateDate;
	}
	
	@Override
	public boolean IsExpired()
	{
		return false;
	}
}
