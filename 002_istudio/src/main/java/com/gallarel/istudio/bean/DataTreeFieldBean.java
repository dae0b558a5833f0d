/*
 * Plain mutable holder with no checks: each of the four column names is stored and returned
 * exactly as given, and stays null until its setter is called, so readers must handle any name
 * that was never set.
 */
package com.gallarel.istudio.bean;

/**
 * TreeFieldInfo of a dataset: the column names that build a tree.
 */
public class DataTreeFieldBean {
    // Code
    private String keyFieldName;
    // Value
    private String valueFieldName;
    // ParentCode
    private String parentFieldName;
    // Caption
    private String captionFieldName;

    /**
     * The no-argument constructor lets the bean be filled through its setters alone.
     */
    public DataTreeFieldBean() {
    }

    public String getKeyFieldName() {
        return keyFieldName;
    }

    public void setKeyFieldName(String keyFieldName) {
        this.keyFieldName = keyFieldName;
    }

    public String getValueFieldName() {
        return valueFieldName;
    }

    public void setValueFieldName(String valueFieldName) {
        this.valueFieldName = valueFieldName;
    }

    public String getParentFieldName() {
        return parentFieldName;
    }

    public void setParentFieldName(String parentFieldName) {
        this.parentFieldName = parentFieldName;
    }

    public String getCaptionFieldName() {
        return captionFieldName;
    }

    public void setCaptionFieldName(String captionFieldName) {
        this.captionFieldName = captionFieldName;
    }
}
