/*
 * Runs the query of a data set bean and streams the whole shared DataSet as JSON to a response
 * writer. executeQuery parses the query, then takes the cache path or opens a connection and runs
 * a procedure or a single select from DataSetQueryHelper, checking that the connection and result
 * table are not null and attaching an after-filter when the bean asks for one. Failures are logged
 * with the service key and rethrown, and the finally block releases the job and then closes the
 * connection; executeTotalQuery simply delegates to the parent.
 */
package com.gallarel.istudio.comm.sql;

import com.gallarel.olap.data.DataException;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.common.jco.Generator;
import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.bean.JobBean;
import com.gallarel.istudio.bean.MetaMakeSQLResBean;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.QueryParser;
import com.gallarel.istudio.comm.exception.PasingSQLException;
import com.gallarel.istudio.comm.exception.ServiceCancelException;
import com.gallarel.istudio.comm.exception.SqlMapException;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.exception.XmlParsingException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpSession;

/**
 * Data query to process data subsets by extracting information from the meta stream handler.
 * 
 * iStudio meta server handles the query based on query information.
 */
public class DataSetMetaQueryHelper extends DataSetQueryHelper {
	
	/** query beans derived from meta-information at the beginning, the final query is generated. */
    private MetaMakeSQLResBean metabean;
 
    /**
	 * Instance of an object of superclass Data.
	 * 
	 * @param dataSet DataSet Instance of an object
	 * @param session Instance of the session that made the request
	 * @param metabean query beans derived from meta-information at the beginning
	 * @throws UnknownHostException If the IP and return fails, an exception is generated
	 * @throws iStudioException An exception while running occurs
	 */
    public DataSetMetaQueryHelper(DataSet dataSet, HttpSession session, MetaMakeSQLResBean metabean) throws UnknownHostException, iStudioException {
        // The parent gets null as its third argument; the meta bean is kept in this class's own
        // field.
        super(dataSet, session, null);
        this.metabean = metabean;
    }

	/**
	 * Perform query processing from the data set meta.
	 * 
	 * @param writer Session writer 
	 * @param serviceKey Separating executed jobs.
	 * @param reportCode Report code
	 * @param dataSetBean DataSet beans to query
	 * @throws Exception If an error occurs in the query is out of
	 */
    public void executeQuery(PrintWriter writer, String serviceKey, String reportCode, DataSetBean dataSetBean) throws Exception  {
        
        // Execution declaration
        Connection conn = null;
        DataTable dataTable = null;
        // Kept outside the try so destroyConn can see it; it is null on the cache path and when a
        // failure happens before the query.
        JobBean jobBean = null;
        
        try {
            loger.debug(serviceKey, "Use IBig : " + dataSetBean.useCache());
            
            // Parse the query of the DataSet bean.
            QueryParser parser = new QueryParser(dataSetBean, reportCode, session, null);
            // Unlike the export helper, no SQL execute type is supplied to the parser.
            parser.parsing();
            
            // Execute the query and use Cache.
            if (dataSetBean.useCache()) {
                // The literal "metabean.executeQuery" goes where the other branch passes
                // reportCode, and no table is pulled out here; the JSON later comes from dataSet.
                executeQueryByIBig(serviceKey, "metabean.executeQuery", dataSetBean);
            } else {
                String connCode = dataSetBean.getConnectionCode();

                // Connection information. 
                Generator gen = new Generator();
                loger.debug(serviceKey, "Generator().getConnection(" + connCode + ", " + userCode + ")");
                conn = gen.getConnection(connCode, userCode);
                
                if (conn == null) {
                    // A null connection fails fast with ERR_0307 naming the connection code,
                    // before any statement is attempted.
                    throw new iStudioException(ErrorCode.ERR_0307, getClass(), "Connection is null (connCode:" + connCode + ")");
                }
                
                // Always Procedure check.
                if (dataSetBean.isProcedure()) {
                    // Call the Procedure query.
                    jobBean = executeProcedure(connCode, conn, serviceKey, reportCode, dataSetBean);
                } else {
                    // Procedures are not checked for paging here, unlike the export helper, which
                    // rejects that combination.
                    jobBean = executeSingleSelect(connCode, conn, serviceKey, reportCode, dataSetBean);
                }
                
                dataTable = jobBean.getDataTable();
                
                // dataSet is Null
                if (dataTable == null) {
                    // Checked before the after-filter so setAfterFilter is never called on null.
                    throw new iStudioException(ErrorCode.ERR_0507, getClass(), "Result DataTable is Null");
                }
                
                // Do you afterFilter
                if (dataSetBean.useAfterFilter()) {
                    // The filter list from the bean is attached to the table only when
                    // useAfterFilter is true.
                    dataTable.setAfterFilter(dataSetBean.getDataAfterFilterListBean());
                }
            }
            
            // DataSet Result 
            loger.debug(serviceKey, "DataSetMetaQueryHelper.executeQuery() - WriteStreamJson start");
            // Runs for both branches and writes the entire dataSet, not only the table obtained
            // above.
            dataSet.WriteStreamJson(writer);
            loger.debug(serviceKey, "DataSetMetaQueryHelper.executeQuery() - WriteStreamJson end");
        } catch (PasingSQLException e) {
            loger.error(serviceKey, getClass(), e);
            // Every listed type is logged under the service key and rethrown as the same object,
            // so callers see the original exception.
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
            this.destroyConn(jobBean);
            
            try {
                // Close errors are ignored so they cannot hide an exception already propagating.
                if (conn != null) conn.close();
                conn = null;
            } catch (SQLException e) {
                
            }
        }
        
    }

	/**
	 * Perform the total query processing from the data set meta.
	 * 
	 * @param writer Session writer 
	 * @param serviceKey Separating executed jobs.
	 * @param reportCode Report code
	 * @param dataSetBean DataSet beans to query
	 * @throws SQLException When database error occurs, an exception is generated
	 * @throws Exception If an error occurs in the query is out of
	 */
	public void executeTotalQuery(PrintWriter writer, String serviceKey, String reportCode, DataSetBean dataSetBean) throws SQLException, Exception {
	    // Forwards to the parent with null as the fifth argument; no extra handling is added here.
	    super.executeTotalQuery(writer, serviceKey, reportCode, dataSetBean, null);
	}
}
