/*
 * Runs SQL on the default connection and streams results as JSON to the writer given at
 * construction. excute_select_dataset binds parameters, loads rows into a table of the shared
 * DataSet and writes the whole DataSet; the private overload and executeSelect_resultDatSet first
 * read SQL from a query file by tag and path and expand it with generateSql. searchLanguageList
 * builds its own filter text, runs the language query and prints JSON by hand, capped at maxcnt
 * rows. SQL errors are replaced by a generic iStudioSQLException unless XMatrix.DEBUG equals 3.
 */
package com.gallarel.istudio.comm.sql;

import com.gallarel.Data.DataSet;
import com.gallarel.Data.DataTable;
import com.gallarel.common.XMatrix;
import com.gallarel.common.jco.Generator;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.exception.iStudioSQLException;
import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.sql.LoggablePreparedStatement;
import com.gallarel.portal.comm.sql.QueryHelper;
import com.gallarel.portal.comm.util.StringUtil;
import com.gallarel.portal.comm.util.gson.JsonUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Perform processing on the portal and statistical information.
 */
public class PortalQueryHelper extends QueryHelper {
	private StudioLogger loger = new StudioLogger();
	private PrintWriter writer = null;
	private DataSet dataSet = null;
	
	/**
	 * writer and dataSet are kept for every later call on this instance, so each result is printed
	 * to the same writer.
	 */
	public PortalQueryHelper(PrintWriter _writer, DataSet _dataSet) {
		 writer = _writer;
		 dataSet = _dataSet;
	}
	
    public void excute_select_dataset(String sql, DataBean data) throws iStudioSQLException, Exception {
        
        // Execution declaration
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        String debugSql = "";
        
        try {
            
            // sql null checks.
            if ( sql == null || sql.length()  <= 0) {
                // Null or empty SQL fails before any connection is opened.
                throw new iStudioException("sql is null");
            }
            
            // Connection information.
        	Generator gen = new Generator();
            conn = gen.getConnectionDefault();
            
            // PreparedStatement Setting
            pstmt = new LoggablePreparedStatement(conn, sql);
            
            // Return query information.
            loger.debug("Execute Query(Original) : " + sql);
            
            // Condition Setting
            if (data != null) {
            	this.setParameter(pstmt, data);
            }
            
            // Return query information.
            debugSql = ((LoggablePreparedStatement) pstmt).getQueryString();
            // debugSql holds the bound statement text reported by LoggablePreparedStatement; it
            // stays empty if a failure comes earlier, so the error log then shows an empty string.
            loger.debug("Execute Query(Parsing) : " + debugSql);
            
            // Perform query processing.
            rs = pstmt.executeQuery();
                        
        	// The rows become table "001" of the shared DataSet, stamped with a fixed connection
        	// code, before the whole DataSet is written.
        	DataTable dataTable = dataSet.CreateTable("001", rs);
        	dataTable.setConnectionCode("MTXRPTY");
        	dataSet.WriteStreamJson(writer);
        	
        } catch (SQLException e) {
            loger.error("PortalQueryHelper.executeQuery() : " + e.getMessage());
            loger.error("PortalQueryHelper.() : " + debugSql);
            // When XMatrix.DEBUG equals 3 the original SQLException reaches the caller; any other
            // value replaces it with a generic iStudioSQLException and the details stay only in
            // the log.
            if (XMatrix.DEBUG == 3) {                
                throw e;
            } else {
                throw new iStudioSQLException("Query error occurred.");
            }
        } catch (Exception e) {
            loger.error("PortalQueryHelper.executeQuery() : " + e.getMessage());
            loger.error("PortalQueryHelper.executeQuery() : " + debugSql);
            throw e;
        } finally {
            try {
                // Each resource is closed in its own try, so a failure closing the result set
                // still lets the statement and connection close.
                if (rs != null) {
                    rs.close();
                }
            } catch(SQLException e) {
            }
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch(SQLException e) {
            }
            try {
                // Both branches close a non-null connection; JDBC treats closing an already closed
                // connection as a no-op.
                if (conn != null && !conn.isClosed()) {
                    conn.close();                    
                } else {
                    if (conn != null) conn.close();
                }
            } catch(SQLException e) {
            }
            rs = null;
            pstmt = null;
            conn = null;
        }
    }
    
    /**
     * SQL runs query.
     * Reads the SQL for the tag from the query file, parses it and writes the result DataSet.
     * 
     * @param tag query tag
     * @param path sql full file path
     * @param data parameter
     * @throws Exception if the SQL or an exception occurs.
     */
    private void excute_select_dataset(String tag, String path, DataBean data) throws Exception {
        // Variable declarations.
    	String sql = "";
        // Errors from reading, generating or running the SQL are all logged here and rethrown
        // unchanged.
        try {
            // Import SQL file.
            sql = super.readQueryXmlFile(tag, path);
            
            // sql null checks.
            if ( sql == null || sql.length()  <= 0) {
                // Empty or null text from the query file fails here, before generateSql runs or a
                // connection opens.
                throw new iStudioException("sql is null");
            }
            
            // SQL parsing.
            sql = super.generateSql(sql, data);
            
            // Perform query processing.
            excute_select_dataset(sql, data);
            
        } catch (Exception e) {
            // sql holds the raw file text if generateSql failed and the generated text if the
            // failure came later, so the log shows the last stage reached.
            loger.error("QueryHelper.excute_select() : " + e.getMessage());
            loger.error("QueryHelper.excute_select() : " + sql);
            throw e;
        }
    }
    
    public void executeSelect_resultDatSet(String path, DataBean data) throws Exception {
		this.excute_select_dataset("select", path, data);
	}
    
    
    /**
     * Runs the query for which the language list.
     * Writes the matching entries and the language columns as JSON.
     * 
     * @param searchField search field ("0": key, "1": language name)
     * @param searchValue search value
     * @param maxcnt row limit
     * @throws SQLException if the exception occurs during the query execution time, generating a SQLException.
     * @throws Exception if the SQL or an exception occurs.
     */
    public void searchLanguageList(
    		String searchField, 
    		String searchValue, 
    		int maxcnt) 
    		throws SQLException, Exception {
    	
        StudioLogger loger = new StudioLogger();
        
        // Execution declaration
        Connection conn 		= null;
        PreparedStatement pstmt = null;
        ResultSet rs 			= null;
        
        String debugSql = "";
        
        try {

    	    // One QueryHelper instance loads the language list, expands the SQL, binds parameters
    	    // and reads column values.
    	    QueryHelper helper = new QueryHelper();    	    
    	    
        	// language code list read
            List<Map> langList = helper.executeSelect("/prod/language/selectLangCodeList", null);
            
            // The two module codes are passed to the parameter bean in a single add call and used
            // by both generateSql and setParameter.
            String[] modules = new String[] {"MA", "SD"};
            
            DataBean param = new DataBean();
            param.add(modules);
            
            // language list query read
        	String sql = new StudioQueryHelper().readQueryXmlFile("select", "/prod/language/selectLangList");
        	
            sql = helper.generateSql(sql, param);        	
        	
            // sql null checks.
            if ( sql == null || sql.length()  <= 0) {
                throw new Exception("sql is null");
            }
            
            // Perform SQL query pattern replacement.
            String replace_str = "\\$\\{CONDITION_001\\}";
            // Left empty when no filter applies, which removes the placeholder from the SQL.
            String cond_str = "";
            // Both values must be non-null; a filter is built only when both are non-empty, and a
            // searchField other than "0" or "1" leaves the condition empty.
            if (searchField.length() > 0 && searchValue.length() > 0) {
            	// Escape quotes so the value stays inside the SQL literal.
            	String escapedValue = searchValue.replace("'", "''");
            	// key
                if (searchField.equals("0")) {
                	// For searchValue "ab" this gives AND DICTIONARY_OBJECT_CODE LIKE '%ab%'; a
                	// value O'K becomes '%O''K%' after quote doubling.
                	cond_str += "AND DICTIONARY_OBJECT_CODE LIKE '%" + escapedValue + "%'";
                // language name
                } else if (searchField.equals("1")) {
                	
                	// One LIKE per language column, joined with OR: for columns COL_A and COL_B
                	// and value x this gives AND ( COL_A LIKE '%x%' OR COL_B LIKE '%x%' ), each
                	// term ending in a newline.
                	cond_str += "AND ( ";
                	
                	for (int i=0; i<langList.size(); i++) {
                		
                		if (i > 0) {
                			cond_str += " OR ";
                		}
                		
                		Map info = langList.get(i);
                		
                		// The column name comes from the LANG_NAME_COLUMN entry of each language
                		// row and is placed into the SQL as is.
                		String col = (String) info.get("LANG_NAME_COLUMN");
                		cond_str += col + " LIKE '%" + escapedValue + "%'"  + "\n";                		
                	}
                	
                	cond_str += " )";
                }
            }
            
            // quoteReplacement keeps any $ or backslash in the built condition literal instead of
            // letting replaceAll read it as a group reference.
            sql = sql.replaceAll(replace_str, Matcher.quoteReplacement(cond_str));
            
            // Connection information.
        	Generator gen = new Generator();
            conn = gen.getConnectionDefault();
            
            // PreparedStatement Setting
            pstmt = new LoggablePreparedStatement(conn, sql);
            
            // Return query information.
            loger.debug("Execute Query(Original) : " + sql);
            
            // Condition Setting
            if (helper != null) {
                helper.setParameter(pstmt, param);
            }
            
            // Return query information.
            debugSql = ((LoggablePreparedStatement) pstmt).getQueryString();
            loger.debug("Execute Query(Parsing) : " + debugSql);
            
            // Perform a query.
            rs = pstmt.executeQuery();
            
            ResultSetMetaData rsmd = rs.getMetaData();
            int colCnt = rsmd.getColumnCount();
            
            int cnt = 0;
            String colName;
            int type;
            String colVal = "";
            
            // retCode
            writer.print("{\"retCode\":\"0\",");
            
            // retLIst
            writer.print("\"retList\":[");
            
            while (rs.next()) {
				
            	// The counter is raised before the test, so at most maxcnt rows are printed: with
            	// maxcnt 2 the third row breaks out, and maxcnt 0 or below prints none.
            	if (++cnt > maxcnt) {
            		break;
            	}
            	
				if (cnt > 1)
					writer.print(",");
				
				writer.print("{");
				
				for (int i=1; i<=colCnt; i++) {
					
					colName = rsmd.getColumnName(i);
					type	= rsmd.getColumnType(i);
					
					// Every column's value is read and passed through StringUtil.replaceJsLen,
					// even for columns that are not printed.
					colVal = helper.getValue(rs, colName, type);
					colVal = StringUtil.replaceJsLen(colVal);
					
					colName = colName.toUpperCase();
					
	                // Upper-casing makes the test case-insensitive, and indexOf == 0 is a prefix
	                // match, so a column such as COMMENTS_KO is printed as well.
	                if (colName.indexOf("DICTIONARY_OBJECT_CODE") == 0
	                		|| colName.indexOf("COMMENTS") == 0) {
	                	
	                	// The comma depends on the column position i, not on whether an earlier
	                	// field was printed in this row.
	                	if (i > 1)
		            		writer.print(",");
	
	            		writer.print( "\"" + colName + "\":" + "\"" + colVal + "\"" );
	                }
			
				}
				writer.print("}");
			}
            // The finished output has the shape {"retCode":"0","retList":[...],"columns":[...]},
            // with columns holding the language list as JSON.
            writer.print("],");
            
            // colName list
            writer.print("\"columns\":" + JsonUtil.parseToString(langList));
            
            writer.print("}");
            
        } catch (SQLException e) {
            loger.error("SelectLanguageList.execute() : " + e.getMessage());
            loger.error("SelectLanguageList.execute() : " + debugSql);

            // Same DEBUG rule as excute_select_dataset: 3 rethrows the SQLException, anything else
            // sends a generic iStudioSQLException.
            if (XMatrix.DEBUG == 3) {                
                throw e;
            } else {
                throw new iStudioSQLException("Query error occurred.");
            }
        } catch (Exception e) {
            loger.error("SelectLanguageList.execute() : " + e.getMessage());
            loger.error("SelectLanguageList.execute() : " + debugSql);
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
                
            } catch(SQLException e) { }
            
            rs = null;
            pstmt = null;
            conn = null;
        }	
    }

}
