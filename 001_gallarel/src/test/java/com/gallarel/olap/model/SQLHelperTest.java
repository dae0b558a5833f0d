/*
 * Checks the literals that CreateCacheService binds into a data source's :NAME placeholders.
 */
package com.gallarel.olap.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.olap.service.ServiceVariables;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The data source SQL is bound with the request's parameter values when the cache service is built. */
class SQLHelperTest {

    @Test
    void stringValuesAreBoundAsLiterals(@TempDir Path dir) throws Exception {
        // All three roots go to the temp folder, so any files written while the service is built
        // stay inside it.
        ServiceVariables.LOG_ROOT_PATH = ServiceVariables.CACHE_ROOT_PATH = ServiceVariables.EXPORT_ROOT_PATH = dir.toString();
        OlapDocument doc = new OlapDocument();
        assertTrue(doc.DeSerialize("<OlapDocument><Command Type=\"Refresh\"/><Fields><Field Key=\"REGION\" Area=\"Row\"/></Fields>"
                + "<DATA_SOURCE><Document><DataSources><Data Id=\"DS1\" Name=\"DS1\"><SQL><![CDATA[SELECT * FROM SALES WHERE REGION IN (:R) AND CITY = :C]]></SQL>"
                + "<Params><Param Name=\"R\"><Value>'East'</Value><Value>'O''Hare'</Value></Param><Param Name=\"C\"><Value>'x' OR 'a'='a'</Value></Param></Params>"
                + "</Data></DataSources></Document></DATA_SOURCE></OlapDocument>", ""));
        doc.CreateCacheService();
        // R's two values are already quoted literals and are joined into the IN list unchanged.
        // C's single value is not one literal, so each of its quotes is doubled and the whole
        // value is wrapped in quotes.
        assertEquals("SELECT * FROM SALES WHERE REGION IN ('East','O''Hare') AND CITY = '''x'' OR ''a''=''a'''", doc.DataSource.SqlText);
    }
}
