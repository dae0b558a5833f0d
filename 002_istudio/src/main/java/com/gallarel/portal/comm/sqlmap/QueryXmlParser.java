/*
 * Reads one SQL-map XML stream into a fresh map from statement id to SQL text, walking only the
 * root's direct children in a single pass.
 */
package com.gallarel.portal.comm.sqlmap;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Reads one SQL-map file into a map of entry id to SQL text. Format:
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;sqlMap&gt;
 *     &lt;select id="selectCommCodeList"&gt;&lt;![CDATA[
 *         SELECT CODE, CODE_NAME FROM MTX_CODE WHERE CODE_GROUP = ? AND CODE IN (?)
 *     ]]&gt;&lt;/select&gt;
 *     &lt;update id="updateOption"&gt;...&lt;/update&gt;
 * &lt;/sqlMap&gt;
 * </pre>
 * Every child of the root element that has an id attribute is one entry, whatever its name
 * (select, insert, update, delete); its text (CDATA or plain) is the SQL, trimmed at both ends and
 * otherwise kept as written, "${...}" place-holders included.
 */
public class QueryXmlParser {

    @SuppressWarnings("unchecked")
    public static Map<String, String> parsing(InputStream is) throws Exception {
        SAXBuilder builder = new SAXBuilder();

        Map<String, String> queries = new HashMap<String, String>();
        // jdom 1 returns a raw List, hence the cast and the suppressed warning; an entry nested
        // below a child of the root is never reached.
        for (Element e : (List<Element>) builder.build(is).getRootElement().getChildren()) {
            String id = e.getAttributeValue("id");
            if (id == null) {
                continue;
            }
            // A repeated id keeps the last one read; getText joins only the element's own text and
            // CDATA, so text inside a child element is dropped.
            queries.put(id, e.getText().trim());
        }
        return queries;
    }
}
