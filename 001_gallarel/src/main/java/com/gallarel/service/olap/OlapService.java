/*
 * Serves an OLAP web front end over HTTP. Execute dispatches each request in a fixed order: any
 * extra path goes to AdmService, then the _WORK_TYPE_ maintenance commands (log view, config read
 * and write, cache cleanup), then a download when resourceno is present, and otherwise an OLAP
 * run. The run splits inputXml into XML and SQL and loads them into an OlapDocument. It lets the
 * cache service answer from cache when it can. Otherwise it writes the SQL result to a unique
 * .data file, starts a process through ProcessManager, and copies the result file that the process
 * names into the writer. Execute streams to the response, while ExecuteOlap runs the same flow
 * into a returned string and also honours cancels through a static key list shared by all threads.
 */
package com.gallarel.service.olap;

import com.gallarel.common.XMatrix;
import com.gallarel.olap.cache.CacheConfigManager;
import com.gallarel.olap.cache.CacheGarbageCollector;
import com.gallarel.olap.cache.CacheService;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.data.InvalidateParameterException;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.data.io.FileSystemHelper;
import com.gallarel.olap.exception.CancelException;
import com.gallarel.olap.exception.FieldNotFoundException;
import com.gallarel.olap.exception.FileIOException;
import com.gallarel.olap.exception.NotAvaliableException;
import com.gallarel.olap.exception.warning.WarningException;
import com.gallarel.olap.export.Exporter;
import com.gallarel.olap.export.enExportType;
import com.gallarel.olap.model.JsonResponseWriter;
import com.gallarel.olap.model.JsonTextWriter;
import com.gallarel.olap.model.JsonWriter;
import com.gallarel.olap.model.OlapDocument;
import com.gallarel.olap.service.AdmService;
import com.gallarel.olap.service.LogViewService;
import com.gallarel.olap.service.ServiceVariables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no per-instance state, so request data lives in locals; the shared mutable data are the
 * static cancel list here and the static XMatrix and ServiceVariables settings that the run
 * methods write.
 */
public class OlapService extends HttpServlet {
    
    private static final long serialVersionUID = 1L;
    /**
     * Used twice: the last occurrence in inputXml splits XML from SQL, and in sInfo it separates
     * session attributes from each other.
     */
    public final static String ATTR_DELIMETER = "<@a@>";
    public final static String VAL_DELIMETER = "<@v@>";
    
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    
    public void destroy() {
        super.destroy();
    }

    /**
     * GET and POST share one path and pass no parameter map, so every value below comes from the
     * request's own parameters.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        this.Execute(request, response, null);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        this.Execute(request, response, null);
    }

    /**
     * A non-null map overrides the request: a key present in the map returns the map's value, even
     * when that value is null, and the request is consulted only for keys the map lacks.
     */
    private String getRequestParam(HttpServletRequest request, TreeMap<String, String> parameters, String key) {
        if(parameters != null && parameters.containsKey(key)) {
            return parameters.get(key);
        } else {
            return request.getParameter(key);
        }
    }

    /**
     * Answers log-view commands selected by CMD_TYPE: "0" lists logs, "1" reads FILE_PATH limited
     * to LIMIT_ROWS, and "2" deletes FILE_PATH; any other value writes an empty body. Cache
     * headers here follow the configured XMatrix.WEB_PROTOCOL, not the request.
     */
    private void writeLogService(HttpServletRequest request, HttpServletResponse response, TreeMap<String, String> parameters) {
        PrintWriter writer = null;
        try{
        	writer = response.getWriter();
    		
    		response.setCharacterEncoding( XMatrix.WEB_REQUESTCHARSET );
    		response.setContentType("text/xml;  charset="+XMatrix.WEB_REQUESTCHARSET);
    		
    		if(XMatrix.WEB_PROTOCOL.equals("https://")) {
    			response.setHeader("Cache-control", "private");
    			response.setHeader("Pragma", "private");
    		} else {
    			response.setHeader("Cache-Control", "no-cache");
        		response.setHeader("Pragma", "No-cache");
    		}
    		response.setHeader("Expires", "-1;"); 
    		
            String CMD_TYPE = this.getRequestParam(request, parameters, "CMD_TYPE");
            String FILE_PATH = this.getRequestParam(request, parameters, "FILE_PATH");
            // LIMIT_ROWS is converted with 0 given as the fallback value, which is passed on
            // unchanged to readTextFile.
            int LIMIT_ROWS = Utility.ToInteger(this.getRequestParam(request, parameters, "LIMIT_ROWS"), 0);
            
            if("0".equals(CMD_TYPE)) {
                writer.write(LogViewService.getLogList());
            } else if("1".equals(CMD_TYPE)) {
                writer.write(LogViewService.readTextFile(FILE_PATH, LIMIT_ROWS));
            } else if("2".equals(CMD_TYPE)) {
                writer.write(LogViewService.DeleteLogFile(FILE_PATH));
            }
            
            writer.flush();
            writer.close();
        } catch(Exception ex){
            LogManager.WriteLog("OlapService.writeLogService", ex);
            writer.print(ex.getMessage());
        } finally {
            writer.flush();
            writer.close();
            writer = null;
        }
    }

    /**
     * Re-reads the application config and returns its entries as JSON; on failure the body is
     * {"status":100,"message":...}, with the message escaped through JsonWriter.getJsonText.
     */
    private void readConfigFile(HttpServletRequest request, HttpServletResponse response, TreeMap<String, String> parameters){
        PrintWriter writer = null;
        try{
            ApplicationConfig.ReadConfig(false);

            writer = response.getWriter();

            response.setCharacterEncoding( XMatrix.WEB_REQUESTCHARSET );
            response.setContentType("text/xml;  charset="+XMatrix.WEB_REQUESTCHARSET);

            if(XMatrix.WEB_PROTOCOL.equals("https://")) {
                response.setHeader("Cache-control", "private");
                response.setHeader("Pragma", "private");
            } else {
                response.setHeader("Cache-Control", "no-cache");
                response.setHeader("Pragma", "No-cache");
            }
            response.setHeader("Expires", "-1;");

            String path = ApplicationConfig.getApplicationConfigFilePath();
            writer.print(ApplicationConfig.getConfigListToJson(path));
        } catch(Exception ex) {
            LogManager.WriteLog("OlapService.writerConfigFile", ex);
            writer.print("{\"status\":100,\"message\":\"" + JsonWriter.getJsonText(ex.getMessage()) + "\"}");
        } finally {
            writer.flush();
            writer.close();
            writer = null;
        }
    }

    private void writeConfigFile(HttpServletRequest request, HttpServletResponse response, TreeMap<String, String> parameters){
        PrintWriter writer = null;
        try{
            writer = response.getWriter();

            response.setCharacterEncoding( XMatrix.WEB_REQUESTCHARSET );
            response.setContentType("text/xml;  charset="+XMatrix.WEB_REQUESTCHARSET);

            if(XMatrix.WEB_PROTOCOL.equals("https://")) {
                response.setHeader("Cache-control", "private");
                response.setHeader("Pragma", "private");
            } else {
                response.setHeader("Cache-Control", "no-cache");
                response.setHeader("Pragma", "No-cache");
            }
            response.setHeader("Expires", "-1;");

            String path = ApplicationConfig.getApplicationConfigFilePath();
            String text = this.getRequestParam(request, parameters, "DATA");

            // A blank or missing DATA skips the update entirely but still answers status 0.
            if(!Utility.IsNullOrEmpty(text, true)) {
                KeyValueCollection options = new KeyValueCollection();
                String r[] = text.split("<@r@>");
                for(int i=0;i<r.length;i++) {
                    String c[] = r[i].split("<@c@>");
                    // Only c[1] is kept, so for "a<@c@>b<@c@>c" the stored value is "b"; a row
                    // with no "<@c@>" stores an empty value.
                    if(c.length >= 2) options.Add(c[0].trim().toLowerCase(), c[1]);
                    else options.Add(c[0].trim().toLowerCase(), "");
                }

                ApplicationConfig.UpdateConfigList(path, options);
                // Reloads with true right after the update so later requests see the new values.
                ApplicationConfig.ReadConfig(true);
            }

            writer.print("{\"status\":0}");
        } catch(Exception ex) {
            LogManager.WriteLog("OlapService.writerConfigFile", ex);
            writer.print("{\"status\":100,\"message\":\"" + JsonWriter.getJsonText(ex.getMessage()) + "\"}");
        } finally {
            writer.flush();
            writer.close();
            writer = null;
        }
    }


    /**
     * Runs the cache garbage collector with MIN from the request (0 when absent) and reports
     * status 0, or status 100 with the message on failure.
     */
    private void removeCacheFile(HttpServletRequest request, HttpServletResponse response, TreeMap<String, String> parameters){
        PrintWriter writer = null;
        try{
            writer = response.getWriter();

            response.setCharacterEncoding( XMatrix.WEB_REQUESTCHARSET );
            response.setContentType("text/xml;  charset="+XMatrix.WEB_REQUESTCHARSET);

            if(XMatrix.WEB_PROTOCOL.equals("https://")) {
                response.setHeader("Cache-control", "private");
                response.setHeader("Pragma", "private");
            } else {
                response.setHeader("Cache-Control", "no-cache");
                response.setHeader("Pragma", "No-cache");
            }
            response.setHeader("Expires", "-1;");

            int MIN = Utility.ToInteger(this.getRequestParam(request, parameters, "MIN"), 0);
            CacheGarbageCollector collector = new CacheGarbageCollector();
            collector.Collect(MIN);
            collector = null;

            writer.print("{\"status\":0}");
        } catch(Exception ex) {
            LogManager.WriteLog("OlapService.writerConfigFile", ex);
            writer.print("{\"status\":100,\"message\":\"" + JsonWriter.getJsonText(ex.getMessage()) + "\"}");
        } finally {
            writer.flush();
            writer.close();
            writer = null;
        }
    }

    /**
     * Maps an execute key to the time its cancel was registered. It is static, so every request
     * thread and both run methods share it; it is created lazily and only touched inside the two
     * synchronized static methods, which lock on the class.
     */
    private static TreeMap<String, Date> cancelRequestList = null;

    /**
     * Registers a cancel for uKey. Re-adding an existing key replaces its timestamp, and the map
     * is pruned only once it holds more than 100 entries.
     */
    private static synchronized void addCancelKey(String uKey) {
        // Key 중복 ++
        if(cancelRequestList == null) cancelRequestList = new TreeMap<String, Date>();
        if(cancelRequestList.containsKey(uKey)) {
            cancelRequestList.remove(uKey);
        }

        // GARBAGE DELETE
        if(cancelRequestList.size() > 100) {
            // Pruning cut-off is now minus 60 minutes; e.g. with 101 entries of which 30 are two
            // hours old, 71 survive and the new key makes 72.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.MINUTE, -60);
            long baseTime = cal.getTime().getTime();
            // Stale keys are gathered first and removed after the loop, because removing from a
            // TreeMap while iterating its entrySet with for-each throws
            // ConcurrentModificationException.
            Vector<String> list = new Vector<String>();

            for(Map.Entry<String, Date> e: cancelRequestList.entrySet()) {
                Date v = e.getValue();
                String k = e.getKey();

                if(v.getTime() < baseTime) {
                    list.add(k);
                }
            }

            for(String k: list) cancelRequestList.remove(k);
        }
        // APPEND
        cancelRequestList.put(uKey, (new Date()));
        LogManager.WriteLog("ADD CANCEL KEY=", uKey);
    }

    /**
     * Checks and consumes a cancel in one step: the first call for a registered key removes it and
     * returns true, and later calls return false until the key is added again.
     */
    private static synchronized boolean isCanceled(String uKey) {
        if(cancelRequestList != null && cancelRequestList.containsKey(uKey)) {
            cancelRequestList.remove(uKey);
            LogManager.WriteLog("REMOVE CANCEL KEY=", uKey);
            return true;
        }

        return false;
    }

    /**
     * Runs an OLAP command like Execute, but buffers output in a JsonTextWriter and returns it as
     * a string; dataService may be null. Processing failures never escape: each becomes an error
     * entry in the returned text. The codes are E99 for a cancel, E01 for a bad process result,
     * E02 for invalid parameters, E04 for file I/O, E05 for a missing field, E06 for
     * not-available, the warning's own code for a warning, and E09 for anything else.
     */
    public String ExecuteOlap(HttpServletRequest request, HttpServletResponse response, TreeMap<String, String> parameters, IDataServiceObject dataService) throws IOException {
        // Config is loaded first, because the studio URL and cache output path read below come
        // from it.
        ApplicationConfig.ReadConfig(false);

        String SID = this.getRequestParam(request, parameters, "SID");
        String EXECUTE_KEY = this.getRequestParam(request, parameters, "uKey");
        String sessionInfo = this.getRequestParam(request, parameters, "sInfo");
        // The studio's address comes from the settings (the one the studio itself sends), not from the request.
        String contextPath = XMatrix.WEB_PROTOCOL + XMatrix.WEB_DNSNAME;
        String inputXml = this.getRequestParam(request, parameters, "inputXml");
        // dbType becomes 1 when the parameter is absent or not numeric, and is later copied onto
        // the document's data source and the process parameters.
        int dbType = Utility.ToInteger(this.getRequestParam(request, parameters, "dbType"), 1);

        // Sets the log key to the execute key before any WriteLog call of this run.
        LogManager.setLogKey(EXECUTE_KEY);
        OlapDocument document = null;

        JsonTextWriter writer = new JsonTextWriter();
        CacheService cache = null;
        boolean isRunDemon = false;

        try{
            String sql = "";
            String xml = "";
            // Splits at the last delimiter, so the SQL part cannot contain it but the XML part
            // can. For example, "<x/><@a@>SELECT 1" gives idx 4, xml "<x/>" and sql "SELECT 1". A
            // delimiter at index 0, or none at all, leaves both parts empty.
            if(inputXml != null && inputXml.length() > 0) {
                int idx = inputXml.lastIndexOf(ATTR_DELIMETER);
                if(idx > 0) {
                    sql = inputXml.substring(idx + ATTR_DELIMETER.length());
                    xml = inputXml.substring(0, idx);
                }
            }

            // This static URL is overwritten on every run from studio.url; when that is blank it
            // falls back to the configured protocol and DNS name plus "/servlet/Studio.maf".
            ServiceVariables.DATA_SERVICE_URL = ApplicationConfig.getConfigString("studio.url", "");
            if(Utility.IsNullOrEmpty(ServiceVariables.DATA_SERVICE_URL, true)) {
                ServiceVariables.DATA_SERVICE_URL = contextPath + "/servlet/Studio.maf";
            }

            // Each run gets its own file name, built from the cache output folder, a unique "T_"
            // key and ".data". The same path is given to ExecuteSQL and to the process through
            // procParam.
            String outPath = ApplicationConfig.getCacheTableOutPath();
            outPath = outPath + File.separator + Utility.getUniqueKey("T_") + ".data";

            OlapProcess procParam = new OlapProcess(EXECUTE_KEY);
            procParam.SessionInfo = sessionInfo;
            procParam.ContextPath = contextPath;
            procParam.DBType = dbType;
            procParam.InputXML = inputXml;
            procParam.TableOutFilePath = outPath;

            LogManager.WriteLog("+++++++++++++++++++++++++ START OLAP PROCESS(OLAP.maf) +++++++++++++++++++++++++VER:2.1.1.7");
            // DATA 파일 목록 ALL DELETE
            ApplicationConfig.ClearCacheTableOutPath();

            document = new OlapDocument();
            document.COMMAND_UNIQUE_KEY = EXECUTE_KEY;
            // A missing SQL part, as on a cancel request without inputXml, is replaced by a
            // comment-only SQL text so sql is never empty.
            if(sql == null || sql.length() < 1) sql = " /* FOR CANCEL */ ";

            // 취소 메세지가 올경우 데몬 종료후 리턴
            if(Utility.StringEquals(SID, "#009")) {
                // END DEMON PROCESS
                addCancelKey(EXECUTE_KEY);

                // Cancel request: the key was registered above before anything is stopped, so the
                // run being cancelled finds it through isCanceled when its own process returns or
                // fails.
                LogManager.WriteLog("-------- CALL CANCEL ---------" + EXECUTE_KEY);

                // WAS 세션 저장
                setWasSessionValues(document, request, sessionInfo);

                CacheConfigManager.CancelRequest(EXECUTE_KEY);

                if(dataService != null) {
                    dataService.CancelExecute(EXECUTE_KEY);
                } else {
                    CacheService cacheService = document.CreateCacheService();
                    cacheService.executeCancel(EXECUTE_KEY);
                }

                // DEMON KILL
                ProcessManager.Kill(EXECUTE_KEY);
                // A cancel through a supplied dataService stops it there; without one, the
                // document's cache service receives the cancel.
                CacheConfigManager.RemoveCancel(EXECUTE_KEY);

                // Caught by the CancelException handler below, which answers E99 without calling
                // isCanceled, so the key stays in the list for the run being cancelled to consume.
                throw new CancelException("Canceled..." + EXECUTE_KEY);
            }

            // READ XML
            if(!document.DeSerialize(xml, sql)) {
                // A failed DeSerialize surfaces through the generic handler as E09 with the
                // document's error message.
                throw new Exception(document.getErrorMessage());
            }

            // The output type is copied onto the writer before anything is written, because the
            // writer shapes its output by it.
            writer.OlapOutputType = document.OlapCommand.OlapOutputType;
            document.DataSource.DBType = dbType;

            // WAS 세션 저장
            setWasSessionValues(document, request, sessionInfo);

            // The caller's data service, possibly null, is attached before any Write or Execute
            // call on the cache service.
            CacheService cacheService = document.CreateCacheService();
            cacheService.setDataServiceObject(dataService);
            String result = "";

            // CommandType 1 is a filter, 2 is an export, and any other value is a slice or
            // refresh. Each branch first tries to answer from cache, and a hit returns at once
            // without running a process or calling Commit.
            if(document.OlapCommand.CommandType == 1) { // FILTER
                if(cacheService.WriteCubeFilterData(document, writer)) {
                    LogManager.WriteLog("+++++++++++++++++++++++++ OLAP Filter Use Cache +++++++++++++++++++++++++");
                    // The return value is evaluated before finally runs, so the writer.Close()
                    // there cannot alter the text already returned.
                    return writer.getOutputString();
                }

                // CACHE EXECUTE
                if(!cacheService.ExecuteSQL(document, outPath)) throw new Exception(document.getErrorMessage());

                // 2 데몬 호출
                LogManager.WriteLog("-------- DEMON RUN(FOR FILTER) --------");
                isRunDemon = true;
                // The process answers with a string whose second "<@c@>" field is the path of the
                // result file; the table file at outPath is removed once the call returns.
                result = ProcessManager.Create(procParam);

                // 테이블 파일 목록에서 삭제
                FileSystemHelper.RemoveFile(outPath);
            } else if(document.OlapCommand.CommandType == 2) { // EXPORT
                if(cacheService.WriteCubeExportData(document, writer)) {
                    LogManager.WriteLog("+++++++++++++++++++++++++ OLAP Export Use Cache +++++++++++++++++++++++++");
                    return writer.getOutputString();
                }

                // CACHE EXECUTE
                if(!cacheService.ExecuteSQL(document, outPath)) throw new Exception(document.getErrorMessage());

                enExportType exportType = document.OlapCommand.getExportType();

                // Only XLS, HML and JSON exports go through the process; every other export type
                // is written in-process by document.Export and returned without Commit.
                if( (exportType == enExportType.XLS || exportType == enExportType.HML || exportType == enExportType.JSON ) ) {
                    // CHECK BOX-ENV
                    Exporter.getBoxStyleFile();

                    // 2 데몬 호출
                    LogManager.WriteLog("-------- DEMON RUN(FOR EXPORT) --------");
                    isRunDemon = true;
                    result = ProcessManager.Create(procParam);
                    FileSystemHelper.RemoveFile(outPath);
                } else {
                    if(!document.Export(writer)){
                        throw new Exception(document.getErrorMessage());
                    }

                    return writer.getOutputString();
                }
            } else {    // OTHER (SLICE, REFRESH...)
                // Unlike the other two branches, isRunDemon stays false here. An empty result
                // therefore skips the "result empty" exception and instead fails the field-count
                // check below as a DaemonException with an empty message.
                if( cacheService.WriteCubeSliceData(document, writer) ) {
                    LogManager.WriteLog("+++++++++++++++++++++++++ OLAP Refresh Use Cache +++++++++++++++++++++++++");
                    return writer.getOutputString();
                }

                // CACHE EXECUTE
                if(!cacheService.ExecuteSQL(document, outPath)) throw new Exception(document.getErrorMessage());

                // 2 데몬 접속
                LogManager.WriteLog("-------- DEMON RUN(FOR REFRESH) --------");
                result = ProcessManager.Create(procParam);
                FileSystemHelper.RemoveFile(outPath);
                // END 2
            }

            // END 2
            if(isCanceled(EXECUTE_KEY)) {
                writer.WriteError("E99", "Code=E99,Message=Canceled.");
            } else {
                if(result == null || result.length() <= 0) {
                    if(isRunDemon) throw new Exception("result empty");
                }

                // 3 DEMON RESULT -> 정상적으로 데이터 파일명 확인
                String data[] = result.split("<@c@>");
                if(data.length < 2) {
                    throw new DaemonException(result);
                }
                // 4 READ FILE -> writer
                File f = new File(data[1]);
                writeOutFile(writer, f);
            }

            // Commit is reached only on the full process path; cache hits and in-process exports
            // return before it.
            cacheService.Commit();
            return writer.getOutputString();
        } catch(CancelException ex) {
            writer.WriteError("E99", "Code=E99,Message=Canceled.");
            return writer.getOutputString();
        } catch(DaemonException ex) {
            // Each handler checks for a cancel first, because a cancel during processing can
            // surface as a failure of any type; when it does, the key is consumed and E99 replaces
            // the specific error.
            if(isCanceled(EXECUTE_KEY)) {
                writer.WriteError("E99", "Code=E99,Message=Canceled.");
            } else {
                LogManager.WriteLog("OlapServiceServlet(DaemonException)", ex);
                // The full request, including the raw session info and inputXml, is logged to make
                // the failing call reproducible.
                LogManager.WriteLog("ERROR REQUEST ------------------------------------\n SID=" + SID +
                        "\n EXECUTE_KEY=" + EXECUTE_KEY +
                        "\n sessionInfo=" + sessionInfo +
                        "\n contextPath=" + contextPath +
                        "\n inputXml=" + inputXml +
                        "\n dbType=" + dbType);

                writer.WriteError("E01", "Code=E01,Message=" + ex.getMessage());
            }
            return writer.getOutputString();
        } catch(InvalidateParameterException ex) {
            if(isCanceled(EXECUTE_KEY)) {
                writer.WriteError("E99", "Code=E99,Message=Canceled.");
            } else {
                LogManager.WriteLog("OlapServiceServlet(InvalidateParameter)", ex);
                LogManager.WriteLog("ERROR REQUEST ------------------------------------\n SID=" + SID +
                        "\n EXECUTE_KEY=" + EXECUTE_KEY +
                        "\n sessionInfo=" + sessionInfo +
                        "\n contextPath=" + contextPath +
                        "\n inputXml=" + inputXml +
                        "\n dbType=" + dbType);

                writer.WriteError("E02", "Code=E02,Message=" + ex.getMessage());
            }
            return writer.getOutputString();
        } catch(FileIOException ex) {
            if(isCanceled(EXECUTE_KEY)) {
                writer.WriteError("E99", "Code=E99,Message=Canceled.");
            } else {
                LogManager.WriteLog("OlapServiceServlet(FileIOException)", ex);
                LogManager.WriteLog("ERROR REQUEST ------------------------------------\n SID=" + SID +
                        "\n EXECUTE_KEY=" + EXECUTE_KEY +
                        "\n sessionInfo=" + sessionInfo +
                        "\n contextPath=" + contextPath +
                        "\n inputXml=" + inputXml +
                        "\n dbType=" + dbType);

                writer.WriteError("E04", "Code=E04,Message=" + ex.getMessage());
            }
            return writer.getOutputString();
        } catch(FieldNotFoundException ex) {
            if(isCanceled(EXECUTE_KEY)) {
                writer.WriteError("E99", "Code=E99,Message=Canceled.");
            } else {
                LogManager.WriteLog("OlapServiceServlet(FieldNotFoundException)", ex);
                LogManager.WriteLog("ERROR REQUEST ------------------------------------\n SID=" + SID +
                        "\n EXECUTE_KEY=" + EXECUTE_KEY +
                        "\n sessionInfo=" + sessionInfo +
                        "\n contextPath=" + contextPath +
                        "\n inputXml=" + inputXml +
                        "\n dbType=" + dbType);

                writer.WriteError("E05", "Code=E05,Message=" + ex.getMessage());
            }
            return writer.getOutputString();
        } catch(NotAvaliableException ex) {
            if(isCanceled(EXECUTE_KEY)) {
                writer.WriteError("E99", "Code=E99,Message=Canceled.");
            } else {
                LogManager.WriteLog("OlapServiceServlet(NotAvaliableException)", ex);
                LogManager.WriteLog("ERROR REQUEST ------------------------------------\n SID=" + SID +
                        "\n EXECUTE_KEY=" + EXECUTE_KEY +
                        "\n sessionInfo=" + sessionInfo +
                        "\n contextPath=" + contextPath +
                        "\n inputXml=" + inputXml +
                        "\n dbType=" + dbType);

                writer.WriteError("E06", "Code=E06,Message=" + ex.getMessage());
            }
            return writer.getOutputString();
        } catch(WarningException ex) {
            if(isCanceled(EXECUTE_KEY)) {
                writer.WriteError("E99", "Code=E99,Message=Canceled.");
            } else {
                LogManager.WriteLog("OlapServiceServlet(WarningException)", ex);
                LogManager.WriteLog("ERROR REQUEST ------------------------------------\n SID=" + SID +
                        "\n EXECUTE_KEY=" + EXECUTE_KEY +
                        "\n sessionInfo=" + sessionInfo +
                        "\n contextPath=" + contextPath +
                        "\n inputXml=" + inputXml +
                        "\n dbType=" + dbType);

                // A warning supplies its own code and bare message, without the
                // "Code=...,Message=" prefix used for the other codes.
                writer.WriteError(ex.getErrCode(), ex.getMessage());
            }
            return writer.getOutputString();
        } catch(Exception ex) {
            if(isCanceled(EXECUTE_KEY)) {
                writer.WriteError("E99", "Code=E99,Message=Canceled.");
            } else {
                LogManager.WriteLog("OlapServiceServlet(Exception)", ex);
                LogManager.WriteLog("ERROR REQUEST ------------------------------------\n SID=" + SID +
                        "\n EXECUTE_KEY=" + EXECUTE_KEY +
                        "\n sessionInfo=" + sessionInfo +
                        "\n contextPath=" + contextPath +
                        "\n inputXml=" + inputXml +
                        "\n dbType=" + dbType);

                writer.WriteError("E09", "Code=E09,Message=" + ex.getMessage());
            }
            return writer.getOutputString();
        } finally {
            // Runs on every exit, including the early cache-hit returns: the writer is closed, the
            // document disposed and the log committed.
            if(writer != null) writer.Close();
            if(document != null) {
                document.Dispose();
                document = null;
            }

            writer = null;
            cache = null;
            LogManager.Commit();
        }
    }

    /**
     * Main entry for every request. It resolves the WEB-INF folder and fills any unset static
     * XMatrix paths. It then sets cache headers by request.isSecure() and reloads the config
     * before dispatching. OLAP output is streamed straight to the response instead of being
     * returned.
     */
    public void Execute(HttpServletRequest request, HttpServletResponse response, TreeMap<String, String> parameters) throws IOException {
        response.setCharacterEncoding( "utf-8" );
		
		// The fallback only runs when getRealPath gives an empty result, and any exception it
		// throws is ignored; an empty result after it is only printed.
		String ctx = request.getServletContext().getRealPath("WEB-INF");
    	
    	if(Utility.IsNullOrEmpty(ctx)) {
    	    try {
                ctx = getServletContext().getRealPath("/") + File.separator + "WEB-INF";
            } catch (Exception ex) {

    	    }
        }
    	
    	if(Utility.IsNullOrEmpty(ctx)) {
			System.out.println("Context Path Is Empty.");
		}
    	
    	// Each static path is set only while empty, so the first request fixes it for all threads.
    	// For example, ctx "/app/WEB-INF" gives "/app/WEB-INF/classes/matrix", then "/app", then
    	// "/app/reports".
    	if(Utility.IsNullOrEmpty(XMatrix.PATH_LOGERPATH)) {
    		XMatrix.PATH_LOGERPATH = ctx + File.separator + "classes" +File.separator + "matrix";
    	}
    	
    	if(Utility.IsNullOrEmpty(XMatrix.PATH_CONTEXTPATH)) {
    		XMatrix.PATH_CONTEXTPATH = (new File(ctx)).getParent();
    	}
    	
    	if(Utility.IsNullOrEmpty(XMatrix.PATH_REPORTPATH)) {
    		XMatrix.PATH_REPORTPATH = XMatrix.PATH_CONTEXTPATH + File.separator + "reports";
    	}
    	
    	if(request.isSecure()) {
			response.setHeader("Cache-control", "private");
			response.setHeader("Pragma", "private");
		} else {
			response.setHeader("Cache-Control", "no-cache");
    		response.setHeader("Pragma", "No-cache");
		}
		response.setHeader("Expires", "-1;");

        ApplicationConfig.ReadConfig(false);

        String workType = this.getRequestParam(request, parameters, "_WORK_TYPE_");

        // Olap.maf/adm, /kill, /init: the admin calls of the studio in HTTP mode
        if(request.getPathInfo() != null) {
            // Any extra path, such as "/kill", goes to AdmService together with actionKey and
            // Path; these two are read from the request itself, never from the parameter map.
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(AdmService.execute(request.getPathInfo(), request.getParameter("actionKey"), request.getParameter("Path")));
            return;
        }

        // Work types are checked before resourceno, so a request carrying both runs the work type
        // and no download.
        if("LOGVIEW".equals(workType)) {
            this.writeLogService(request, response, parameters);
            return;
        } else if("CONFIG_READ".equals(workType)) {
            this.readConfigFile(request, response, parameters);
            return;
        } else if("CONFIG_WRITE".equals(workType)) {
            this.writeConfigFile(request, response, parameters);
            return;
        } else if("RM_CACHE".equals(workType)) {
            this.removeCacheFile(request, response, parameters);
            return;
        }

        // Download
        if(this.getRequestParam(request, parameters, "resourceno") != null) {
            // The mere presence of resourceno, even as an empty string, selects the download path.
            this.DownloadFile(request, response, parameters);
            return;
        }

        String SID = this.getRequestParam(request, parameters, "SID");
		String EXECUTE_KEY = this.getRequestParam(request, parameters, "uKey");
		String sessionInfo = this.getRequestParam(request, parameters, "sInfo");
		// The studio's address comes from the settings (the one the studio itself sends), not from the request.
		String contextPath = XMatrix.WEB_PROTOCOL + XMatrix.WEB_DNSNAME;
		String inputXml = this.getRequestParam(request, parameters, "inputXml");
		int dbType = Utility.ToInteger(this.getRequestParam(request, parameters, "dbType"), 1);

		LogManager.setLogKey(EXECUTE_KEY);
		OlapDocument document = null;
        JsonResponseWriter writer = null;

        CacheService cache = null;
        boolean isRunDemon = false;
        
        try{
        	String sql = "";
        	String xml = "";
        	if(inputXml != null && inputXml.length() > 0) {
        		int idx = inputXml.lastIndexOf(ATTR_DELIMETER);
        		if(idx > 0) { 
        			sql = inputXml.substring(idx + ATTR_DELIMETER.length());
        			xml = inputXml.substring(0, idx);
        		}
        	}
        	ServiceVariables.DATA_SERVICE_URL = ApplicationConfig.getConfigString("studio.url", "");
    		if(Utility.IsNullOrEmpty(ServiceVariables.DATA_SERVICE_URL, true)) {
    			ServiceVariables.DATA_SERVICE_URL = contextPath + "/servlet/Studio.maf";
    		}

            String outPath = ApplicationConfig.getCacheTableOutPath();
            outPath = outPath + File.separator + Utility.getUniqueKey("T_") +".data";
            
            OlapProcess procParam = new OlapProcess(EXECUTE_KEY);
            procParam.SessionInfo = sessionInfo;
            procParam.ContextPath = contextPath;
            procParam.DBType = dbType;
            procParam.InputXML = inputXml;
            procParam.TableOutFilePath = outPath;

            // DATA 파일 목록 ALL DELETE
            ApplicationConfig.ClearCacheTableOutPath();
            
            LogManager.WriteLog("+++++++++++++++++++++++++ START OLAP PROCESS(OLAP.maf) +++++++++++++++++++++++++VER:2.1.1.7");
            
            document = new OlapDocument();
            document.COMMAND_UNIQUE_KEY = EXECUTE_KEY;
            if(sql == null || sql.length() < 1) sql = " /* FOR CANCEL */ ";
            // Wraps the response's own writer, so output reaches the client as it is written
            // rather than after the run.
            writer = new JsonResponseWriter(response.getWriter());

            // 취소 메세지가 올경우 데몬 종료후 리턴
            if(Utility.StringEquals(SID, "#009")) {
            	// END DEMON PROCESS
            	LogManager.WriteLog("-------- CALL CANCEL (com.gallarel.service.olap.OlapService) ---------" + EXECUTE_KEY);
				setWasSessionValues(document, request, sessionInfo);
				
				CacheConfigManager.CancelRequest(EXECUTE_KEY);
            	
				cache = document.CreateCacheService();
				cache.executeCancel(EXECUTE_KEY);
				ProcessManager.Kill(EXECUTE_KEY);
				
				// Unlike ExecuteOlap, this cancel registers no key and is reported through the
				// NotAvaliableException handler as E06 with the "Canceled..." message.
				throw new NotAvaliableException("Canceled..." + EXECUTE_KEY);
            }
            
            // READ XML
            if(!document.DeSerialize(xml, sql)) {
            	throw new Exception(document.getErrorMessage());
            }
            
            writer.OlapOutputType = document.OlapCommand.OlapOutputType;
            // Output type 1 selects an XML content type and any other value JSON; it is set after
            // DeSerialize because the type comes from the parsed command.
            if(document.OlapCommand.OlapOutputType==1) {
                response.setContentType("application/xml;charset=utf-8");
            } else {
                response.setContentType("application/json;charset=utf-8");
            }
            document.DataSource.DBType = dbType;
            
            // WAS 세션 저장
            setWasSessionValues(document, request, sessionInfo);
            
            // No data service is attached here, so SQL runs with whatever the cache service uses
            // on its own.
            cache = document.CreateCacheService();
            String result = "";
            
            if(document.OlapCommand.CommandType == 1) { // FILTER
            	if(cache.WriteCubeFilterData(document, writer)) {
            		LogManager.WriteLog("+++++++++++++++++++++++++ OLAP Filter Use Cache +++++++++++++++++++++++++");
            		// Returning inside try still runs finally, which closes the writer and
            		// disposes the document.
            		return;
            	}
            	
            	// CACHE EXECUTE
				if(!cache.ExecuteSQL(document, outPath)) throw new Exception(document.getErrorMessage());
            	
            	// 2 데몬 호출
            	LogManager.WriteLog("-------- DEMON RUN(FOR FILTER) --------");
            	isRunDemon = true; 
            	result = ProcessManager.Create(procParam);
            	
            	// 테이블 파일 목록에서 삭제
            	FileSystemHelper.RemoveFile(outPath);
            } else if(document.OlapCommand.CommandType == 2) { // EXPORT
            	if(cache.WriteCubeExportData(document, writer)) {
            		LogManager.WriteLog("+++++++++++++++++++++++++ OLAP Export Use Cache +++++++++++++++++++++++++");
            		return;
            	}

                // CACHE EXECUTE
				if(!cache.ExecuteSQL(document, outPath)) throw new Exception(document.getErrorMessage());

				enExportType exportType = document.OlapCommand.getExportType();
            	
            	if( (exportType == enExportType.XLS || exportType == enExportType.HML || exportType == enExportType.JSON ) ) {
            		// CHECK BOX-ENV
                	Exporter.getBoxStyleFile();
                	
                	// 2 데몬 호출
                	LogManager.WriteLog("-------- DEMON RUN(FOR EXPORT) --------");
                	isRunDemon = true; 
                	result = ProcessManager.Create(procParam);
                	FileSystemHelper.RemoveFile(outPath);
            	} else {
            		if(!document.Export(writer)){
                    	throw new Exception(document.getErrorMessage());
                    }
                	
                	return;
            	}
            }  else {	// OTHER (SLICE, REFRESH...)
            	if( cache.WriteCubeSliceData(document, writer) ) {
            		LogManager.WriteLog("+++++++++++++++++++++++++ OLAP Refresh Use Cache +++++++++++++++++++++++++");
            		return;
            	}

                // CACHE EXECUTE
				if(!cache.ExecuteSQL(document, outPath)) throw new Exception(document.getErrorMessage());
            	
            	// 2 데몬 접속
            	LogManager.WriteLog("-------- DEMON RUN(FOR REFRESH) --------");
            	result = ProcessManager.Create(procParam);
            	FileSystemHelper.RemoveFile(outPath);
            	// END 2
            }
            
        	// There is no cancel check after the process returns in this method; the result file
        	// is read whenever the result has the expected form.
        	if(result == null || result.length() <= 0) {
        		if(isRunDemon) throw new Exception("result empty");
        	}
            
        	// 3 DEMON RESULT -> 정상적으로 데이터 파일명 확인
        	String data[] = result.split("<@c@>");
        	if(data.length < 2) {
        		throw new DaemonException(result);
        	}
        	
        	// 4 READ FILE -> writer
        	File f = new File(data[1]);
			// Commit follows only after the whole result file has been copied to the response.
			this.writeOutFile(writer, f);
			cache.Commit();
        } catch(DaemonException ex) {
        	LogManager.WriteLog("OlapServiceServlet(DaemonException)", ex);
        	LogManager.WriteLog("ERROR REQUEST ------------------------------------\n SID=" + SID + 
					"\n EXECUTE_KEY=" + EXECUTE_KEY +
					"\n sessionInfo=" + sessionInfo +
					"\n contextPath=" + contextPath +
					"\n inputXml=" + inputXml +
					"\n dbType=" + dbType);
        	// writer is null when the failure happened before it was created, such as while
        	// splitting input or preparing paths; then the error reaches only the log.
        	if(writer!=null) writer.WriteError("E01", "Code=E01,Message=" + ex.getMessage());
        } catch(InvalidateParameterException ex) {
        	LogManager.WriteLog("OlapServiceServlet(InvalidateParameter)", ex);
        	LogManager.WriteLog("ERROR REQUEST ------------------------------------\n SID=" + SID + 
					"\n EXECUTE_KEY=" + EXECUTE_KEY +
					"\n sessionInfo=" + sessionInfo +
					"\n contextPath=" + contextPath +
					"\n inputXml=" + inputXml +
					"\n dbType=" + dbType);
        	if(writer!=null) writer.WriteError("E02", "Code=E02,Message=" + ex.getMessage());
        } catch(FileIOException ex) {
        	LogManager.WriteLog("OlapServiceServlet(FileIOException)", ex);
        	LogManager.WriteLog("ERROR REQUEST ------------------------------------\n SID=" + SID + 
					"\n EXECUTE_KEY=" + EXECUTE_KEY +
					"\n sessionInfo=" + sessionInfo +
					"\n contextPath=" + contextPath +
					"\n inputXml=" + inputXml +
					"\n dbType=" + dbType);
        	if(writer!=null) writer.WriteError("E04", "Code=E04,Message=" + ex.getMessage());
        } catch(FieldNotFoundException ex) {
        	LogManager.WriteLog("OlapServiceServlet(FieldNotFoundException)", ex);
        	LogManager.WriteLog("ERROR REQUEST ------------------------------------\n SID=" + SID + 
					"\n EXECUTE_KEY=" + EXECUTE_KEY +
					"\n sessionInfo=" + sessionInfo +
					"\n contextPath=" + contextPath +
					"\n inputXml=" + inputXml +
					"\n dbType=" + dbType);
        	if(writer!=null) writer.WriteError("E05", "Code=E05,Message=" + ex.getMessage());
        } catch(NotAvaliableException ex) {
        	LogManager.WriteLog("OlapServiceServlet(NotAvaliableException)", ex);
        	LogManager.WriteLog("ERROR REQUEST ------------------------------------\n SID=" + SID + 
					"\n EXECUTE_KEY=" + EXECUTE_KEY +
					"\n sessionInfo=" + sessionInfo +
					"\n contextPath=" + contextPath +
					"\n inputXml=" + inputXml +
					"\n dbType=" + dbType);
        	if(writer!=null) writer.WriteError("E06", "Code=E06,Message=" + ex.getMessage());
        } catch(WarningException ex) {
        	LogManager.WriteLog("OlapServiceServlet(WarningException)", ex);
        	LogManager.WriteLog("ERROR REQUEST ------------------------------------\n SID=" + SID + 
					"\n EXECUTE_KEY=" + EXECUTE_KEY +
					"\n sessionInfo=" + sessionInfo +
					"\n contextPath=" + contextPath +
					"\n inputXml=" + inputXml +
					"\n dbType=" + dbType);
        	if(writer!=null) writer.WriteError(ex.getErrCode(), ex.getMessage());
        } catch(Exception ex) {
        	LogManager.WriteLog("OlapServiceServlet(Exception)", ex);
        	LogManager.WriteLog("ERROR REQUEST ------------------------------------\n SID=" + SID + 
					"\n EXECUTE_KEY=" + EXECUTE_KEY +
					"\n sessionInfo=" + sessionInfo +
					"\n contextPath=" + contextPath +
					"\n inputXml=" + inputXml +
					"\n dbType=" + dbType);
        	if(writer!=null) writer.WriteError("E09","Code=E09,Message=" + ex.getMessage());
        } finally {
        	if(writer!=null) writer.Close();
        	if(document != null) {
        		document.Dispose();
        		document = null;
        	}
        	writer = null;
        	cache = null;
        	LogManager.Commit();
        }
    }

    /**
     * 파일 Download
     */
    private void DownloadFile(HttpServletRequest request, HttpServletResponse response, TreeMap<String, String> parameters) throws IOException {
    	String resourceno = this.getRequestParam(request, parameters, "resourceno");
        String newname = this.getRequestParam(request, parameters, "newname");

        LogManager.WriteLog("OlapService.DownloadFile Path="+resourceno);
        OutputStream output = null;
        FileInputStream in = null;
        File file = new File(resourceno);

        if(!file.exists() || !isInsideExportRoot(file)) {
        	LogManager.WriteLog("OlapService.DownloadFile (File Not found) Path="+resourceno);
            throw new IOException("Download Error File not found");
        }

        // Clears any buffered body while keeping status and headers, so only file bytes follow.
        response.resetBuffer();

        // BASIC SETTING
        response.setContentType("application/octet-stream");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "No-cache");
        response.setHeader("Content-Transfer-Encoding", "binary;");
        response.setHeader("Expires", "-1;");
        // The length is taken before streaming, so it matches the file as it is at this moment.
        response.setHeader("Content-Length", String.valueOf(file.length()));
        response.setHeader("Content-Disposition", "attachment; filename=\"" + newname + "\";");
        response.setHeader("Set-Cookie", "fileDownload=true; path=/");

        ServletOutputStream out = null;
        byte line[] = null;
        int n = -1;

        try {
            // GET OUTPUT - SEND DATA
            out = response.getOutputStream();

            // GET file to buffer
            in = new FileInputStream(file);
            // Reads in 8 MB chunks (1024 * 1024 * 8 = 8,388,608 bytes), and n holds how many bytes
            // of each chunk are valid.
            line = new byte[1024 * 1024 * 8];
            while((n = in.read(line, 0, line.length)) != -1) {
                out.write(line, 0, n);
            }

            // FLUSH
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            // A failure mid-copy closes both streams and is not rethrown, so the method still goes
            // on to the removal step below.
            if(in != null) try { in.close(); } catch(Exception ex) { }
            if(out != null) try { out.close(); } catch(Exception ex) { }
        }

        in = null;
        output = null;

        // Removal tests the raw resourceno text against EXPORT_ROOT_PATH, a plain prefix match
        // unlike the canonical check above. A removed file fails the exists check on any later
        // request for the same path.
        if(resourceno.startsWith(ServiceVariables.EXPORT_ROOT_PATH)) {
        	FileSystemHelper.RemoveFile(resourceno);
            LogManager.WriteLog("REMOVE TEMP EXPORT FILE = " + resourceno);
        }
    }
    
    /**
     * Compares canonical paths, so ".." segments are resolved before the test. Path.startsWith
     * matches whole name elements, so a root "/exp" does not contain "/export/a". An empty root
     * falls back to the current working directory.
     */
    private boolean isInsideExportRoot(File file) throws IOException {
        String root = ServiceVariables.EXPORT_ROOT_PATH;
        File base = new File(Utility.IsNullOrEmpty(root) ? "." : root).getCanonicalFile();
        return file.getCanonicalFile().toPath().startsWith(base.toPath());
    }

    /**
     * Copies a result file into the writer line by line as UTF-8 and then deletes it. Each line
     * gets "\n" appended, so "\r\n" endings become "\n" and a last line without a newline gains
     * one. A hidden, missing or unreadable file fails with DAEMON-ERR-003, and a read error is
     * logged and rethrown while the file is kept.
     */
    public void writeOutFile(JsonWriter writer, File dataFile) throws Exception {
    	if(!dataFile.isHidden() && dataFile.exists() && dataFile.canRead()) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile),"UTF-8"));
				String buffer;
				while((buffer=br.readLine())!=null) {
					writer.Write( buffer+"\n");
				}
				br.close();
				br = null;
				
				if(dataFile.isFile()) dataFile.delete();
			} catch (Exception e) {
				LogManager.WriteLog("writeOutFile", e);
				throw e;
			}
		} else {
			throw new Exception("[DAEMON-ERR-003] File Read(error) - file not found");
		}
    }

    private void setWasSessionValues(OlapDocument document, HttpServletRequest request, String sessionInfo) {
    	String infos[] = sessionInfo.split(ATTR_DELIMETER);
    	String key = "";
		String value = "";
		for(int i=0;i<infos.length;i++) {
			String sesstionAttri[] =  infos[i].split(VAL_DELIMETER);
			try {
				key = sesstionAttri[0];
				// Only the first value field is used, so any text after a second VAL_DELIMETER in
				// a pair is dropped.
				value = sesstionAttri[1];
				
				document.AddWASSessionValue(key, value);
				
				LogManager.WriteLog("SESSION VALUE : " + key + "=" + value);
			} catch(Exception ex_) {
				LogManager.WriteLog("SESSION INFO ERROR", ex_);
			}
		}
    }
    
}
