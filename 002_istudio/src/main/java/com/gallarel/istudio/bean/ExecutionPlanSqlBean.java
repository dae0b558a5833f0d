/*
 * Mutable holder for one plan SQL's id, type, text and connection code. Every field stays null
 * until set, and nothing is validated.
 */
package com.gallarel.istudio.bean;

/**
 * One SQL of an execution plan, saved as an MTX_SQL row.
 */
public class ExecutionPlanSqlBean {
    private String id;
    private String type;
    private String sql;
    private String connectionCode;

    public ExecutionPlanSqlBean() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getConnectionCode() {
        return connectionCode;
    }

    public void setConnectionCode(String connectionCode) {
        this.connectionCode = connectionCode;
    }
}
