/*
 * Gathers everything about one report request: the raw input XML, user code, report info, data
 * sources, meta data sources, SQL execution type, execution plans and optional modules. The
 * constructor creates empty report info, data source, meta data source and execution plan objects,
 * so callers can fill them through the getters. sqlExecuteType and modules stay null until set.
 */
package com.gallarel.istudio.bean;

/**
 * Report XML对应的Bean类
 */
public class ReportXmlBean {
    /**
     * inputXml and userCode start as empty strings, not null.
     */
    private String inputXml = "";
    private String userCode = "";
    /**
     * The constructor replaces these null initialisers for reportInfo, dataSources,
     * metaDataSources and executionPlans.
     */
    private ReportInfoBean reportInfo = null;
    private DataSourcesBean dataSources = null;
    private MetaDataSourcesBean metaDataSources = null;
    /**
     * Unlike the string fields above, this starts as null, so comparisons against it must allow
     * null.
     */
    private String sqlExecuteType = null;
    private ExecutionPlanBean executionPlans = null;
    // 扩展属性 ModulesBean
    private ModulesBean modules = null;

    public ReportXmlBean() {
        reportInfo = new ReportInfoBean();
        dataSources = new DataSourcesBean();
        metaDataSources = new MetaDataSourcesBean();
        executionPlans = new ExecutionPlanBean();
    }

    public String getInputXml() {
        return inputXml;
    }

    public void setInputXml(String p_inputXml) {
        inputXml = p_inputXml;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String p_userCode) {
        userCode = p_userCode;
    }

    public ReportInfoBean getReportInfo() {
        return reportInfo;
    }

    /**
     * Each setter replaces the whole sub-object, so passing null removes the one the constructor
     * created.
     */
    public void setReportInfo(ReportInfoBean p_reportInfo) {
        reportInfo = p_reportInfo;
    }

    public DataSourcesBean getDataSources() {
        return dataSources;
    }

    public void setDataSources(DataSourcesBean p_dataSources) {
        dataSources = p_dataSources;
    }

    public String getSqlExecuteType() {
        return sqlExecuteType;
    }

    public void setSqlExecuteType(String p_sqlExecuteType) {
        sqlExecuteType = p_sqlExecuteType;
    }

    public MetaDataSourcesBean getMetaDataSources() {
        return metaDataSources;
    }

    public void setMetaDataSources(MetaDataSourcesBean p_metaDataSources) {
        metaDataSources = p_metaDataSources;
    }

    public ExecutionPlanBean getExecutionPlans() {
        return executionPlans;
    }

    public void setExecutionPlans(ExecutionPlanBean p_executionPlans) {
        executionPlans = p_executionPlans;
    }

    public ModulesBean getModules() {
        return modules;
    }

    public void setModules(ModulesBean p_modules) {
        modules = p_modules;
    }
}
