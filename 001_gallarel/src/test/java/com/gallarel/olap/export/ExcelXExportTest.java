/*
 * Runs the OLAP spreadsheet export end to end inside a temporary folder. A request and a data text
 * file from the test resources are loaded into an OlapDocument, read through its cache service and
 * written by ExcelXExport to out.xlsx. The workbook is then unzipped, each part is parsed as XML,
 * and the sheet and style parts are checked as text. Style checks follow indexes: a cell's s
 * attribute selects a cellXfs entry, and that entry's numFmtId, fontId and fillId select the
 * number format, font and fill.
 */
package com.gallarel.olap.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.olap.model.OlapDocument;
import com.gallarel.olap.service.ServiceVariables;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelXExportTest {

    @Test
    void writesWorkbookWithSpansStylesAndNumbers(@TempDir Path dir) throws Exception {
        // The chained assignment points the log, cache and export roots at the same temp folder,
        // so every file the run writes stays inside it.
        ServiceVariables.LOG_ROOT_PATH = ServiceVariables.CACHE_ROOT_PATH = ServiceVariables.EXPORT_ROOT_PATH = dir.toString();
        // A fresh BOXSTYLE.XML in the cache is used instead of downloading the box styles.
        Files.writeString(dir.resolve("BOXSTYLE.XML"), "<Styles><Style Name=\"Red\"><Font Bold=\"true\" Size=\"14\" ColorR=\"255\" ColorG=\"0\" ColorB=\"0\" ColorA=\"1\"/></Style></Styles>");
        Path data = dir.resolve("data.txt");
        Files.copy(getClass().getResourceAsStream("/olap/excelx-data.txt"), data);

        OlapDocument doc = new OlapDocument();
        assertTrue(doc.DeSerialize(new String(getClass().getResourceAsStream("/olap/excelx-request.xml").readAllBytes(), StandardCharsets.UTF_8), ""));
        // ReadData loads rows from this copied file.
        doc.DataTableFileFullPath = data.toString();
        doc.CreateCacheService();
        assertTrue(doc.ReadData(), doc.getErrorMessage());
        String path = dir.resolve("out.xlsx").toString();
        ExcelXExport exporter = new ExcelXExport(path);
        exporter.Export(doc);
        exporter.Dispose();
        // Export failures are checked through the document's error state, and its message is
        // printed if the check fails.
        assertTrue(!doc.HasError(), doc.getErrorMessage());

        Map<String, String> parts = new HashMap<String, String>();
        try (ZipFile zip = new ZipFile(path)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                byte[] bytes = zip.getInputStream(entry).readAllBytes();
                // The parse result is discarded, so this only proves each part is well-formed XML;
                // a malformed part throws and fails the test.
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
                parts.put(entry.getName(), new String(bytes, StandardCharsets.UTF_8));
            }
        }
        assertTrue(parts.keySet().containsAll(Arrays.asList("[Content_Types].xml", "_rels/.rels", "xl/workbook.xml", "xl/styles.xml")), parts.keySet().toString());
        String sheet = parts.get("xl/worksheets/sheet1.xml");
        String styles = parts.get("xl/styles.xml");

        // "East" has two cities, so its row header is merged over two rows.
        assertTrue(sheet.contains("<mergeCell ref=\"A2:A3\"/>"), sheet);
        // The grand total cell holds the sum of all amounts.
        assertTrue(Pattern.compile("<c r=\"E5\" s=\"\\d+\"><v>32.5</v>").matcher(sheet).find(), sheet);
        // The 10.5 cell takes the field format (N2), the field's bold red box style and the data cell colour.
        Matcher m = Pattern.compile("<c r=\"C2\" s=\"(\\d+)\"><v>10.5</v></c>").matcher(sheet);
        // group(1) is the cell's style index s.
        assertTrue(m.find(), sheet);
        // Piece 0 of the split is the text before the first xf, so style s is piece s+1; for
        // example, s=3 reads piece 4.
        String xf = styles.substring(styles.indexOf("<cellXfs")).split("<xf ")[Integer.parseInt(m.group(1)) + 1];
        // This assumes the three attributes are written next to each other, in this order.
        m = Pattern.compile("numFmtId=\"(\\d+)\" fontId=\"(\\d+)\" fillId=\"(\\d+)\"").matcher(xf);
        assertTrue(m.find(), xf);
        // Fill n is piece n+1 when splitting on a bare "<fill>" tag, because piece 0 is the text
        // before the first fill.
        assertTrue(styles.split("<fill>")[Integer.parseInt(m.group(3)) + 1].contains("rgb=\"FFFFFFCC\""), styles);
        assertTrue(styles.contains("<numFmt numFmtId=\"" + m.group(1) + "\" formatCode=\"#,##0.00\"/>"), styles);
        // Font n is piece n+1, and the look-behind split keeps that piece's text up to and
        // including its first closing font tag.
        assertEquals("<b/><name val=\"Arial\"/><sz val=\"14\"/><color rgb=\"ffff0000\"/></font>", styles.split("<font>")[Integer.parseInt(m.group(2)) + 1].split("(?<=</font>)")[0]);
    }
}
