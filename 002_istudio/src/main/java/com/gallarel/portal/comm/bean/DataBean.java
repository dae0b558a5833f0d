/*
 * Collects SQL parameter values in call order. QueryHelper.generateSql reads it to widen IN lists,
 * and setParameter binds it, keeping Integer and Long as numbers.
 */
package com.gallarel.portal.comm.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered values of the "?" of one SQL statement. A String[] stands for one "IN (?)" and is
 * expanded by QueryHelper.generateSql; a StringBuffer is bound as a character stream (CLOB); a
 * null is bound as SQL NULL.
 */
public class DataBean {

    private final List<Object> values = new ArrayList<Object>();

    public void add(String value) {
        values.add(value);
    }


    /**
     * The int is boxed so that QueryHelper.setValue binds it with setInt rather than as text.
     */
    public void add(int value) {
        values.add(Integer.valueOf(value));
    }


    public void add(long value) {
        values.add(Long.valueOf(value));
    }


    public void add(String[] value) {
        values.add(value);
    }


    public void add(StringBuffer value) {
        values.add(value);
    }


    public int size() {
        return values.size();
    }


    public Object get(int index) {
        return values.get(index);
    }
}
