/*
 * Provides conversion, condition and type-test functions for formulas. Formatting and parsing are
 * passed to Utility. Each method is synchronized.
 */
package com.gallarel.olap.model.formula;

import com.gallarel.olap.data.Utility;

import java.math.BigDecimal;
import java.util.Date;

public class UtilityFunctions extends OLAPFunctions {
    public UtilityFunctions() {
    }

    public UtilityFunctions(OlapFunctionContext context) {
        super(context);
    }

    public synchronized String ToString(Object value) {
        // A null value gives an empty string instead of the text "null".
        if (value == null) return "";
        return value + "";
    }

    public synchronized String ToString(Date value, String format) {
        return Utility.getFormatDate(value, format);
    }

    public synchronized String ToString(int value, String format) {
        return Utility.ToFormatString(value, format);
    }

    public synchronized String ToString(double value, String format) {
        return Utility.ToFormatString(value, format);
    }

    public synchronized String ToString(Object value, String format) {
        return Utility.ToFormatString(value, format);
    }

    public synchronized double ToNumber(Object value) {
        // Input that cannot be converted gives 0.0. The two-argument form lets the caller choose a
        // different fallback.
        return Utility.ToDouble(value, 0.0);
    }

    public synchronized double ToNumber(Object value, double failValue) {
        return Utility.ToDouble(value, failValue);
    }

    public synchronized Date ToDate(Object value, String format) {
        return Utility.ConvertToDate(value, format);
    }

    public synchronized Object IIF(Object condition, Object valueA, Object valueB) {
        // The condition is compared as lowercase text, so Boolean true, "TRUE", "Y", 1 and -1 all
        // select valueA. Anything else, including null, which becomes "null", selects valueB.
        String isTrue = (condition + "").toLowerCase();
        if ("true".equals(isTrue) ||
                "y".equals(isTrue) ||
                "1".equals(isTrue) ||
                "-1".equals(isTrue)) {
            return valueA;
        }

        return valueB;
    }

    public synchronized boolean IsNull(Object value) {
        return (value == null);
    }

    public synchronized boolean IsBool(Object value) {
        return (value instanceof Boolean);
    }

    public synchronized boolean IsNumber(Object value) {
        if (value == null) return false;

        if (value instanceof BigDecimal) return true;
        if (value instanceof Double) return true;
        if (value instanceof Integer) return true;
        if (value instanceof Long) return true;
        if (value instanceof Float) return true;
        // Any Number subclass returns true here, so the earlier specific checks give the same
        // answer as this one.
        if (value instanceof Number) return true;

        return false;
    }

    public synchronized boolean IsString(Object value) {
        if (value == null) return false;
        return (value instanceof String);
    }

    public synchronized boolean IsDateTime(Object value) {
        if (value == null) return false;
        return (value instanceof Date);
    }
}
