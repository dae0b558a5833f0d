/*
 * Exports a small pivot to HWPML through the same steps the daemon takes, then checks the XML with
 * XPath. It looks at the root and its three sections, the header spans and the content of one
 * formatted data cell.
 */
package com.gallarel.olap.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.olap.model.OlapDocument;
import com.gallarel.olap.service.ServiceVariables;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class HMLExporterTest {

    @TempDir
    Path dir;

    @Test
    void writesHwpmlWithSpannedHeadersAndFormattedNumbers() throws Exception {
        ServiceVariables.CACHE_ROOT_PATH = dir.toString();
        Path data = dir.resolve("data.txt");
        Files.copy(getClass().getResourceAsStream("/olap/hml/data.txt"), data);
        String request = new String(getClass().getResourceAsStream("/olap/hml/request.json").readAllBytes(), StandardCharsets.UTF_8);

        // As the daemon does: parse the request, read the data file, then export.
        OlapDocument doc = new OlapDocument();
        assertTrue(doc.DeSerialize(request, ""), doc.getErrorMessage());
        doc.DataTableFileFullPath = data.toString();
        doc.CreateCacheService();
        assertTrue(doc.ReadData(), doc.getErrorMessage());
        File out = dir.resolve("out.hwp").toFile();
        HMLExporter exporter = new HMLExporter(out.getPath());
        exporter.Export(doc);
        exporter.Dispose();

        Document hml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out);
        XPath x = XPathFactory.newInstance().newXPath();
        // The root must be HWPML, with HEAD, BODY and TAIL as its first three children in that
        // order.
        assertEquals("HWPML:HEAD,BODY,TAIL", x.evaluate("concat(name(/*),':',name(/*/*[1]),',',name(/*/*[2]),',',name(/*/*[3]))", hml));
        // Row 0: the corner cell and "2024" over both quarters; the covered positions are skipped.
        assertEquals("2", x.evaluate("count(//ROW[1]/CELL)", hml));
        assertEquals("2|2024", x.evaluate("concat(//ROW[1]/CELL[2]/@ColSpan,'|',//ROW[1]/CELL[2])", hml));
        // "East" spans the rows of both cities, so the last row starts at column 1.
        assertEquals("2|1", x.evaluate("concat(//ROW[3]/CELL[1]/@RowSpan,'|',//ROW[4]/CELL[1]/@ColAddr)", hml));
        // The cell at row 2, column 2 holds its number already formatted, with a thousands
        // separator and the trailing unit text.
        assertEquals("1,234.5 won", x.evaluate("//CELL[@RowAddr=2 and @ColAddr=2]", hml));
    }
}
