/*
 * Mutable holder for one SQL row's id, name, DBMS code and SQL text, all null until set and none
 * checked.
 */
package com.gallarel.istudio.bean;

/**
 * One MTX_SQL row.
 */
public class MtxSqlBean {
    private String sqlId;
    private String sqlName;
    private String dbmsCode;
    private String sqlText;

    public MtxSqlBean() {
    }

    public void setSqlId(String sqlId) {
        this.sqlId = sqlId;
    }

    public String getSqlName() {
        return sqlName;
    }

    public void setSqlName(String sqlName) {
        this.sqlName = sqlName;
    }

    public String getDbmsCode() {
        return dbmsCode;
    }

    public void setDbmsCode(String dbmsCode) {
        this.dbmsCode = dbmsCode;
    }

    public String getSqlText() {
        return sqlText;
    }

    public void setSqlText(String sqlText) {
        this.sqlText = sqlText;
    }
}
