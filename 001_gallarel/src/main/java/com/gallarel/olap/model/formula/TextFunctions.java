/*
 * Provides string functions for formulas: left, right, middle, length, case, search, replace and
 * trim. Each method is synchronized and turns its argument into text by string concatenation. A
 * null text gives an empty string, 0 or -1, and any exception is logged before that same fallback
 * is returned.
 */
package com.gallarel.olap.model.formula;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;

public class TextFunctions extends OLAPFunctions {
    public TextFunctions() {
    }

    public TextFunctions(OlapFunctionContext context) {
        super(context);
    }

    public synchronized String Left(Object text, Object size) {
        try {
            if (text == null) return "";

            // Concatenating with an empty string works for any argument type, so numbers or dates
            // are measured by their printed form.
            String oriText = text + "";
            int len = Utility.ToInteger(size);

            // A requested size at or beyond the length returns the whole text. For example,
            // Left("abc", 5) gives "abc" and Left("abcdef", 3) gives "abc".
            if (oriText.length() <= len) return oriText;
            return oriText.substring(0, len);
        } catch (Exception ex) {
            LogManager.WriteLog("TextFunctions.Left()", ex);
        }

        return "";
    }

    public synchronized String Right(Object text, Object size) {
        try {
            if (text == null) return "";

            String oriText = text + "";
            int len = Utility.ToInteger(size);

            if (oriText.length() <= len) return oriText;
            // Takes the last len characters. For example, Right("abcdef", 2) takes characters 4 to
            // 6 and gives "ef".
            return oriText.substring(oriText.length() - len, oriText.length());
        } catch (Exception ex) {
            LogManager.WriteLog("TextFunctions.Right()", ex);
        }

        return "";
    }

    public synchronized int Len(Object text) {
        try {
            if (text == null) return 0;
            String oriText = text + "";
            return oriText.length();
        } catch (Exception ex) {
            LogManager.WriteLog("TextFunctions.Len()", ex);
        }
        return 0;
    }

    public synchronized String Lower(Object text) {
        try {
            if (text == null) return "";
            String oriText = text + "";
            return oriText.toLowerCase();
        } catch (Exception ex) {
            LogManager.WriteLog("TextFunctions.Lower()", ex);
        }

        return "";
    }

    public synchronized String Upper(Object text) {
        try {
            if (text == null) return "";
            String oriText = text + "";
            return oriText.toUpperCase();
        } catch (Exception ex) {
            LogManager.WriteLog("TextFunctions.Upper()", ex);
        }

        return "";
    }

    public synchronized int Find(Object text, Object findText, Object startIndex) {
        try {
            if (text == null) return -1;
            String oriText = text + "";
            // A null findText becomes the text "null" through concatenation and is searched for
            // literally.
            String findtext = findText + "";
            int index = Utility.ToInteger(startIndex);

            // Returns the zero-based position of the first match at or after index, or -1 when
            // there is no match.
            return oriText.indexOf(findtext, index);
        } catch (Exception ex) {
            LogManager.WriteLog("TextFunctions.Find()", ex);
        }

        return -1;
    }

    public synchronized int Find(Object text, Object findText) {
        // The two-argument form searches from the start of the text.
        return Find(text, findText, 0);
    }

    public synchronized String Mid(Object text, Object startIndex, Object nCount) {
        try {
            if (text == null) return "";

            String oriText = text + "";
            int index = Utility.ToInteger(startIndex);
            int cnt = Utility.ToInteger(nCount);

            // A count that runs past the end is clipped. For example, Mid("abcdef", 4, 5) gives
            // "ef" rather than failing.
            if ((index + cnt) > oriText.length()) {
                return oriText.substring(index, oriText.length());
            }

            return oriText.substring(index, index + cnt);
        } catch (Exception ex) {
            LogManager.WriteLog("TextFunctions.Mid()", ex);
        }

        return "";
    }

    public synchronized String Replace(Object text, Object oldText, Object newText) {
        try {
            if (text == null) return "";

            String oriText = text + "";
            // replaceAll treats oldText as a regular expression and newText as a replacement
            // pattern, so characters such as "." or "$" have special meaning. Every match is
            // replaced.
            return oriText.replaceAll("" + oldText, "" + newText);
        } catch (Exception ex) {
            LogManager.WriteLog("TextFunctions.Replace()", ex);
        }

        return "";
    }

    public synchronized String Trim(Object text) {
        try {
            if (text == null) return "";
            return (text + "").trim();
        } catch (Exception ex) {
            LogManager.WriteLog("TextFunctions.Trim()", ex);
        }
        return "";
    }
}
