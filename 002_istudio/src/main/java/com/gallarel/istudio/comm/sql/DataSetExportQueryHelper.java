/*
 * Runs a data set query described by an export control bean and writes the resulting table to a
 * file as CSV, text or HTML. executeQuery parses the query, then either reads the result through
 * the cache path or opens a connection and runs a procedure or a single select inherited from
 * DataSetQueryHelper. Listed failures are logged under the service key and rethrown, and the
 * finally block always releases the job and then closes the connection.
 */
package com.gallarel.istudio.comm.sql;

import com.gallarel.olap.data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.common.jco.Generator;
import com.gallarel.istudio.bean.DataColumnBean;
import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.bean.ExportXmlControlBean;
import com.gallarel.istudio.bean.JobBean;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.QueryParser;
import com.gallarel.istudio.comm.exception.PasingSQLException;
import com.gallarel.istudio.comm.exception.ServiceCancelException;
import com.gallarel.istudio.comm.exception.SqlMapException;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.util.ExportUtil;
import com.gallarel.istudio.service.ExportService;
import com.gallarel.portal.comm.exception.XmlParsingException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * Document that performs data processing for export.
 * 
 * Handles the query using the export control information and writes the result in the requested format.
 */
public class DataSetExportQueryHelper extends DataSetQueryHelper {

	/** Instance of an object set to handle export. */
	private ExportXmlControlBean controlBean;
	
	/**
	 * Instance of dataset object The transfer process.
	 * 
	 * @param dataSet DataSet Instance of an object
	 * @param session Instance of the session that made the request
	 * @param controlBean Xml set information
	 * @throws UnknownHostException If the IP and return fails, an exception is generated
	 * @throws iStudioException An exception while running occurs
	 */
	public DataSetExportQueryHelper(DataSet dataSet, HttpSession session, ExportXmlControlBean controlBean) throws UnknownHostException, iStudioException {
		// The third constructor argument is left null; export settings come from controlBean
		// instead.
		super(dataSet, session, null);
		this.controlBean = controlBean;
	}

	/**
	 * Perform query processing from the data set for export.
	 * 
	 * @param serviceKey Separating executed jobs.
	 * @param reportCode Report code
	 * @throws Exception If an error occurs in the query is out of
	 */
	public void executeQuery(String serviceKey, String reportCode) throws Exception {

		// Execution declaration
		Connection conn = null;
		// Declared outside the try so the finally block can hand it to destroyConn; it stays null
		// on the cache path or when a failure happens before a query runs.
		JobBean connInfo = null;
		List<DataColumnBean> columns = null;
		DataSetBean dataSetBean = null;

		try {
            DataTable dataTable = null;

			// Extract Query information from the export control information.
			columns = controlBean.getColumnList();
			dataSetBean = controlBean.getDataSet();
			String format = controlBean.getFileFormat();

			// Parsing uses the control bean's SQL execute type and must finish before either
			// branch runs the query.
			QueryParser parser = new QueryParser(dataSetBean, reportCode, session, controlBean.getSqlExecuteType());
			parser.parsing();

			// Execute the query and use Cache.
			if (dataSetBean.useCache()) {
				executeQueryByIBig(serviceKey, reportCode, dataSetBean);
				// On the cache path the result is read from the first table of the inherited
				// dataSet after executeQueryByIBig returns.
				dataTable = dataSet.getTable(0);
			} else {
				String connCode = controlBean.getConnectionCode();

				// Connection information. 
				Generator gen = new Generator();
				loger.debug(serviceKey, "Generator().getConnection(" + connCode + ", " + userCode + " )");
				// userCode is inherited from DataSetQueryHelper, so the connection is opened for
				// that user.
				conn = gen.getConnection(connCode, userCode);

				// Procedure Always check.
				if (dataSetBean.isProcedure()) {
					// check whether pagination.
					if (dataSetBean.usePasing()) {
						// Paging combined with a procedure is rejected before anything runs on the
						// connection; the finally block still closes it.
						throw new iStudioException(ErrorCode.ERR_0513, getClass(), "Paging is not supported by Procedure Call");
					}
					// Call the Procedure query.
					connInfo = executeProcedure(connCode, conn, serviceKey, reportCode, dataSetBean);
				} else {
					connInfo = executeSingleSelect(connCode, conn, serviceKey, reportCode, dataSetBean);
				}

				dataTable = connInfo.getDataTable();
			}

			// Export processing
			if (ExportService.chkCSV(format)) {
				// The format is tested as CSV, then text, then HTML; a format matching none of the
				// three writes no file and raises no error.
				ExportUtil.exportCSV(controlBean, dataTable);
			} else if (ExportService.chkText(format)) {
				ExportUtil.exportText(controlBean, dataTable);
			} else if (ExportService.chkHtml(format)) {
				ExportUtil.exportHml(controlBean.getFilePath(), columns, dataTable);
			}

		} catch (PasingSQLException e) {
			// Each catch only logs with the service key and rethrows the same object; runtime
			// exceptions and other checked types skip this log and propagate directly.
			loger.error(serviceKey, getClass(), e);
			throw e;
		} catch (SQLException e) {
			loger.error(serviceKey, getClass(), e);
			throw e;
		} catch (ServiceCancelException e) {
			loger.error(serviceKey, getClass(), e);
			throw e;
		} catch (DataException e) {
			loger.error(serviceKey, getClass(), e);
			throw e;
		} catch (IOException e) {
			loger.error(serviceKey, getClass(), e);
			throw e;
		} catch (SqlMapException e) {
			loger.error(serviceKey, getClass(), e);
			throw e;
		} catch (XmlParsingException e) {
			loger.error(serviceKey, getClass(), e);
			throw e;
		} catch (iStudioException e) {
			loger.error(serviceKey, getClass(), e);
			throw e;
		} finally {
			// Runs on success and failure alike, before the connection is closed.
			this.destroyConn(connInfo);
			
			try {
                // A close failure is swallowed so it cannot replace an exception already leaving
                // the try.
                if (conn != null) conn.close();
                conn = null;
            } catch (SQLException e) {
                
            }
		}

	}

}
