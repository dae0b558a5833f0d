/*
 * Serves a data query by parsing a report XML into a ReportXmlBean and running it through
 * DataSetQueryHelper with an optional timeout and row limit. The helper writes delimited rows to a
 * file at the given path. While the query runs, the job key is registered with StudioJobManager,
 * and CancelExecute cancels a key on another thread through DataSetCancleHelper.
 */
package com.gallarel.istudio.job.olap;

import com.gallarel.Data.DataSet;
import com.gallarel.istudio.bean.ReportXmlBean;
import com.gallarel.istudio.comm.ReportXmlParser;
import com.gallarel.istudio.comm.StudioJobManager;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.sql.DataSetCancleHelper;
import com.gallarel.istudio.comm.sql.DataSetQueryHelper;
import com.gallarel.olap.data.DataException;
import com.gallarel.olap.exception.warning.DataReadTimeOutException;
import com.gallarel.olap.exception.warning.RecodeLimitException;
import com.gallarel.service.olap.IDataServiceObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

public class DataServiceImpl implements IDataServiceObject{

	private StudioLogger cloger = new StudioLogger();
	/**
	 * The HTTP session given to every DataSetQueryHelper this object creates.
	 */
	private HttpSession session;
	
	public DataServiceImpl(HttpSession session) {
		this.session = session;
	}
	
	/**
	 * 데이터 조회기능을 실행하여 결과를 전달받을 외부파일 경로를 입력받아 데이터를 조회한다.
	 * 
	 * @param inputXml
	 *            조회할 데이터에 대한 정보를 담고있는 XML 데이터
	 * @param uKey 작업키
	 * @param outFilePath 데이터가 적재될 파일 전체 경로
	 * @param serviceTimeOutMinutes 서비스 타임아웃 시간(분단위), 0을 입력시 타임아웃 적용 X
	 * @param limitRecordCount 출력 레코드 제한카운트, 0을 입력시 제한 X
	 * @throws RecodeLimitException 출력 레코드 제한카운트를 초과한경우 발생
	 * @throws DataReadTimeOutException 서비스 타임아웃 초과한경우 발생
	 * @throws DataException 도메인의 데이터카운트 예외와 그 외 나머지 예외사항
	 */
	@Override
	public void ExecuteDataQuery(String inputXml, String uKey, String outFilePath, int serviceTimeOutMinutes, int limitRecordCount) throws RecodeLimitException,
			DataReadTimeOutException, DataException {
		PrintWriter writer = null;
		try {
			cloger.debug(uKey, "DataServiceImpl.ExecuteDataQuery() xml : "+inputXml);
			cloger.debug(uKey, "DataServiceImpl.ExecuteDataQuery() outFilePath : "+outFilePath);
			cloger.debug(uKey, "DataServiceImpl.ExecuteDataQuery() serviceTimeOutMinutes : "+serviceTimeOutMinutes);
			cloger.debug(uKey, "DataServiceImpl.ExecuteDataQuery() limitRecordCount : "+limitRecordCount);

			// A null inputXml fails here with a NullPointerException, which the generic handler
			// below wraps in a DataException.
			inputXml = inputXml.trim();
			
			// Registers the job key; the finally block always unregisters it, even when the
			// failure happened before this line.
			StudioJobManager.bound(uKey);
			
			ReportXmlBean reportBean = new ReportXmlParser(inputXml).parsing(true);

	        File file = new File(outFilePath);
	        File dir = file.getParentFile();
	        // A bare file name has no parent, so no folder is created for it.
	        if (dir != null && !dir.exists()) {
	        	dir.mkdirs();
	        }
			
			// Autoflush is off, so output stays buffered until the finally block flushes it; after
			// a failure a partly written file remains.
			writer = new PrintWriter(new BufferedWriter(new FileWriter(file)), false);
			
			DataSetQueryHelper queryHelper = new DataSetQueryHelper(new DataSet(), session, reportBean);
			queryHelper.setServiceTimeOutMinutes(serviceTimeOutMinutes);
			queryHelper.setLimitRecordCount(limitRecordCount);
			// A value of zero turns off the timeout or the row limit; the helper writes the rows
			// through writer.
			queryHelper.executeQueryDelimeter(writer, uKey);
			
		} catch (DataReadTimeOutException e) {
			// Timeout and data exceptions are logged and rethrown unchanged, while IO and all
			// other exceptions are wrapped in a new DataException that keeps the cause.
			cloger.error(uKey, this.getClass(), e);
			throw e;
		} catch (DataException e) {
			cloger.error(uKey, this.getClass(), e);
			throw e;
		} catch (IOException e) {
			cloger.error(uKey, this.getClass(), e);
			throw new DataException(e.getMessage(), e);
		} catch (Exception e) {
			cloger.error(uKey, this.getClass(), e);
			throw new DataException(e.getMessage(), e);
		} finally {
			// Unregisters the key first, then flushes and closes the file only if it was opened.
			StudioJobManager.unbound(uKey);
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		}
	}

	/**
	 * 특정 작업키의 쿼리실행 취소
	 * 
	 * @param uKey 작업키
	 */
	@Override
	public void CancelExecute(String uKey) {
		cloger.info(uKey, "DataServiceImpl.CancelExecute() === start");
		
		// Cancellation runs on its own thread, and this method returns at once without waiting for
		// it to finish.
		DataSetCancleHelper s = new DataSetCancleHelper(uKey);
		Thread t = new Thread(s);
		t.start();
		
		cloger.info(uKey, "DataServiceImpl.CancelExecute() === end");
	}
}
