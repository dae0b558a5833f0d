/*
 * Runs an OLAP data request and supports cancelling it. Execute registers the cancel key with
 * StudioJobManager and stores the request, response and session. It optionally turns meta XML into
 * SQL through the meta cube connector, rewrites the input XML and hands it to a JobExecutor, then
 * unregisters the key in finally. Cancel builds a second executor with the same key and reuses the
 * stored request, response and session, so it has a key and session to work with only after
 * Execute has started.
 */
package com.gallarel.istudio.service;

import com.gallarel.olap.data.DataException;
import com.gallarel.Data.ICancelSupport;
import com.gallarel.Data.IOLAPExcuter;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.bean.MetaMakeSQLResBean;
import com.gallarel.istudio.comm.MetaResXmlParser;
import com.gallarel.istudio.comm.MetaXmlParser;
import com.gallarel.istudio.comm.OlapParser;
import com.gallarel.istudio.comm.StudioJobManager;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.job.meta.MetaCubeConnector;
import com.gallarel.istudio.job.olap.DaemonManager;
import com.gallarel.istudio.job.olap.JobExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class OLAPDataExecutorService implements IOLAPExcuter, ICancelSupport {
	
	private StudioLogger loger         = new StudioLogger(); 
	/**
	 * Set by Execute and returned by getExecuteKey; null until Execute runs.
	 */
	private String  cancelKey   = null;
	/**
	 * Reported by getCreateDate; set at the start of Execute.
	 */
	private Date    mCreateDate = null;
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	private HttpSession         session  = null;
	
	public String Execute(String inputXml, String metaXml, String cancelKey, HttpServletRequest request, HttpServletResponse response)throws DataException {
		try{
			this.mCreateDate = new Date();
			// Binding comes first and the finally block always unbinds, so the key is registered
			// only for the duration of the run, even when it fails.
			StudioJobManager.bound(cancelKey);
			this.cancelKey = cancelKey;
			this.request      = request;
			this.response     = response;
			this.session      = request.getSession();
			loger.debug(cancelKey, "OLAPDataExecutorService.Execute() - start");

			JobExecutor job = new JobExecutor(DaemonManager.getOlapServerInfo(), "#");
			job.setKey(cancelKey);
			OlapParser olapXmlParser = new OlapParser(inputXml);
			// Only the first data set supplies the parameters and the database type.
			DataSetBean datasource = olapXmlParser.getFirstDataSet();
			
			// With meta XML, the session variables and data set parameters are added to it, the
			// connector's reply is parsed into SQL, and that SQL goes into the redefined OLAP XML;
			// without it, the XML is redefined from the session alone.
			if(metaXml != null && metaXml.length() > 0){
				loger.debug(cancelKey, "OLAPDataExecutorService.Execute() - META XML Request");
				MetaXmlParser metaXmlParser = new MetaXmlParser(metaXml);
				metaXml = metaXmlParser.addVariableItemNode(session, datasource.getParams());
				
				MetaCubeConnector connector = new MetaCubeConnector();
				String metaResXml = connector.connect(null, cancelKey, metaXml, true);
				loger.debug(cancelKey, "OLAPDataExecutorService.Execute() - metaResXml : "+metaResXml);
				MetaResXmlParser metaResXmlParser = new MetaResXmlParser();
				MetaMakeSQLResBean metabean = metaResXmlParser.parsing(metaResXml, datasource);
				String metaSQL = metabean.getSql();
				loger.debug(cancelKey, "OLAPDataExecutorService.Execute() - META sql : "+metabean.getSql());
				inputXml = olapXmlParser.getRedefinitionXml(session, metaSQL, null);
			}else{
				inputXml = olapXmlParser.getRedefinitionXml(session, null, null);				
			}
			loger.debug(cancelKey, "OLAPDataExecutorService.Execute() - olapXml : "+inputXml);
			String result = "";
			int dbType = datasource.getDbType();
			// The executor's own setting picks the servlet path, which also receives the request
			// and response, or the play path.
			if (job.isServletType()) {
				result = job.exportServlet(request, response, null, session, inputXml, dbType);
			} else {
				result = job.exportPlay(null, session, inputXml, dbType);
			}
			loger.debug(cancelKey, "OLAPDataExecutorService.Execute() - result : "+result);
			loger.debug(cancelKey, "OLAPDataExecutorService.Execute() - end");
			return result;
		} catch(Exception e){
			loger.error(this.getClass(),e);
			// Every failure, parsing and connection errors included, reaches the caller as a
			// DataException carrying the original exception's text.
			throw new DataException(e.toString());
		} finally {
			StudioJobManager.unbound(cancelKey);
		}
	}
	
	public String getBoxStyleXML(HttpServletRequest request, HttpServletResponse response) throws DataException {
		try{
			String xmlstr = "";
			String path = XMatrix.PATH_REPORTPATH+File.separatorChar+"STUDIO_BOXSTYLE.xml";
			File file = new File(path);
			// A missing file yields an empty string; lines are joined without separators.
			if (file.exists()) {
				BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream(file), XMatrix.DBMS_CHARSET ) );
				String s = null;
				while((s=br.readLine()) != null){
					xmlstr=xmlstr+s;
				}
				br.close();
			}
			
			return xmlstr;
		} catch(Exception e){
			loger.error(this.getClass(),e);
			throw new DataException(e.toString());
		}
	}
	
	public void Cancel(){
		loger.debug("OLAPDataExecutorService.Cancel() - cancel key : "+this.cancelKey);
		try {
			
			JobExecutor job = new JobExecutor(DaemonManager.getOlapServerInfo(), "#");
			job.setKey(cancelKey);
			
			if (job.isServletType()) {
				// Cancellation takes the same servlet or play branch as Execute; failures are only
				// logged, so the caller cannot tell whether it took effect.
				job.cancelServlet(request, response, null, session, "");
			} else {
				job.cancelPlay(null, session, "");
			}
			
		} catch (Exception e) {
			loger.error(this.getClass(),e);
		}
		
	}
	
	public String getExecuteKey() {
		return this.cancelKey;
	}
	
	public Date getCreateDate() {
		return this.mCreateDate;
	}
	
	public boolean IsExpired() {
		// Always false, so this executor never reports itself as expired.
		return false;
	}

}
