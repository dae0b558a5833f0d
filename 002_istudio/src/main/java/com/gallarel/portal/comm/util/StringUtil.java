/*
 * String helpers for request values and stored text: blank checks, defaults, byte-limited
 * splitting, JSON escaping and filtering of code values.
 */
package com.gallarel.portal.comm.util;

import com.gallarel.istudio.job.extention.JsonWriter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class StringUtil {

    /** True for null, "" or blank. */
    public static boolean isNull(String s) {
        return s == null || s.trim().length() == 0;
    }


    /** def when s is null, else s. */
    public static String initStr(String s, String def) {
        return s == null ? def : s;
    }


    /**
     * Splits s into pieces of at most maxBytes bytes in the charset without cutting a character,
     * e.g. 9000 bytes with 4000 give 4000, 4000 and 1000. Null gives no piece.
     */
    public static String[] parseStringByBytes(String s, int maxBytes, String charset) throws UnsupportedEncodingException {
        if (s == null) {
            return new String[0];
        }

        List<String> pieces = new ArrayList<String>();
        int start = 0;
        int bytes = 0;
        int i = 0;
        while (i < s.length()) {
            // Steps by code point, so a surrogate pair is measured and kept together.
            int next = s.offsetByCodePoints(i, 1);
            int size = s.substring(i, next).getBytes(charset).length;
            // The i > start test lets one character wider than maxBytes form a piece on its own
            // instead of an empty piece; UTF-8 "abcé" with 4 gives "abc" (3 bytes), then "é" (2
            // bytes).
            if (bytes + size > maxBytes && i > start) {
                pieces.add(s.substring(start, i));
                start = i;
                bytes = 0;
            }
            bytes += size;
            i = next;
        }
        // An empty string gives no piece, the same as null.
        if (start < s.length()) {
            pieces.add(s.substring(start));
        }
        return pieces.toArray(new String[pieces.size()]);
    }


    /** Escapes s for a double-quoted JSON / JavaScript string, as the studio's JsonWriter does; null gives "". */
    public static String replaceJsLen(String s) {
        return s == null ? "" : JsonWriter.escape(s);
    }


    /**
     * Keeps only letters A-Z a-z, digits, '_', '.' and '-' of a request value used as a code, so
     * markup, quotes, spaces and path separators go; null stays null.
     */
    public static String strFilter(String s) {
        // For example, "A-01 <b>" gives "A-01b".
        return s == null ? null : s.replaceAll("[^A-Za-z0-9_.\\-]", "");
    }
}
