/*
 * Result of building SQL for a report's meta settings. It holds the report code, the SQL text and
 * per-meta-code item infos. The item map is created only when the first item is added.
 */
package com.gallarel.istudio.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于为 Meta 设定 SQL 文的接口返回结果 Bean
 */
public class MetaMakeSQLResBean {
    private String reportCode;
    private String sql;
    private Map<String, MetaItemInfoBean> metaItemInfos;

    public MetaMakeSQLResBean() {
    }

    public String getReportCode() {
        return reportCode;
    }

    public void setReportCode(String reportCode) {
        this.reportCode = reportCode;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * Returns null until putMetaItem has been called at least once. Otherwise it returns the
     * bean's own map, not a copy.
     */
    public Map<String, MetaItemInfoBean> getMetaItemInfos() {
        return metaItemInfos;
    }

    public void putMetaItem(String metaCode, MetaItemInfoBean metaItem) {
        // Lazy creation. A second put with the same metaCode replaces the earlier item.
        if (metaItemInfos == null) {
            metaItemInfos = new HashMap<>();
        }
        // meta item 节点 Bean 保存到该类中
        metaItemInfos.put(metaCode, metaItem);
    }
}
