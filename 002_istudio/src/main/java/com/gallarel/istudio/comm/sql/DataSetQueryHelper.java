/*
 * Executes the data sets of one report and hands back their rows, either streamed to a PrintWriter
 * as JSON or delimited text, or kept as DataTables inside the shared DataSet. executeQuery and
 * executeQueryDelimeter both go through executeSelect. It has divisionDataSources sort the data
 * sets into connection groups in connMap. Extension-connector groups go to a BaseConnector loaded
 * by class name, cached groups to executeQueryByIBig, and the rest to executeSingleSelect or
 * executeProcedure, whose JobBeans are bound to StudioJobManager under the service key and
 * collected in connList. Connections are closed at the end of executeSelect when a writer is
 * given, otherwise they stay open until closeAll. executeTotalQuery is a separate path that prints
 * one total count.
 */
package com.gallarel.istudio.comm.sql;

import com.gallarel.olap.data.DataException;
import com.gallarel.Data.DataSecurity;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.collection.connection.BaseConnector;
import com.gallarel.collection.data.RetrievePacket;
import com.gallarel.collection.writer.BaseWriter;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;
import com.gallarel.core.DatabaseInfo;
import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.bean.DataSourcesBean;
import com.gallarel.istudio.bean.DataTreeFieldBean;
import com.gallarel.istudio.bean.JobBean;
import com.gallarel.istudio.bean.ReportInfoBean;
import com.gallarel.istudio.bean.ReportXmlBean;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.QueryParser;
import com.gallarel.istudio.comm.StudioAgentLogger;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioJobManager;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.PasingSQLException;
import com.gallarel.istudio.comm.exception.ServerConnectException;
import com.gallarel.istudio.comm.exception.ServiceCancelException;
import com.gallarel.istudio.comm.exception.SqlMapException;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.exception.iStudioSQLException;
import com.gallarel.istudio.job.extention.DataTableWriter;
import com.gallarel.istudio.job.extention.DelimitWriter;
import com.gallarel.istudio.job.extention.ExternalConnector;
import com.gallarel.istudio.job.extention.JsonWriter;
import com.gallarel.istudio.job.ibig.iBigServerConnector;
import com.gallarel.olap.exception.warning.RecodeLimitException;
import com.gallarel.portal.comm.exception.XmlParsingException;
import com.gallarel.portal.comm.util.CommUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Each instance carries the state of its latest run in connMap, connList and the DataSet, so
 * closeAll and getConnList refer to whatever executeSelect last built.
 */
public class DataSetQueryHelper {
    
    protected StudioLogger loger = new StudioLogger();
    
    /**
     * Keyed by connection code, or by the fixed cache or extension key, or by code plus a running
     * index for the products divisionDataSources gives one connection per data set. Each value
     * holds the open Connection that closeAllConnection closes.
     */
    private Map<String, ConnectionMap> connMap = new HashMap<String, ConnectionMap>();
    
    /**
     * Every table made by createDataTable is created inside this DataSet, so writing the DataSet
     * at the end of executeSelect streams the results of all groups together.
     */
    protected DataSet dataSet;
    
    public Map<String, ConnectionMap> getConnMap() {
        return connMap;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    /**
     * Returns the JobBeans of the latest executeSelect; the list is null until the first run, and
     * its entries lose their statement, result set and table once destroyConn has run.
     */
    public List<JobBean> getConnList() {
        return connList;
    }

    /**
     * One JobBean per JDBC data set executed; it owns that data set's statement and result set and
     * refers to the group connection, all of which destroyConn closes.
     */
    protected List<JobBean> connList;
    
    /**
     * Null when the two-argument constructor is used; it is passed on to QueryParser,
     * StudioAgentLogger, the iBIG request builder and the extension connectors.
     */
    protected HttpSession session;
    
    protected ReportXmlBean reportBean;
    
    /**
     * Taken from the session attribute USER_CODE, or replaced by the report's own user code in
     * executeQueryDelimeter; getConnection and executeTotalQuery pass it to
     * Generator.getConnection.
     */
    protected String userCode;
    
    // 설정된 서비스 대기(실행) 제한 시간 (분)
    protected int serviceTimeOutMinutes = 0;
    
    // 설정된 쿼리 추출 제한 레코드 건수
    protected int limitRecordCount = 0;
    
    /**
     * Cleared by executeSelect when it runs without a writer, so the finally block leaves tables
     * and connections open for the caller. Nothing in this class sets it back to true, so from
     * then on closeAll is the way to release them.
     */
    private boolean allConnectionCloseFlag = true;
    
    /**
     * The fields are assigned before the null check, so the exception with ERR_0121 is thrown
     * after dataSet and reportBean are already stored; the user code is read only when a session
     * exists.
     */
    public DataSetQueryHelper(DataSet dataSet, HttpSession session, ReportXmlBean reportBean) throws UnknownHostException, iStudioException {
        this.dataSet = dataSet;
        this.session = session;
        this.reportBean = reportBean;
        
        if (session == null) {
            throw new iStudioException(ErrorCode.ERR_0121, getClass(), "DataSetQueryHelper() HttpSession is null");
        }
        
        this.userCode = (String) session.getAttribute("USER_CODE");
    }
    
    /**
     * Builds a helper without a session, so session and userCode stay null unless
     * executeQueryDelimeter later takes a user code from the report.
     */
    public DataSetQueryHelper(DataSet dataSet, ReportXmlBean reportBean) {
        this.dataSet = dataSet;
        this.reportBean = reportBean;
    }
    
    public void setServiceTimeOutMinutes(int serviceTimeOutMinutes) {
        this.serviceTimeOutMinutes = serviceTimeOutMinutes;
    }
    
    /**
     * The value is copied into each DataTable when createDataTable builds it, so it must be set
     * before a run; tables that already exist keep their old limit.
     */
    public void setLimitRecordCount(int limitRecordCount) {
        this.limitRecordCount = limitRecordCount;
    }
    
    /**
     * Runs in JSON mode; a null writer keeps the results as tables in the DataSet and leaves the
     * connections open.
     */
    public void executeQuery(PrintWriter writer, String serviceKey) throws SQLException, Exception {
        this.executeSelect(writer, serviceKey, false);
    }
    
    /**
     * The report's user code, when not null or empty, replaces the one from the session before
     * executeSelect, so the connections opened by divisionDataSources are requested for that user.
     */
    public void executeQueryDelimeter(PrintWriter writer, String serviceKey) throws SQLException, RecodeLimitException, DataException, Exception {
        String userCode = this.reportBean.getReportInfo().getUserCode();
        
        if (!CommUtil.IsNullOrEmpty(userCode)) {
            this.userCode = userCode;
            loger.debug(serviceKey, "DataSetQueryHelper.executeQueryDelimeter() - OLAP Execute : userCode = " + this.userCode);
        }
        
        this.executeSelect(writer, serviceKey, true);
    }
    
    /**
     * Resets connList and connMap, groups the data sets, runs each group, then writes the DataSet
     * to the writer in the chosen format. With isOLAP set, the SQL only gets security parsing, a
     * procedure check and quote removal, and the output is delimited; otherwise it is fully parsed
     * and written as JSON. Every exception is logged and rethrown as it is. The finally block
     * closes everything unless the run had no writer.
     */
    private void executeSelect(PrintWriter writer, String serviceKey, boolean isOLAP)
    throws ServiceCancelException, DataException, IOException, SqlMapException, XmlParsingException, iStudioException,
            PasingSQLException, ServerConnectException, RecodeLimitException, Exception {
        loger.debug(serviceKey, "DataSetQueryHelper.executeSelect() - start");
        
        Connection conn = null;
        // Both are replaced on every run, so closeAll only reaches the JobBeans and connections
        // from the latest executeSelect.
        connList = new ArrayList<JobBean>();
        connMap = new HashMap<String, ConnectionMap>();
        
        String sql = "";
        
        try {
            if (dataSet == null) {
                throw new iStudioException(ErrorCode.ERR_0122, getClass(), "DataSet is null");
            }
            
            if (reportBean == null) {
                throw new iStudioException(ErrorCode.ERR_0123, getClass(), "ReportBean is null");
            }
            ReportInfoBean reportInfo = reportBean.getReportInfo();
            DataSourcesBean dataSources = reportBean.getDataSources();
            // Connections are opened here, inside the try, so if a later data set fails to
            // connect, the ones already stored in connMap are still closed by the finally block.
            divisionDataSources(dataSources);
            String it_key = "";
            String connKey = "";
            ConnectionMap connBean = null;
            DataSourcesBean reDataSrource = null;
            DataSetBean dataSetBean = null;
            DataTable dataTable = null;
            JobBean jobBean = null;
            // Groups are visited in HashMap order, not in the order the data sources are listed in
            // the report.
            Iterator<String> it = connMap.keySet().iterator();
            while (it.hasNext()) {
                it_key = it.next();
                connBean = connMap.get(it_key);
                connKey = connBean.getConnCode();
                reDataSrource = connBean.getDataSources();
                //========== Start Splunk connection ==========
                if (connKey.equals(StudioEnum.SPLUNK_CONNECTION_KEY)) {
                    try {
                        loger.debug(serviceKey, "DataSetQueryHelper.executeQuery(SplunkConnect)");
                        
                        for (int i = 0; i < reDataSrource.listSize(); i++) {
                            dataSetBean = reDataSrource.get(i);
                            QueryParser qp = new QueryParser(dataSetBean, reportInfo.getReportCode(), this.session, this.reportBean.getSqlExecuteType());
                            String query = qp.getRecombinationSql();
                            dataSetBean.setSql(query);
                        }
                        
                        BaseWriter baseWriter = null;
                        // With a writer the connector writes straight to it, delimited for OLAP or
                        // as JSON; without one it fills a DataTable created in the DataSet for the
                        // data set of the last loop pass.
                        if (writer != null) {
                            if (isOLAP) {//delimiter 추가
                                baseWriter = new DelimitWriter(writer);
                            } else {
                                baseWriter = new JsonWriter(writer);    
                            }
                        } else {
                            dataTable = createDataTable(dataSetBean.getConnectionCode(), dataSetBean.getCode(), null, dataSetBean.getDataSecurity());
                            baseWriter = new DataTableWriter(dataTable);
                        }
                        
                        // The packet covers the whole group, but the database info and thus the
                        // connector class come from the first data set. The class must have a
                        // no-argument constructor and be a BaseConnector, otherwise newInstance or
                        // the cast throws and the run stops.
                        RetrievePacket retrievePacket = new ExternalConnector().getRetrievePacket(reportInfo.getReportCode(), reDataSrource);
                        DatabaseInfo dbInfo = reDataSrource.get(0).getDatabaseInfo();
                        String className = dbInfo.getClassName();
                        
                        loger.debug(serviceKey, "DataSetQueryHelper.executeQuery(SplunkConnect) - className : " + className);
                        Class<?> c = Class.forName(className);
                        loger.debug(serviceKey, "DataSetQueryHelper.executeQuery(SplunkConnect) - new Instance");
                        BaseConnector connector = (BaseConnector) c.newInstance();
                        
                        loger.debug(serviceKey, "DataSetQueryHelper.executeQuery(SplunkConnect) - call connector.execute()");
                        connector.execute(baseWriter, retrievePacket, session);
                    } catch (Exception ex) { 
                        this.loger.error("DataSetQueryHelper.executeQuery(SplunkConnect) Exception - " + ex.toString());
                        throw ex;
                    }
                    // The extension group has no JDBC connection, so the select loop below is
                    // skipped for it.
                    continue;
                }
                // All data sets of one group share this connection; the local variable only keeps
                // the last group's one, and closeAllConnection covers the others.
                conn = connBean.getConn();
                //========== Start Select ==========
                for (int i = 0; i < reDataSrource.listSize(); i++) {
                    dataSetBean = reDataSrource.get(i);
                    //복수개의 쿼리 수행시 Table 및 JobBean 초기화
                    dataTable = null;
                    jobBean = null;

                    // The OLAP branch builds QueryParser without the session, while the other
                    // branch passes the session and the report's execute type to the full parse.
                    if(isOLAP){
                        QueryParser queryParser = new QueryParser(dataSetBean, reportInfo.getReportCode());
                        queryParser.parsingSecurity();
                        queryParser.checkProcedure();

                        String sql_tmp = dataSetBean.getSql();

                        // OLAP SQL DataSet eraseDoubleQuotation()
                        sql_tmp = queryParser.eraseDoubleQuot(sql_tmp);
                        dataSetBean.setSql(sql_tmp);
                    } else{
                        QueryParser queryParser = new QueryParser(dataSetBean, reportInfo.getReportCode(), this.session, this.reportBean.getSqlExecuteType());
                        queryParser.parsing();
                    }
                    
                    // Cached data sets never get a JobBean, so nothing is added to connList for
                    // them and no JDBC resources are held.
                    if (connKey.equals(StudioEnum.IBIG_CONNECTION_KEY)) {
                        if (dataSetBean.isProcedure()){
                            throw new iStudioException(ErrorCode.ERR_0503, getClass(), "Procedure is not supported by iBIG");
                        }else{
                            dataTable = executeQueryByIBig(serviceKey, reportInfo.getReportCode(), dataSetBean);    
                        }
                                                
                    } else {
                        if(dataSetBean.isProcedure()){
                            // A procedure call cannot be paged, so a procedure data set that asks
                            // for paging stops the whole run with ERR_0513 before any call is
                            // made.
                            if (dataSetBean.usePasing()){
                                throw new iStudioException(ErrorCode.ERR_0513, getClass(), "Paging is not supported by Procedure Call");       
                            }else{
                                jobBean = executeProcedure(connKey, conn, serviceKey, reportInfo.getReportCode(), dataSetBean);
                                // Adding the bean right after execution lets the finally block
                                // close its statement and result set even if a later data set
                                // fails.
                                connList.add(jobBean);
                                dataTable = jobBean.getDataTable();
                            }
                        } else {
                            jobBean = executeSingleSelect(connKey, conn, serviceKey, reportInfo.getReportCode(), dataSetBean);
                            connList.add(jobBean);
                            dataTable = jobBean.getDataTable();
                        }
                        
                    }
                    // executeQueryByIBig can return null when its request fails before the table
                    // is created, which ends here as ERR_0508.
                    if (dataTable == null) {
                        throw new iStudioException(ErrorCode.ERR_0508, getClass(), "Result DataTable is Null");
                    }
                    // Tree output groups the rows by key, value, caption and parent fields when
                    // the tree info is present. After-filters are only set on data sets that are
                    // not tree output, and a tree data set without tree info gets neither.
                    if (dataSetBean.getOutType().equals(StudioEnum.DS_OUT_TYPE_TABLENODES)) {
                        DataTreeFieldBean treeFieldInfo = dataSetBean.getTreeFieldInfo();
                        if (treeFieldInfo != null) {
                            dataTable.FetchTreeRows(treeFieldInfo.getKeyFieldName(), treeFieldInfo.getValueFieldName(), treeFieldInfo.getCaptionFieldName(), treeFieldInfo.getParentFieldName());
                        }
                    } else if (dataSetBean.useAfterFilter()) {
                        dataTable.setAfterFilter(dataSetBean.getDataAfterFilterListBean());
                    }
                }
            }
            loger.debug(serviceKey, "DataSetQueryHelper.executeQuery() - WriteStreamJson start");
            // The DataSet is written once, after all groups have run, so a failure in any group
            // means nothing from the tables is written.
            if (writer != null) {
                if (isOLAP) {
                    dataSet.WriteStreamDelimeter(writer);    
                } else {
                    dataSet.WriteStreamJson(writer);
                }
                loger.debug(serviceKey, "DataSetQueryHelper.executeQuery() - WriteStreamJson end");
            } else {
                // writer 가 없는 경우 연결을 닫지 않고 유지한다.
                allConnectionCloseFlag = false;
            }
        } catch (ServerConnectException e) {
            // Each clause logs and rethrows the same exception object, so callers see the original
            // type and the cleanup in finally still runs.
            this.loger.error(serviceKey, this.getClass(), e);
            throw e;
        } catch (PasingSQLException e) {
            this.loger.error(serviceKey, this.getClass(), e);
            throw e;
        } catch (SQLException e) {
            this.loger.error(serviceKey,this.getClass(), e);
            this.loger.error(serviceKey, sql);
            throw e;
        } catch (ServiceCancelException e) {
            this.loger.error(serviceKey,this.getClass(), e);
            this.loger.error(serviceKey, sql);
            throw e;
        } catch (DataException e) {
            this.loger.error(serviceKey, this.getClass(), e);
            this.loger.error(serviceKey, sql);
            throw e;
        } catch (IOException e) {
            this.loger.error(serviceKey, this.getClass(), e);
            this.loger.error(serviceKey, sql);
            throw e;
        } catch (SqlMapException e) {
            this.loger.error(serviceKey, this.getClass(), e);
            this.loger.error(serviceKey, sql);
            throw e;
        } catch (XmlParsingException e) {
            this.loger.error(serviceKey, this.getClass(), e);
            this.loger.error(serviceKey, sql);
            throw e;
        } catch (RecodeLimitException e) {
            this.loger.error(serviceKey, this.getClass(), e);
            this.loger.error(serviceKey, sql);
            throw e;
        } catch (iStudioException e) {
            this.loger.error(serviceKey, this.getClass(), e);
            this.loger.error(serviceKey, sql);
            throw e;
        } catch (Exception e) {
            this.loger.error(serviceKey,this.getClass(), e);
            this.loger.error(serviceKey, sql);
            throw e;
        } finally {
            // Closing goes from the JobBeans (result set, statement, connection) to the group
            // connections to the local one; an SQLException here is dropped so it cannot hide the
            // exception that ended the try.
            if (this.allConnectionCloseFlag) {
                destroyConn(connList);
                try {
                    this.closeAllConnection();
                    if (conn != null) {
                        conn.close();
                    }
                    conn = null;
                } catch (SQLException ex) { }
            }
        }
        loger.debug(serviceKey, "DataSetQueryHelper.executeSelect() - end");
    }
    

    /**
     * Meant for runs without a writer, once the caller has finished with the tables. It closes the
     * JobBeans and connections of the latest run only, and a repeated call finds the JobBean
     * fields already cleared.
     */
    public void closeAll() {
        destroyConn(connList);
        closeAllConnection();
    }
    
    /**
     * Each close sits in its own try, so a failing result set close does not keep the statement or
     * connection open. The connection closed here is the group connection, shared by the other
     * data sets of that group. Clearing the fields, DataTable included, leaves the bean holding no
     * results.
     */
    protected void destroyConn(JobBean connBean) {
        if (connBean != null) {
            try {
                if (connBean.getRs() != null) connBean.getRs().close();
            } catch (SQLException ex) {
                    /* ignore */
            }
            
            try {
                if (connBean.getPstmt() != null) connBean.getPstmt().close();
            } catch (SQLException ex) {
                /* ignore */
            }
            
            try {
                if (connBean.getConn() != null) connBean.getConn().close();
            } catch (SQLException ex) {
                /* ignore */
            }
            
            connBean.setRs(null);
            connBean.setPstmt(null);
            connBean.setConn(null);
            connBean.setDataTable(null);
            connBean = null;
        }
    }

    /**
     * A null list, as before any run, is ignored; otherwise every bean is closed in list order.
     */
    protected void destroyConn(List<JobBean> connList) {
        if (connList == null) return;
        
        for (int i = 0; i < connList.size(); i++) {
            destroyConn(connList.get(i));
        }
        connList = null;
    }
    
    /**
     * iBIG 서버에 query 수행 요청.
     * @param serviceKey
     * @param reportCode
     * @param dataSetBean
     * @throws ServerConnectException 
     */
    protected DataTable executeQueryByIBig(String serviceKey, String reportCode, DataSetBean dataSetBean) throws ServerConnectException { 
        loger.debug(serviceKey, "Use IBig : " + dataSetBean.useCache());
        loger.debug("======== "+ StudioEnum.IBIG_CONNECTION_KEY +" ========");
        
        DataTable dataTable = null;
        try {
            iBigServerConnector serv = new iBigServerConnector();
            String xml = serv.generateXml(serviceKey, reportCode, dataSetBean, this.session);
            dataTable = createDataTable(dataSetBean.getConnectionCode(), dataSetBean.getCode(), null, dataSetBean.getDataSecurity());
            serv.connection(dataTable, xml);
        } catch (ServerConnectException e) {
            throw e;
        } catch (Exception ex) {
            this.loger.error(serviceKey,"DataSetQueryHelper.executeQueryByIBig() - " + ex.toString());
        }
        return dataTable;
    }
    
    /**
     * Marks the data set as a total count query before parsing, so QueryParser sees the flag. For
     * plain JDBC it opens its own connection through Generator rather than using connMap, and
     * closes it in finally. Cached sets read the count from the iBIG table, and extension sets are
     * handed to their connector, which writes to the writer itself.
     */
    protected void executeTotalQuery(PrintWriter writer, String serviceKey, String reportCode, DataSetBean dataSetBean, String sqlExecuteType) throws SQLException, Exception, ServerConnectException {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        String sql = "";
        double totcnt = 0.00;
        StudioAgentLogger agentlogger = null;
        
        try {
            if (dataSetBean == null) {
                throw new iStudioException(ErrorCode.ERR_0125, getClass(), "DataSetQueryHelper.executeTotalQuery() dataSetBean is nul");
            }
            
            loger.debug(serviceKey, "DataSetQueryHelper.executeTotalQuery() start ===");
            dataSetBean.setTotalCntQuery(true);
            
            if (!dataSetBean.isExtentionConnector()) {//Splunk 아닌 경우 
                QueryParser queryParser = new QueryParser(dataSetBean, reportCode, this.session, sqlExecuteType);
                queryParser.parsing();
                
                // The encrypted SQL is what gets executed; a null or empty result of parsing ends
                // the call with an iStudioException and no output.
                sql = dataSetBean.getEncryptSql();
                
                if (sql != null && sql.length() > 0) {
                    if (dataSetBean.useCache()) {
                        DataTable dataTable = executeQueryByIBig(serviceKey, reportCode, dataSetBean);
                        // The count is read from column TOT_CNT of the first row only; with no
                        // rows it stays 0.0.
                        if (dataTable.getRecordCount() > 0) {
                            totcnt = dataTable.getRow(0).getDouble("TOT_CNT");
                        }
                    } else {
                        // checkStatus runs before opening the connection, before binding and after
                        // the query, so a cancelled service stops at the next of these points.
                        StudioJobManager.checkStatus(serviceKey);
                        if (dataSetBean.isProcedure() && dataSetBean.usePasing()){
                            throw new iStudioException(ErrorCode.ERR_0513, getClass(), "Paging is not supported by Procedure Call");   
                        }
                        String connCode = dataSetBean.getConnectionCode();
                        
                        loger.debug(serviceKey, "Generator().getConnection("+ connCode +", " + this.userCode + ")");
                        
                        conn = new Generator().getConnection(connCode, this.userCode);
                        pstmt = conn.prepareStatement(sql);
                        
                        // A positive SESSION_TIME becomes the statement timeout in seconds; zero
                        // or less leaves the driver default.
                        if (XMatrix.SESSION_TIME > 0) {
                            pstmt.setQueryTimeout(XMatrix.SESSION_TIME);
                        }
                        StudioJobManager.checkStatus(serviceKey);
                        // Binding the bean under the service key ties this statement and
                        // connection to the running job in StudioJobManager.
                        JobBean connInfo = new JobBean(connCode, conn, pstmt);
                        StudioJobManager.bound(serviceKey, connInfo);
                        agentlogger = new StudioAgentLogger(this.session, serviceKey);
                        agentlogger.startLog(dataSetBean.getConnectionCode(), sql, reportCode, dataSetBean.getCode(), "", serviceKey);
                        rs = pstmt.executeQuery();
                        agentlogger.endLog();
                        agentlogger = null;
                        // If the query returns several rows, the last TOT_CNT wins. The int is
                        // widened to double, so a count of 42 prints as "42.0".
                        while (rs.next()) {
                            totcnt = rs.getInt("TOT_CNT");
                        }
                        
                        StudioJobManager.checkStatus(serviceKey);
                    }
                    loger.debug("DataSetQueryHelper.executeTotQuery() - totcnt : " +totcnt);

                    printTotalCnt(writer, totcnt);
                    
                    loger.debug(serviceKey, "DataSetQueryHelper.executeTotalQuery() end ===");
                } else {
                    throw new iStudioException("DataSetQueryHelper.executeTotalQuery() sql is null");
                }
            } else {//Splunk connector 인 경우 
                try {
                    loger.debug(serviceKey, "DataSetQueryHelper.executeTotalQuery(SplunkConnect)");
                    // Unlike the JDBC path, this branch takes the execute type from reportBean
                    // rather than from the sqlExecuteType argument, and prints no count of its
                    // own.
                    QueryParser qp = new QueryParser(dataSetBean, reportCode, this.session, this.reportBean.getSqlExecuteType());
                    String query = qp.getRecombinationSql();
                    dataSetBean.setSql(query);
                    
                    JsonWriter jsonWriter = new JsonWriter(writer);
                    RetrievePacket retrievePacket = new ExternalConnector().getRetrievePacket(reportCode, dataSetBean);
                    DatabaseInfo dbinfo = dataSetBean.getDbInfo();
                    String className = dbinfo.getClassName();
                    
                    loger.debug(serviceKey, "DataSetQueryHelper.executeTotalQuery(SplunkConnect) - className : " + className);
                    Class<?> c = Class.forName(className);
                    loger.debug(serviceKey, "DataSetQueryHelper.executeTotalQuery(SplunkConnect) - new Instance");
                    BaseConnector connector = (BaseConnector) c.newInstance();
                    
                    loger.debug(serviceKey, "DataSetQueryHelper.executeTotalQuery(SplunkConnect) - call connector.execute()");
                    connector.execute(jsonWriter, retrievePacket, session);
                } catch (Exception ex) { 
                    this.loger.error("DataSetQueryHelper.executeTotalQuery(SplunkConnect) Exception - " + ex.toString());
                    throw ex;
                }
            }

        } catch (ServerConnectException e) {
            this.loger.error("DataSetQueryHelper.executeTotQuery() - " + e.toString());
            this.loger.error("DataSetQueryHelper.executeTotQuery() - " + sql);
            throw e;
        } catch (SQLException e) {
            // Closes the agent log entry with the error, then, as in executeSingleSelect, wraps
            // the cause in ERR_0505 only when XMatrix.DEBUG is 3 and otherwise hides it behind a
            // generic message.
            this.loger.error("DataSetQueryHelper.executeTotQuery() - " + e.toString());
            this.loger.error("DataSetQueryHelper.executeTotQuery() - " + sql);
            if (agentlogger != null) {
                agentlogger.errorLog(e);
            }
            if (XMatrix.DEBUG == 3) {
                throw new iStudioException(ErrorCode.ERR_0505, getClass(), e);
            } else {
                throw new iStudioSQLException("Query error occurred.");
            }
        } catch (ServiceCancelException e) {
            this.loger.error("DataSetQueryHelper.executeTotQuery() - " + e.toString());
            this.loger.error("DataSetQueryHelper.executeTotQuery() - " + sql);
            throw e;
        } catch (DataException e) {
            this.loger.error("DataSetQueryHelper.executeTotQuery() - " + e.toString());
            this.loger.error("DataSetQueryHelper.executeTotQuery() - " + sql);
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
                rs = null;
                pstmt = null;
                conn = null;
            } catch (SQLException ex) { }
        }
        
    }
    
    /**
     * Counts only the first data source of the report, with the report code and execute type taken
     * from reportBean.
     */
    public void executeTotalQuery(PrintWriter writer, String serviceKey) throws SQLException, Exception {
        DataSetBean dataSetBean = this.reportBean.getDataSources().get(0);
        ReportInfoBean reportInfo = this.reportBean.getReportInfo();
        
        executeTotalQuery(writer, serviceKey, reportInfo.getReportCode(), dataSetBean, this.reportBean.getSqlExecuteType());
    }
    

    /**
     * Writes one JSON object with the count as a string, for example a count of 1500 gives
     * {"items": {"TOTAL_COUNT": "1500.0"}}; the writer is not flushed here.
     */
    protected void printTotalCnt(PrintWriter writer, double totcnt) {
        writer.print("{");
        writer.print("\"items\": {");
        
        writer.print("\"TOTAL_COUNT\": \"" + totcnt + "\"");
        writer.print("}");
        writer.print("}");
    }
    
    /**
     * Prepares and runs one select on the group connection and returns a JobBean that owns the
     * statement and the open result set, with the new DataTable attached. Cancellation is checked
     * after binding, after execution and after the table is built. SQLException is turned into an
     * iStudio exception, and DataException into ERR_0507.
     */
    protected JobBean executeSingleSelect(String connCode, Connection conn, String serviceKey, String reportCode, DataSetBean dataSetBean) throws ServiceCancelException, iStudioException, iStudioSQLException {
        StudioAgentLogger agentlogger = null;
        JobBean connBean = null;
        DataTable dataTable = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        String sql = "";
        String header = "";
        
        try 
        {
            // The header ties every log line of this call to the service, report and data set, for
            // example "[S1][R1][DS1]".
            header = "[" + serviceKey + "][" + reportCode + "][" +  dataSetBean.getCode() + "]"; 
            sql = dataSetBean.getEncryptSql();
            pstmt = conn.prepareStatement(sql);
            loger.debug(header + " Execute Query - sql : " + sql);
            
            // FetchSize 설정 모듈
            try {
                // Product numbers in the list below keep the driver's fetch size, and a null
                // database info skips the setting; every other product fetches 100 rows per round
                // trip.
                DatabaseInfo  dbinfo = dataSetBean.getDbInfo();
                
                if (dbinfo != null ) {
                    // 아래 productNo 의 DB 에는 FetchSize 를 설정하지 않음
                    if (dbinfo.getProductNo() != 50 && 
                            dbinfo.getProductNo() != 56 &&
                            dbinfo.getProductNo() != 51 &&
                            dbinfo.getProductNo() != 52 &&
                            dbinfo.getProductNo() != 54 &&
                            dbinfo.getProductNo() != 55 &&
                            dbinfo.getProductNo() != 58 &&
                            dbinfo.getProductNo() != 91 &&
                            dbinfo.getProductNo() != 9 &&
                            dbinfo.getProductNo() != 96) {
                        pstmt.setFetchSize(100);
                        loger.debug(header + " Execute Query - FetchSize : 100");
                    }
                }
                
            } catch (SQLException e) {
                // 특정 JDBC 드라이버에서는 setFetchSize 를 지원하지 않는 경우가 있음.
                loger.info(header +"JDBC Driver - java.sql.Statement.setFetchSize is not a supported method : " + e.toString());
            }

            
            // A positive SESSION_TIME becomes the query timeout in seconds; zero or less sets
            // none.
            if (XMatrix.SESSION_TIME > 0) {
                pstmt.setQueryTimeout(XMatrix.SESSION_TIME);
                loger.debug(header + " Execute Query - QueryTimeout (XMatrix.SESSION_TIME) : " + XMatrix.SESSION_TIME);
            }

            // The bean is bound before execution, so StudioJobManager already holds the statement
            // while the query runs; checkStatus first keeps a cancelled service from binding.
            connBean = new JobBean(connCode, conn, pstmt);
            StudioJobManager.checkStatus(serviceKey);
            StudioJobManager.bound(serviceKey, connBean);
            agentlogger = new StudioAgentLogger(this.session, serviceKey);
            agentlogger.startLog(dataSetBean.getConnectionCode(), sql, reportCode, dataSetBean.getCode(), "", serviceKey);
            loger.debug(header + " Execute Query - AgentLog : StartLog (190)");
            
            // If the connection is null or already closed, no query runs and rs stays null, and
            // the table below is created from a null result set.
            if (conn != null && !conn.isClosed()) {
                rs = pstmt.executeQuery();
            }
            
            loger.debug(header + " Execute Query - Execute");
            
            agentlogger.endLog();
            loger.debug(header + " Execute Query - AgentLog : EndLog (190)");
            
            agentlogger = null;
            
            StudioJobManager.checkStatus(serviceKey);
            
            loger.debug(header + " Execute Query - Success");
            
            // The result set is not closed here; setResult hands it to the JobBean, and
            // destroyConn closes it later.
            dataTable = createDataTable(dataSetBean.getConnectionCode(), dataSetBean.getCode(), rs, dataSetBean.getDataSecurity(), dataSetBean.getOutputAddress());
            connBean.setResult(rs, dataTable);
            
            // Paging uses the page index and size from the data set and is recorded on the table,
            // not in the SQL run here.
            if (dataSetBean.usePasing()) {
                dataTable.setPagingInfo(dataSetBean.getPageIndex(), dataSetBean.getPageSize());
            }
            
            StudioJobManager.checkStatus(serviceKey);
        } catch (SQLException e) {
            /*
             * 개발 모드일 경우 원인 예외를 포함해 전달하고
             * 운영 모드일 경우 "Query error occurred." 메시지만 전달함.
             */
            loger.error(header + " DataSetQueryHelper.executeSingleSelect() - " + e);
            loger.error(header + " " + sql);
            if (agentlogger != null) {
                agentlogger.errorLog(e);
            }
            // A statement stopped by StudioJobManager.cancel() ends as the cancel.
            StudioJobManager.checkStatus(serviceKey);
            if (XMatrix.DEBUG == 3) {
                throw new iStudioException(ErrorCode.ERR_0505, getClass(), e);
            } else {
                throw new iStudioSQLException("Query error occurred.");
            }
        } catch (ServiceCancelException e) {
            loger.error(header + " DataSetQueryHelper.executeSingleSelect() - " + e);
            loger.error(header + " " + sql);
            throw e;
        } catch (DataException e) {
            loger.error(header + " DataSetQueryHelper.executeSingleSelect() - " + e);
            loger.error(header + " " + sql);
            throw new iStudioException(ErrorCode.ERR_0507, getClass(), e);
        }
        
        return connBean;
    }
    
    /**
     * <pre>
     * con1 = new Connection
     * dataSetBean : con1DataSrc1, con1DataSrc2
     * </pre>
     * @param dataSources
     * @throws SQLException 
     * @throws Exception 
     */
    protected void divisionDataSources(DataSourcesBean dataSources) throws SQLException , Exception{
        int connKey_idx = -1;//Netezza, Vertica  연결 index
        for (int i = 0; i < dataSources.listSize(); i++) {
            DataSetBean dataSetBean = dataSources.get(i); // 여기에 con1DataSrc1, con1DataSrc2 , con2DataSrc1, con2DataSrc2 , iBigCacheCon1DataSrc1 이렇게 들어 있다.
            String connKey = dataSetBean.getConnectionCode();
            
            if (dataSetBean.useCache()) {
                loger.debug("iBig DB Connection ..");
                connKey = StudioEnum.IBIG_CONNECTION_KEY;
                
                if (connMap.containsKey(connKey)) {
                    connMap.get(connKey).getDataSources().add(dataSetBean);
                } else {
                    ConnectionMap cmap = new ConnectionMap();
                    cmap.setConn(null);
                    cmap.setConnCode(StudioEnum.IBIG_CONNECTION_KEY);
                    cmap.getDataSources().add(dataSetBean);
                    connMap.put(connKey, cmap);
                }
            } else {

                // A missing code on a non-cached data set stops grouping with ERR_0124; groups
                // already in connMap keep their open connections for the caller to close.
                if (connKey == null || connKey.length()  <= 0) {
                    throw new iStudioException(ErrorCode.ERR_0124, getClass(), "ConnectionCode is invalid");
                }

                DatabaseInfo dbinfo = dataSetBean.getDbInfo();
                
                if (dataSetBean.isExtentionConnector()) {//Splunk
                    connKey = StudioEnum.SPLUNK_CONNECTION_KEY;
                    
                    if (connMap.containsKey(connKey)) {
                        connMap.get(connKey).getDataSources().add(dataSetBean);
                    } else {
                        ConnectionMap cmap = new ConnectionMap();
                        cmap.setConn(null);
                        cmap.setConnCode(StudioEnum.SPLUNK_CONNECTION_KEY);
                        cmap.getDataSources().add(dataSetBean);
                        connMap.put(connKey, cmap);
                    }
                    
                } else if (dbinfo != null && (dbinfo.getProductNo() == 40 || dbinfo.getProductNo() == 32)) {//Netezza, Vertica
                    loger.debug("[" + connKey + "] Netezza or Vertica DB Connection ..");
                    ConnectionMap cmap = new ConnectionMap();
                    // The connection is opened as soon as the group is made, so each of these data
                    // sets holds its own connection for the whole run.
                    Connection conn = getConnection(connKey);
                    cmap.setConn(conn);
                    cmap.setConnCode(connKey);
                    cmap.getDataSources().add(dataSetBean);
                    connKey_idx++;
                    connMap.put(connKey+connKey_idx, cmap);
                } else {
                    loger.debug("[" + connKey + "] DB Connection ..");
                    
                    if (connMap.containsKey(connKey)) {
                        connMap.get(connKey).getDataSources().add(dataSetBean);
                    } else {
                        ConnectionMap cmap = new ConnectionMap();
                        Connection conn = getConnection(connKey);
                        cmap.setConn(conn);
                        cmap.setConnCode(connKey);
                        cmap.getDataSources().add(dataSetBean);
                        connMap.put(connKey, cmap);
                    }
                }
            }
        }
        loger.debug("Create connection - success"); 
    }
    
    /**
     * <pre>
     * connMap 에 set 할 한 종류당 한 개의 Connection 을 생성한다.
     * MTXRPTY 인 경우 기본 Connection 을 사용한다.
     * </pre>
     * @param connKey
     * @return Connection
     * @throws iStudioException
     * @throws Exception
     */
    protected Connection getConnection(String connKey) throws iStudioException , Exception {
        if (connKey == null || connKey.length() <= 0) {
            throw new iStudioException(ErrorCode.ERR_0124, getClass(), "ConnectionCode is invalid");
        }
        
        StudioLogger loger = new StudioLogger();
        Generator gen = new Generator();
        Connection conn = null;

        if (connKey.equals("MTXRPTY")) {
            conn = gen.getConnectionDefault();
        } else { 
            try {
                loger.debug("Generator().getConnection("+ connKey +", " + this.userCode + ")");
                conn = gen.getConnection(connKey, this.userCode);
            } catch (Exception e) {
                throw new iStudioException(ErrorCode.ERR_0307, getClass(), "Failed to DB Connection");
            }
        }
        
        if (conn == null) {
            throw new iStudioException(ErrorCode.ERR_0301, getClass(), "Generator.getConnectionDefault() is null");
        }
        
        return conn;
    }
    
    /**
     * Each connection is closed in its own try, so one SQLException is logged at debug level and
     * the loop goes on; the entries stay in connMap with their closed connections.
     */
    protected void closeAllConnection() {
        loger.debug("DataSetQueryHelper.closeAllConnection() - Start");

        Iterator<String> it = this.connMap.keySet().iterator();
        
        while (it.hasNext()) {
            String connKey = it.next();

            try {
                ConnectionMap connBean = this.connMap.get(connKey);
                if (connBean != null && connBean.getConn() != null) {
                    Connection conn = connBean.getConn();
                    if (conn.isClosed() == false) conn.close();
                    loger.debug("DataSetQueryHelper.closeAllConnection() - [conn key: "+ connKey +"] isClosed : " + conn.isClosed());
                    conn = null;
                }
            } catch (SQLException sqlex) { 
                loger.debug("DataSetQueryHelper.closeAllConnection() - " + sqlex.toString());
            } 
        }
        
        loger.debug("DataSetQueryHelper.closeAllConnection() - End");
    }
    
    /**
     * Creates the table inside the DataSet under the data source code, so it is written with the
     * rest. The result set may be null, as on the iBIG and extension paths where the table is
     * filled later. The current record limit is copied in.
     */
    protected DataTable createDataTable(String connCode, String dataSourceCode, ResultSet rs, DataSecurity dSecur) throws DataException {
        DataTable dataTable = dataSet.CreateTable(dataSourceCode, rs);
        dataTable.setConnectionCode(connCode);
        dataTable.setDataSecurity(dSecur);
        dataTable.setLimitRecordCount(this.limitRecordCount);
        
        return dataTable;
    }
    
    /**
     * Same as the four-argument version, and also stores the output address taken from the data
     * set.
     */
    protected DataTable createDataTable(String connCode, String dataSourceCode, ResultSet rs, DataSecurity dSecur, String outputAddress) throws DataException {
        DataTable dataTable = dataSet.CreateTable(dataSourceCode, rs);
        dataTable.setConnectionCode(connCode);
        dataTable.setDataSecurity(dSecur);
        dataTable.setLimitRecordCount(this.limitRecordCount);
        dataTable.setOutputAddress(outputAddress);
        
        return dataTable;
    }
    
    /**
     * The call style depends on the product number that JobBean.getDbProdNo returns for the
     * connection code. The first group registers an out parameter and reads the result set from
     * it. The second prepares a forward-only, updatable call and runs executeQuery, and the third
     * runs execute and takes the first result set. Unlisted products end with ERR_0509, and in
     * each case the bean is bound to StudioJobManager before the call runs.
     */
    protected JobBean executeProcedure (String connCode, Connection conn, String serviceKey, String reportCode, DataSetBean dataSetBean)
            throws SQLException, iStudioSQLException, iStudioException, ServiceCancelException, DataException, Exception {
        JobBean connBean = null;
        StudioAgentLogger agentlogger = null;
        CallableStatement cstmt = null;
         
        ResultSet rs = null;
        DataTable dataTable = null;
        String query = dataSetBean.getEncryptSql();
        String header = "[" + reportCode +"][" + dataSetBean.getCode() + "][" + serviceKey + "]";
        
        try {
            // The agent logger is created before the switch so any SQLException from preparing or
            // running the call can be written to its error log.
            agentlogger = new StudioAgentLogger(this.session, serviceKey);
            
            switch (JobBean.getDbProdNo(connCode))
            {
                case 1:
                case 8:
                case 11:
                   cstmt = conn.prepareCall(query);
                   
                   loger.debug(header + " Execute Procedure (Type1) - sql : " + query);
                   
                   if (XMatrix.SESSION_TIME > 0) {
                       cstmt.setQueryTimeout(XMatrix.SESSION_TIME);
                       loger.debug(header + " Execute Procedure (Type1) - QueryTimeout (XMatrix.SESSION_TIME) : " + XMatrix.SESSION_TIME);
                   }
                   
                   connBean = new JobBean(connCode, conn, cstmt);
                   StudioJobManager.checkStatus(serviceKey);
                   StudioJobManager.bound(serviceKey, connBean);
                   
                   agentlogger.startLog(dataSetBean.getConnectionCode(), query, reportCode, dataSetBean.getCode(), "", serviceKey);
                   
                   // 1 번 파라미터를 커서(-10) 출력 파라미터로 등록
                   cstmt.registerOutParameter(1, -10);
                   cstmt.execute();
                   loger.debug(header + " Execute Procedure (Type1) - Execute");
                   
                   rs = (ResultSet) cstmt.getObject(1);
                   
                   agentlogger.endLog();
                   agentlogger = null;
                   break;
               case 2:
               case 22:
               case 23:
                   // Only this group asks for an updatable result set; the other groups use the
                   // prepareCall defaults.
                   cstmt = conn.prepareCall(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                   
                   loger.debug(header + " Execute Procedure (Type3) - sql : " + query);
                   
                   if (XMatrix.SESSION_TIME > 0) {
                       cstmt.setQueryTimeout(XMatrix.SESSION_TIME);
                   }
                   
                   connBean = new JobBean(connCode, conn, cstmt);
                   StudioJobManager.checkStatus(serviceKey);
                   StudioJobManager.bound(serviceKey, connBean);
                   
                   agentlogger.startLog(dataSetBean.getConnectionCode(), query, reportCode, dataSetBean.getCode(), "", serviceKey);
                   
                   rs = cstmt.executeQuery();
                   loger.debug(header + " Execute Procedure (Type3) - Execute");
                   
                   agentlogger.endLog();
                   agentlogger = null;
                   break;
               case 4:
               case 9:
               case 42:
               case 91:
                   cstmt = conn.prepareCall(query);
                   
                   loger.debug(header + " Execute Procedure (Type2) - sql : " + query);
                   
                   if (XMatrix.SESSION_TIME > 0) {
                       cstmt.setQueryTimeout(XMatrix.SESSION_TIME);
                       loger.debug(header + " Execute Procedure (Type2) - QueryTimeout (XMatrix.SESSION_TIME) : " + XMatrix.SESSION_TIME);
                   }

                   connBean = new JobBean(connCode, conn, cstmt);
                   StudioJobManager.checkStatus(serviceKey);
                   StudioJobManager.bound(serviceKey, connBean);
                   
                   agentlogger.startLog(dataSetBean.getConnectionCode(), query, reportCode, dataSetBean.getCode(), "", serviceKey);

                   cstmt.execute();
                   loger.debug(header + " Execute Procedure (Type2) - Execute");

                   // getResultSet returns null when the first result of the call is an update
                   // count, and the table is then created from null.
                   rs = cstmt.getResultSet(); 
             
                   agentlogger.endLog();
                   agentlogger = null; 
                   break;
                // No statement is prepared for an unlisted product, so connBean stays null and
                // nothing is bound.
                default:
                    throw new iStudioException(ErrorCode.ERR_0509, getClass(), "Current version of Repository is not supported.");
            }
            
            StudioJobManager.checkStatus(serviceKey);
            
            loger.debug(header + " Execute Procedure - Success");
            
            dataTable = createDataTable(dataSetBean.getConnectionCode(), dataSetBean.getCode(), rs, dataSetBean.getDataSecurity(), dataSetBean.getOutputAddress());
            
            // The result set stays open and passes to the JobBean, which destroyConn later closes.
            connBean.setResult(rs, dataTable);
        } catch (SQLException e) {
            loger.error("DataSetQueryHelper.executeProcedure() - " + e.toString());
            loger.error("DataSetQueryHelper.executeProcedure() - " + query);
            if (agentlogger != null) {
                agentlogger.errorLog(e);
            }
            // A debug level of 3 keeps the driver error as the cause of ERR_0510; otherwise only a
            // generic message leaves this method.
            if (XMatrix.DEBUG == 3) {
                throw new iStudioException(ErrorCode.ERR_0510, getClass(), e);
            } else {
                throw new iStudioSQLException("Query error occurred.");
            }
        } catch (iStudioException e) {
            loger.error("DataSetQueryHelper.executeProcedure() - " + e.toString());
            loger.error("DataSetQueryHelper.executeProcedure() - " + query);
            throw e;
        } catch (ServiceCancelException e) {
            loger.error("DataSetQueryHelper.executeProcedure() - " + e.toString());
            loger.error("DataSetQueryHelper.executeProcedure() - " + query);
            throw e;
        } catch (DataException e) {
            loger.error("DataSetQueryHelper.executeProcedure() - " + e.toString());
            loger.error("DataSetQueryHelper.executeProcedure() - " + query);
            // DataException from building the table is wrapped as ERR_0507, as in
            // executeSingleSelect.
            throw new iStudioException(ErrorCode.ERR_0507, getClass(), e);
        } catch (Exception e) {
            loger.error("DataSetQueryHelper.executeProcedure() - " + e.toString());
            loger.error("DataSetQueryHelper.executeProcedure() - " + query);
            throw e;
        }
        return connBean;
    }
}
