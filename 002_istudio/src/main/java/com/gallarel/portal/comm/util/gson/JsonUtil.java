/*
 * Turns query rows and ResultBean replies into JSON text using one shared Gson instance.
 */
package com.gallarel.portal.comm.util.gson;

import com.gallarel.portal.comm.bean.ResultBean;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * JSON text of query rows and service replies (gson; null values are left out).
 */
@SuppressWarnings("rawtypes")
public class JsonUtil {

    /**
     * Gson is thread-safe, so one instance serves every call.
     */
    private static final Gson GSON = new Gson();

    /** A JSON array with one object per row. */
    public static String parseToString(List<Map> rows) {
        // The keys of each map become the property names of its object.
        return GSON.toJson(rows);
    }


    /** One JSON object with every entry of the bean. */
    public static String parseToStringByResultBean(ResultBean bean) {
        return GSON.toJson(bean);
    }
}
