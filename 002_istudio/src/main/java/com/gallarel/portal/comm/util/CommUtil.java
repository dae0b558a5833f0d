/*
 * Static helpers for portal services: decoding XML character references, blank checks, unique
 * keys, decryption and time stamps; no method keeps state between calls apart from the compiled
 * reference pattern.
 */
package com.gallarel.portal.comm.util;

import com.gallarel.common.Crypt;
import com.gallarel.olap.data.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommUtil {

    private static final Pattern CHAR_REF = Pattern.compile("&(amp|lt|gt|quot|apos|#[0-9]+|#[xX][0-9a-fA-F]+);");

    /**
     * Decodes the XML character references of a text cut out of report XML or JSON: &amp;amp;
     * &amp;lt; &amp;gt; &amp;quot; &amp;apos; and numeric ones.
     */
    public static String ConvertSpecialString(String s) {
        // Without '&' there can be no reference, so the text is returned untouched and no matcher
        // is made.
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }

        Matcher m = CHAR_REF.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String ref = m.group(1);
            String c;
            if (ref.equals("amp")) {
                c = "&";
            } else if (ref.equals("lt")) {
                c = "<";
            } else if (ref.equals("gt")) {
                c = ">";
            } else if (ref.equals("quot")) {
                c = "\"";
            } else if (ref.equals("apos")) {
                c = "'";
            } else {
                // For "#x41" the digits start at index 2 and are read in radix 16, giving 65, that
                // is "A"; "#65" gives the same in radix 10.
                boolean hex = ref.charAt(1) == 'x' || ref.charAt(1) == 'X';
                int code;
                try {
                    code = Integer.parseInt(ref.substring(hex ? 2 : 1), hex ? 16 : 10);
                } catch (NumberFormatException e) {
                    // Too many digits overflow int and land here; -1 is no valid code point, so
                    // the whole reference is kept as written.
                    code = -1;
                }
                c = Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : m.group();
            }
            // quoteReplacement stops a decoded "$" or "\" (e.g. from "&#36;") from being read as a
            // group reference; the output is never rescanned, so "&amp;lt;" becomes "&lt;", not
            // "<".
            m.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        m.appendTail(sb);
        return sb.toString();
    }


    public static boolean IsNullOrEmpty(String s) {
        return Utility.IsNullOrEmpty(s);
    }


    /** 32 upper-case hex characters. */
    public static String generateUUID() {
        return Utility.getUniqueKey("");
    }


    /** Decrypts a text made by com.gallarel.common.Crypt (e.g. the user id); throws when it can't. */
    public static String getDecrypt(String encrypted) throws Exception {
        String plain = new Crypt().getDecrypt(encrypted);
        if (plain == null) {
            throw new Exception("The text can't be decrypted");
        }
        return plain;
    }


    /** Log-line prefix: "[yyyy-MM-dd HH:mm:ss.SSS][key] ". */
    public static String getTime(String key) {
        // A new SimpleDateFormat on each call, since one instance must not be shared between
        // threads.
        return "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "][" + key + "] ";
    }


    /** Now, cut to the pattern's precision, e.g. "yyyyMMdd" gives today at midnight. */
    public static Date getToday(String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Formatting then parsing drops every field the pattern leaves out; a pattern such as "HH"
        // gives that hour on the epoch day.
        return format.parse(format.format(new Date()));
    }
}
