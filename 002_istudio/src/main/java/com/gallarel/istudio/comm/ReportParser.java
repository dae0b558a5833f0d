package com.gallarel.istudio.comm;

import com.gallarel.istudio.bean.ModulesBean;
import com.gallarel.istudio.bean.MtxSqlBean;
import com.gallarel.istudio.bean.ReportInfoBean;
import com.gallarel.istudio.bean.ReportXmlBean;
import com.gallarel.istudio.comm.exception.iStudioException;

import java.util.List;
import java.util.Map;

/**
 * ReportParser.java
 */
public interface ReportParser {

	/**
	 * Parsing XML
	 * @param isNewReport
	 * @return
	 * @throws iStudioException
	 */
	public ReportXmlBean parsing(boolean isNewReport, boolean isSaveSql) throws iStudioException;

	/**
	 * ReportConfig 로 부터 받은 ServerScript 의 CDATA 값을 세팅.
	 * @throws iStudioException
	 */
	public boolean saveServerScriptText(String serverScriptText) throws iStudioException;

	/**
	 * DataSets 에 SQL 추가. 없다면 생성후 추가.
	 * @param sqlMap
	 * @throws iStudioException
	 */
	public void appendSql(Map sqlMap) throws iStudioException;

	/**
	 * 재조립한 Xml 값을 return 한다.
	 * @return
	 */
	public String getReCombineInputText();

	/**
	 * DataSets 에 SQL 이 있는경우 모두 제거.
	 * @throws iStudioException
	 */
	public void removeSql() throws iStudioException;

	/**
	 * List List<Map[tag, text, attribute, value]> 에 정의한 노드를 재조립한 text 에 추가한다.
	 *   - ex) [ 
	 *            {tag="\Section\Item", text="item caption", attribute="lang", value="US"}, 
	 *  		  {tag="\Section\Item", text="item caption2", attribute="lang", value="KR"}, 
	 *          ];
	 * 		    위의 같은 정보의 List 가 넘어왔을 경우 아래와 같이 생성한다.
	 *   - <Section>
	 *        <Item lang="US">item caption</Item>
	 *        <Item lang="KR">item caption2</Item>
	 *      </Section>
	 *   - text 노드안에 CDATA 로 묶어서 처리해야 될 경우 "\Section\Item:CDATA" 처럼 정의한다.
	 * @param langList
	 */
	public void appendNodeLangList(List<Map> langList, String attribute);

	/**
	 * 리포트명을 추가하다.
	 * @param reportName
	 * @throws iStudioException
	 */
	public void appendReportName(String reportName) throws iStudioException;

	/**
	 * DataSet Node 를 Parsing 하여 내부의 sql node 를 가져와서 key = index, value = sql 로 매핑.
	 * @param type
	 * @return
	 * @throws iStudioException
	 */
	public Map<Integer, String> getDataMapByDsType(String type) throws iStudioException;

	/**
	 * Map 에 세팅된 index 값을 기준으로 "sql", "connectionCode" 정보를 입력받은 
	 * dataMap, sqlMap 기준으로 치환하여 region text 를 재조림한다. 
	 * @param dataMap
	 * @param sqlMap
	 * @throws iStudioException
	 */
	public void changeSql(Map<Integer, String> dataMap, Map<String, MtxSqlBean> sqlMap) throws iStudioException;

	/**
	 * 리포트정보 빈을 새로 생성하여 리턴한다.
	 * @return
	 * @throws iStudioException
	 */
	public ReportInfoBean getReportInfo() throws iStudioException;

	/**
	 * report xml 을 parsing 하여 데이터셋에 있는 sql만을 return 해준다.
	 * @param orgXml
	 * @return
	 * @throws iStudioException
	 */
	public String getSqlByReportXml(String orgXml) throws iStudioException;

	/**
	 *  Map 에 세팅된 index 값을 기준으로 변경된 connectionCode 값으로 region text 를 재조립한다.
	 * @param dataMap
	 * @param sqlMap
	 * @throws iStudioException
	 */
	public void changeConnectionCode(Map<Integer, String> dataMap, Map<String, MtxSqlBean> sqlMap) throws iStudioException;
	
	/**
	 * 무결성 검사를 위한 사전 작업
	 * @return
	 * @throws iStudioException
	 */
	public ModulesBean getModules() throws iStudioException;
	
	/**
	 * 무결성 검사를 위한 모듈 추가
	 * @param serverScriptText
	 * @throws iStudioException
	 */
	public void appendNodeModuleScript(String serverScriptText) throws iStudioException;
}
