/*
 * Pairs a query id with its parameter rows so one job can run the same statement several times.
 */
package com.gallarel.portal.comm.sql;

import com.gallarel.portal.comm.bean.DataBean;

import java.util.ArrayList;
import java.util.List;

/**
 * One unit of a batch: the SQL-map id to run and the parameter rows to run it with (one statement
 * per row). The tag ("select", "insert", "update", "delete") is informative only.
 */
public class JobMap {

    private final String tag;
    private final String path;
    private final List<DataBean> data;

    public JobMap(String tag, String path, DataBean data) {
        this.tag = tag;
        this.path = path;
        // The single-bean constructor wraps the bean in a new list of one element.
        this.data = new ArrayList<DataBean>();
        this.data.add(data);
    }


    public JobMap(String tag, String path, List<DataBean> data) {
        this.tag = tag;
        this.path = path;
        // The caller's list is kept as given, not copied, so later changes to it show up in
        // getData.
        this.data = data;
    }


    public String getTag() {
        return tag;
    }


    public String getPath() {
        return path;
    }


    public List<DataBean> getData() {
        return data;
    }
}
