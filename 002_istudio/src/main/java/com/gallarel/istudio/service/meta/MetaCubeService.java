/*
 * Serves meta-cube requests chosen by the action parameter. exec streams MetaCubeConnector output
 * to the response writer, and getLangList returns dictionary labels as KEY/VAL rows. executeQuery
 * and executeQuery_totcnt turn the meta XML into SQL through MetaCubeConnector and
 * MetaResXmlParser, then run the rows or the total count with DataSetMetaQueryHelper. Error
 * replies follow the branch: JSON through ResponseUtil when no writer was taken, XML on the writer
 * for exec, and JSON text on the writer otherwise.
 */
package com.gallarel.istudio.service.meta;

import com.gallarel.Data.DataSet;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.bean.MetaMakeSQLResBean;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.MetaResXmlParser;
import com.gallarel.istudio.comm.MetaXmlParser;
import com.gallarel.istudio.comm.ReportXmlParser;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioJobManager;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.ServerConnectException;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.sql.DataSetMetaQueryHelper;
import com.gallarel.istudio.comm.sql.StudioQueryHelper;
import com.gallarel.istudio.comm.util.StudioUtil;
import com.gallarel.istudio.job.meta.MetaCubeConnector;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.bean.ReplaceBean;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.portal.comm.util.StringUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The Class MetaCubeService.
 * - 메타 쿼리 실행
 * - 메타 다국어 리스트 가져오기
 * - 메타 큐브 쿼리 전체 건수 확인
 */
public class MetaCubeService implements ServiceObject{

	
	/**
	 * Execute.
	 *
	 * @param req the req
	 * @param res the res
	 */
	public void execute(HttpServletRequest req, HttpServletResponse res){
		StudioLogger loger = new StudioLogger();
		ResultBean retMap = null;
		// Content type and charset are set before any writer is obtained, since getWriter fixes
		// the encoding used for all later output.
		res.setContentType("text/html");          
		res.setCharacterEncoding(XMatrix.WEB_REQUESTCHARSET);

		PrintWriter writer = null;
		String action = "";
		String ukey = "";
		String xml = "";
		try{
			action = req.getParameter("action");   
			ukey   = req.getParameter("ukey");  
			xml    = req.getParameter("xml"); 
			
			if(StringUtil.isNull(action))
				throw new iStudioException(ErrorCode.ERR_0110, this.getClass(),"action is invalid. Please check parameter");
			
			
		    HttpSession session = req.getSession();
		    if("exec".equals(action)){
		    	// The writer is taken before ukey and xml are checked, so even those validation
		    	// errors are reported as XML on this writer.
		    	writer = res.getWriter();
		    	if(StringUtil.isNull(ukey))
					throw new iStudioException(ErrorCode.ERR_0126, this.getClass(),"ukey is invalid. Please check parameter");
		    	
		    	if(StringUtil.isNull(xml))
					throw new iStudioException(ErrorCode.ERR_0127, this.getClass(),"xml is invalid. Please check parameter");
		    	
	            MetaCubeConnector conn = new MetaCubeConnector();
	            // Here the writer is passed with false and the return value is discarded, whereas
	            // the query branch passes null with true and uses the returned XML.
	            conn.connect(writer, ukey, xml,false);
	         
		    }else if("getLangList".equals(action)){
		    	retMap = new ResultBean();
		    	String langCodes = req.getParameter("langCodes");
		    	
		    	if(StringUtil.isNull(langCodes))
					throw new iStudioException(ErrorCode.ERR_0128, this.getClass(),"langCodes is invalid. Please check parameter");
		    	
		    	// Codes arrive as one string joined by the <@lc@> delimiter, e.g. "A<@lc@>B"
		    	// becomes the two codes A and B.
		    	List<Map> infos        = searchLanguageInfos(session, langCodes.split("<@lc@>"));
		    	
		    	 // Each row holding DICTIONARY_OBJECT_CODE is rewritten in place to just KEY and
		    	 // VAL, e.g. {DICTIONARY_OBJECT_CODE=A, LANG_COLUMN=Name} becomes {KEY=A,
		    	 // VAL=Name}. The new map is filled before clear() because its values are read
		    	 // from the row. Rows without that key are returned unchanged.
		    	 for(Map info : infos){
		    		 if(info.containsKey("DICTIONARY_OBJECT_CODE")){
		    			 Map<String, String> bean = new HashMap<String, String>();
		    			 bean.put("KEY", info.get("DICTIONARY_OBJECT_CODE").toString());
		    			 bean.put("VAL", info.get("LANG_COLUMN").toString());
		    			 info.clear();
		    			 info.putAll(bean);
		    		 }
				 }
		    	 
			     retMap.putRetList(infos);
			     // This branch never takes the writer, so the reply and any error go out through
			     // printJsonByMap.
			     ResponseUtil.printJsonByMap(res, retMap);		    	
			}else{
		        writer = res.getWriter();
	    	    if(StringUtil.isNull(ukey))
				    throw new iStudioException(ErrorCode.ERR_0126, this.getClass(),"ukey is invalid. Please check parameter");
		    	
		    	if(StringUtil.isNull(xml))
					throw new iStudioException(ErrorCode.ERR_0127, this.getClass(),"xml is invalid. Please check parameter");
		    	
		    	boolean isTotQuery = false;
		    	if("executeQuery_totcnt".equals(action)){
		    		isTotQuery = true;
		    	}
		        
		    	if(!"executeQuery".equals(action)){
	    	    	if(!isTotQuery){
	    	    		throw new iStudioException(ErrorCode.ERR_0110, this.getClass(),"action code is invalid. Please check parameter");
	    	    	}
		    	}
		    	
		    
		    	String pageXml         = req.getParameter("pageXml"); 
		    	
		    	Map<String, Object> datasetInfos = null;
		    	DataSetBean datasetbean = null;
		    	
		    	// getSingleDataNode supplies the dataSet bean and reportCode used below, and the
		    	// data set's connection code is required before any SQL is built.
		    	if(pageXml!=null&& pageXml.length()>0){
		    		datasetInfos = new ReportXmlParser(pageXml).getSingleDataNode();
		    	}
		    	
		    	  if(datasetInfos.get("dataSet")==null)
						throw new iStudioException(ErrorCode.ERR_0144, this.getClass(),"dataSet Node is null");
				    
						datasetbean = (DataSetBean)datasetInfos.get("dataSet");
					
				    	
				    	String reportCode      = (String)datasetInfos.get("reportCode");
				    	String connCode        = datasetbean.getConnectionCode();

						if(StringUtil.isNull(connCode))
							throw new iStudioException(ErrorCode.ERR_0124, this.getClass(),"connectionCode is invalid. Please check parameter (pageXml)");
						
					 // Only the row query has session variables and data-set parameters added to
					 // the meta XML; the count query sends the XML as received.
					 if(!isTotQuery){
						 xml = new MetaXmlParser(xml).addVariableItemNode(session,datasetbean.getParams());
					 }
				    	
					// With no writer and the true flag, the connector returns its reply as XML
					// text, which MetaResXmlParser turns into the SQL stored on the data-set bean.
					String metaResXml   = new MetaCubeConnector().connect(null, ukey, xml,true);
					loger.debug(ukey, "MetaCubeService.exec0ute(executeQuery) - metaResXml : " + metaResXml);
					loger.debug(ukey, "MetaCubeService.execute(executeQuery) - pageXml : " + pageXml);

					MetaMakeSQLResBean metabean  = new MetaResXmlParser().parsing(metaResXml, datasetbean);	
							
					datasetbean.setSql(metabean.getSql());
	
					loger.debug(ukey, "MetaCubeService.execute(executeQuery) - (reportCode:"+reportCode+")(connCode:"+connCode+") sql:"+datasetbean.getSql());
	
					try{
						// bound and unbound bracket the query under ukey, and the finally makes
						// sure unbound runs even when the helper throws.
						StudioJobManager.bound(ukey);	
						loger.debug(ukey, "MetaCubeService.execute(executeQuery) - DataSetMetaQueryHelper() start ===");
	
						DataSet dataSet = new DataSet(req, res);
						
						if(isTotQuery){
							new DataSetMetaQueryHelper(dataSet, session,metabean).executeTotalQuery(writer, ukey, reportCode, datasetbean);
						}else{
							new DataSetMetaQueryHelper(dataSet, session,metabean).executeQuery(writer, ukey, reportCode, datasetbean);
						}
						
						loger.debug(ukey, "MetaCubeService.execute(executeQuery) - DataSetMetaQueryHelper() end ===");
					}finally{
						StudioJobManager.unbound(ukey);	
					}
		    }    
	    	
		}catch(iStudioException e){
			loger.error("MetaCubeService.execute() (action:"+action+")- "+e.toString());
			try{
				if(retMap == null)
					retMap = new ResultBean();
				
				// With an error code present, the exception's retCode is set to ErrorCode.EXECUTE
				// and copied into the bean; otherwise the bean gets StudioEnum.FAIL. The message
				// prefers the cause's text over the exception's own.
				if(e.getErrCode()!=null){
					e.setRetCode(ErrorCode.EXECUTE);
					retMap.put("retCode", e.getRetCode());
				}else{
					retMap.putRetCode(StudioEnum.FAIL);
				}
				
				if(e.getCause()!=null){
					retMap.putRetMsg(e.getCause().toString());
				}else{
					retMap.putRetMsg(e.toString());
				}

				// A null writer means getLangList or a missing action, so the bean goes out as
				// JSON.
				if(writer==null){
			       ResponseUtil.printJsonByMap(res, retMap);
				}else{
				   if("exec".equals(action)){
					   StudioUtil.printStringFormatXml(writer, retMap.getRetCode(), retMap.getRetMsg());
				   }else{
					   StudioUtil.printStringFormatJson(writer, retMap);		
				   }
				} 
			}catch (Exception e1){
				loger.error("MetaCubeService.execute()[setp-ex01] - " + e1.toString());
			}
		}catch (ServerConnectException e){
			loger.error("MetaCubeService.execute() (action:"+action+")- "+e.toString());
			
			try{
				// ServerConnectException replies carry the exception's own code on the writer,
				// while the JSON path sets only the message.
				if(writer==null){
					if(retMap == null)
						retMap = new ResultBean();
				    
					retMap.putRetMsg(e.getMessage());					
					ResponseUtil.printJsonByMap(res, retMap);
				}else{
					 if("exec".equals(action)){
						 ResponseUtil.printStringFormatXml(writer, e.getCode(), e.getMessage());	
					 }else{
						 ResponseUtil.printStringFormatJson(writer, e.getCode(), e.getMessage());
					 }
				}
			}catch (Exception e1){
				loger.error("MetaCubeService.execute()[setp-ex03] - " + e1.toString());
			}
		}catch (Exception e){
			loger.error("MetaCubeService.execute() (action:"+action+")- "+e.toString());
			try{
				if(writer==null){
					if(retMap == null)
						retMap = new ResultBean();
				    
					retMap.putRetMsg(e.getMessage());					
					ResponseUtil.printJsonByMap(res, retMap);
				}else{
					if("exec".equals(action)){
						 // Other failures are written with code -99 on the writer, or as the
						 // bean's message when no writer was taken.
						 ResponseUtil.printStringFormatXml(writer, -99L, e.getMessage());	
					 }else{
						 ResponseUtil.printStringFormatJson(writer, -99L, e.getMessage());	
					 }
				}
			}catch (Exception e1){
				loger.error("MetaCubeService.execute()[setp-ex01] - " + e1.toString());
			}
		}finally{
			try{
				if(writer != null){
					writer.flush();
					writer.close();
				}
			}catch (Exception e){
				loger.error("MetaCubeService.execute()[setp-ex02] - "+e.toString()); 
			}
		}	
	}
	
	
	
	
	
	/**
	 * Search language infos.
	 *
	 * @param session the session
	 * @param langCodes the lang codes
	 * @return the list
	 * @throws Exception the exception
	 */
	@SuppressWarnings("rawtypes")
	private List<Map> searchLanguageInfos(HttpSession session,String[] langCodes) throws Exception{
		// LANG_IDX is read from the session as a String. An empty value puts OBJECT_NAME in place
		// of the ${LANG_COLUMN} placeholder, otherwise COMMENTS plus the index, e.g. "2" gives
		// COMMENTS2.
		String langidx = (String)session.getAttribute("LANG_IDX");		

		ReplaceBean rep = new ReplaceBean();
		rep.setFromStr("\\$\\{LANG_COLUMN\\}");
		if(langidx.length()>0){
			rep.setToStr("COMMENTS"+langidx);
		}else{
			rep.setToStr("OBJECT_NAME");
		}

		DataBean param = new DataBean();		
		param.add(langCodes);

		StudioQueryHelper queryHelper = new StudioQueryHelper();
		List<Map> rtn = null;

		try{
			queryHelper.connect();
			rtn = queryHelper.executeSelect("/prod/language/selectLanguageList_byMetaView", param, rep);				        

		}catch(Exception e){
			throw e;

		}finally{
			 // disConnect sits in finally so the connection is released whether the select
			 // succeeds or throws; the catch only rethrows.
			 queryHelper.disConnect();
		}		

		return rtn;
	}
	
}
