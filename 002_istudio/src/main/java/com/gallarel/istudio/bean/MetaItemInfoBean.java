/*
 * Mutable pair of a column name and an item name, both null until set.
 */
package com.gallarel.istudio.bean;

/**
 * MetaItemInfo of a meta server reply: column name and item name.
 */
public class MetaItemInfoBean {
    private String columnName;
    private String name;

    public MetaItemInfoBean() {
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
