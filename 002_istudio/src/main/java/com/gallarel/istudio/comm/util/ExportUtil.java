/*
 * Turns a DataTable into export output: delimited text (CSV or plain text) written by
 * writeDataTable, HWPML tables written through HMLExporter, and per-column Apache POI cell styles
 * for numeric columns. exportCSV and exportText only set the separators on the
 * ExportXmlControlBean, resolve the repository path and hand off to writeDataTable. writeDataTable
 * writes a header, then one line per record, taken either from the table's held rows or from its
 * ResultSet cursor. In writeDataTable each value goes through the data security lookup, optional
 * trimming, convertStr_sc and toField, in that order. setCellType relies on convertXlsFmt to map
 * format strings such as {0:N2} to Excel number formats.
 */
package com.gallarel.istudio.comm.util;

import com.gallarel.Data.DataColumn;
import com.gallarel.Data.DataSecurity;
import com.gallarel.Data.DataTable;
import com.gallarel.olap.data.Utility;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.bean.DataColumnBean;
import com.gallarel.istudio.bean.ExportXmlControlBean;
import com.gallarel.istudio.bean.MultiHeaderBean;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.olap.export.HMLExporter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExportUtil {

    /**
	 * Writes a .csv file.
	 * 
	 * @param controlBean
	 *            ExportXmlControlBean
	 * @param dataTable
	 *            DataTable
	 * @throws Exception
	 */
    public static void exportCSV(ExportXmlControlBean controlBean, DataTable dataTable) throws Exception {
            // Overwrites whatever separators the bean held, so CSV always uses comma fields and
            // CRLF rows; the bean is changed for the caller too.
            controlBean.setColSeparator(","); // colSeparator
            controlBean.setRowSeparator("\r\n"); // rowSeparator
            // The fully qualified name picks the portal FileUtil, not the same-named class in this
            // package, to map the stored path to a repository file.
            File file = com.gallarel.portal.comm.util.FileUtil.getRepositoryFile(controlBean.getFilePath());
            writeDataTable(file, controlBean, dataTable, true);
    }

    /**
     * Writes delimited plain text with the bean's own separators, no BOM and no quoting; toField
     * strips line breaks and tabs from values instead.
     */
    public static void exportText(ExportXmlControlBean controlBean, DataTable dataTable) throws Exception {

        String colSeparator = controlBean.getColSeparator();
        String rowSeparator = controlBean.getRowSeparator();
        // An empty separator falls back to tab for columns or CRLF for rows. Otherwise the typed
        // two-character escapes \t, \r and \n become real control characters: a row separator
        // entered as backslash-r backslash-n becomes CR LF. The converted values are stored back
        // on the bean, which writeDataTable then reads.
        controlBean.setColSeparator(("".equals(colSeparator) ? "\t" : colSeparator.replaceAll("\\\\t", "\t")
                .replaceAll("\\\\r", "\r").replaceAll("\\\\n", "\n")));
        controlBean.setRowSeparator(("".equals(rowSeparator) ? "\r\n" : rowSeparator.replaceAll("\\\\t", "\t")
                .replaceAll("\\\\r", "\r").replaceAll("\\\\n", "\n")));

        File file = com.gallarel.portal.comm.util.FileUtil.getRepositoryFile(controlBean.getFilePath());
        writeDataTable(file, controlBean, dataTable, false);
    }

    /**
     * Writes a header block and then every data row to file as UTF-8, using the separators and
     * column list already set on controlBean. isCSV turns on the BOM, the CSV_EXPORT_OPTION
     * setting and CSV quoting. Any exception is logged and rethrown after the writer is flushed
     * and closed.
     */
    public static void writeDataTable(File file, ExportXmlControlBean controlBean, DataTable dataTable, boolean isCSV)
            throws Exception {
        String colSeparator = controlBean.getColSeparator();
        String rowSeparator = controlBean.getRowSeparator();
        List<DataColumnBean> columns = controlBean.getColumnList();
        StudioLogger loger = new StudioLogger();
        BufferedWriter os = null;
        try {
            // option setting
            // 0 : normal
            // 1 : trim values
            int csvExportOption = isCSV ? Utility.ToInteger(XMatrix.getRepOption("CSV_EXPORT_OPTION"), 0) : 0;
            loger.debug("ExportUtil.writeDataTable() csvExportOption : " + csvExportOption);

            // create folder
            File dir = file.getParentFile();
            // mkdir creates only the immediate parent folder, not missing ancestors.
            if (!dir.exists()) {
                dir.mkdir();
            }

            // file write
            os = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            // check bom
            if (isCSV) { // .csv
                // These bytes decode to the single character U+FEFF, which the UTF-8 writer
                // encodes back to EF BB BF as the first bytes of the file, marking it as UTF-8 for
                // spreadsheet programs.
                byte[] utf8Bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
                os.write(new String(utf8Bom, "UTF-8"));
            }

            // write header
            String text = "";
            // Without a multi-header grid, one header line holds the column captions joined by
            // colSeparator; captions are trimmed under option 1 but not quoted or cleaned like
            // data values.
            if (controlBean.getMultiHeaderList() == null) { // normal
                boolean useHeader = false;
                for (int c = 0; c < columns.size(); c++) {
                    DataColumnBean column = columns.get(c);
                    text = column.getCaption();
                    if (csvExportOption == 1)
                        text = text.trim();
                    // useHeader is false only for the first column, so a separator goes between
                    // fields and never before the first.
                    if (!useHeader) {
                        os.write(text);
                    } else {
                        os.write(colSeparator + text);
                    }
                    useHeader = true;
                }
                os.write(rowSeparator);
            } else { // multi header
                // The grid is written as maxRow lines of maxColumn cells each, with null cells as
                // empty fields; its width is taken from the bean, not from the column list used
                // for data rows.
                MultiHeaderBean multiHeaderBean = controlBean.getMultiHeaderList();
                String[][] headers = multiHeaderBean.getHeaders();

                String header = "";
                for (int i = 0; i < multiHeaderBean.getMaxRow(); i++) {
                    boolean useHeader = false;
                    for (int j = 0; j < multiHeaderBean.getMaxColumn(); j++) {
                        header = (headers[i][j] == null ? "" : headers[i][j]);
                        if (csvExportOption == 1)
                            header = header.trim();
                        if (!useHeader) {
                            os.write(header);
                        } else {
                            os.write(colSeparator + header);
                        }
                        useHeader = true;
                    }
                    os.write(rowSeparator);
                }
            }

            // write data
            ResultSet rs = dataTable.getResultSet();
            DataSecurity dataSecurity = dataTable.getDataSecurity();

            // With no ResultSet, data comes from the rows held in the table, read by index up to
            // getRecordCount; otherwise it is streamed from the cursor below.
            if (rs == null) { // rows held in the data table
                for (int r = 0; r < dataTable.getRecordCount(); r++) {
                    for (int idx = 0; idx < columns.size(); idx++) {
                        DataColumnBean col = columns.get(idx);
                        String colName = col.getName();

                        // Values are fetched by column name, in the order of controlBean's column
                        // list rather than the table's own column order.
                        Object colValue = dataTable.getRow(r).getData(colName);

                        if (idx != 0)
                            os.write(colSeparator);

                        if (colValue == null) {
                            os.write("");
                        } else {
                            // Order matters here: the security lookup sees the untrimmed value,
                            // and control characters are stripped before toField decides on
                            // quoting.
                            text = colValue.toString();
                            if (dataSecurity != null)
                                text = dataSecurity.getValue(colName, text);
                            if (csvExportOption == 1)
                                text = text.trim();
                            text = convertStr_sc(text);
                            text = toField(text, isCSV);
                            os.write(text);
                        }
                    }
                    os.write(rowSeparator);
                }
            } else {
                // Each rs.next() yields one output line; getRecordValue is asked by column type
                // and name after the cursor has moved.
                while (rs.next()) {
                    for (int idx = 0; idx < columns.size(); idx++) {
                        DataColumnBean col = columns.get(idx);
                        String colName = col.getName();

                        if (idx != 0)
                            os.write(colSeparator);

                        DataColumn dataCol = dataTable.getColumn(colName);
                        // A listed column missing from the table becomes an empty field, keeping
                        // the separator count the same on every line.
                        if (dataCol == null) {
                            os.write("");
                        } else {
                            Object colValue = dataTable.getRecordValue(dataCol.ColumnType, colName);
                            if (colValue == null) {
                                os.write("");
                            } else {
                                text = colValue.toString();
                                if (dataSecurity != null)
                                    text = dataSecurity.getValue(colName, text);
                                if (csvExportOption == 1)
                                    text = text.trim();
                                text = convertStr_sc(text);
                                text = toField(text, isCSV);
                                os.write(text);
                            }
                        }
                    }
                    os.write(rowSeparator);
                }
            }

        } catch (Exception e) {
            loger.error("ExportUtil.writeDataTable() - " + e.toString());
            throw e;
        } finally {
            // Closing in finally also covers the failure path, so a partly written file is flushed
            // and its handle released before the exception propagates.
            if (os != null) {
                os.flush();
                os.close();
                os = null;
            }
        }
    }

    /**
     * In a Java string \b is the backspace character, so the regex matches that literal character,
     * not a word boundary. Backspace and form feed are removed, so a\bb becomes ab.
     */
    public static String convertStr_sc(String str) {
        return str.replaceAll("\b", "").replaceAll("\f", "");
    }

    /**
     * For CSV, a value holding a comma, tab, CR, LF or double quote is wrapped in quotes with
     * inner quotes doubled: He said "hi" becomes "He said ""hi""". For plain text, tabs, CR and LF
     * are deleted instead, so a value cannot add a tab or line break.
     */
    private static String toField(String text, boolean isCSV) {
        if (isCSV) {
            if (text.indexOf(",") >= 0 || text.indexOf("\t") >= 0 || text.indexOf("\r") >= 0
                    || text.indexOf("\n") >= 0 || text.indexOf("\"") >= 0)
                text = "\"" + text.replaceAll("\"", "\"\"") + "\"";
        } else {
            text = text.replaceAll("\t", "").replaceAll("\r", "").replaceAll("\n", "");
        }
        return text;
    }

    /**
     * Pairs a cell type code with an optional POI style for one column. setCellType stores 0 for
     * Numeric columns and 1 for the rest, and leaves style null unless a numeric column has a
     * format.
     */
    public static class CellStyleBean {
        int cellType;
        CellStyle style;

        public int getCellType() {
            return cellType;
        }

        public void setCellType(int cellType) {
            this.cellType = cellType;
        }

        public CellStyle getStyle() {
            return style;
        }

        public void setStyle(CellStyle style) {
            this.style = style;
        }
    }

    /**
     * Returns one CellStyleBean per column, in column order, so index c of the result matches
     * columns.get(c). Every formatted numeric column gets its own new CellStyle in the given
     * workbook.
     */
    public static List<CellStyleBean> setCellType(XSSFWorkbook workbook, List<DataColumnBean> columns)
            throws Exception {
        List<CellStyleBean> styleList = new ArrayList<CellStyleBean>();
        for (int c = 0; c < columns.size(); c++) {
            DataColumnBean column = columns.get(c);
            CellStyleBean styleBean = new CellStyleBean();
            CellStyle style = null;
            if ("Numeric".equals(column.getDataType())) {
                styleBean.setCellType(0);
                String colFormat = column.getFormat();
                if (colFormat.length() > 0) {
                    style = workbook.createCellStyle();
                    // "##0" is used whenever convertXlsFmt cannot translate the format.
                    String formatStr = convertXlsFmt(colFormat, "##0");
                    DataFormat format = workbook.createDataFormat();
                    style.setDataFormat(format.getFormat(formatStr));
                }
            } else {
                styleBean.setCellType(1);
            }
            styleBean.setStyle(style);
            styleList.add(styleBean);

        }

        return styleList;
    }

    /**
     * Translates head{0:spec}tail, or a bare spec, into an Excel number format. N<d> gives grouped
     * digits with d decimals, P<d> gives the same plus %, E<d> gives scientific notation, and a
     * spec starting with # is copied as is. For example, {0:N2} gives #,##0.00, P1 gives #,##0.0%,
     * E3 gives ##0.000E+0, and Total {0:N0} pcs gives "Total "#,##0" pcs". Anything else,
     * including N with no number, returns defaultFmt.
     */
    private static String convertXlsFmt(String fmt, String defaultFmt) {
        if (fmt == null)
            return defaultFmt;

        StringBuffer buffer = new StringBuffer();

        String head = "";
        String tail = "";
        // {0:.3%}
        // {0:N2}
        if (fmt.indexOf("{0:") >= 0) {
            head = fmt.substring(0, fmt.indexOf("{0:"));
            fmt = fmt.substring(fmt.indexOf("{0:") + 3);
            // The closing brace is looked for only after the {0: prefix; any text after it is kept
            // as tail.
            if (fmt.indexOf("}") > 0) {
                tail = fmt.substring(fmt.indexOf("}") + 1);
                fmt = fmt.substring(0, fmt.indexOf("}"));
            }
        }

        if (fmt.startsWith("N")) {
            String tmp = fmt.substring(1);
            try {
                int len = Integer.parseInt(tmp.trim());
                buffer.append("#,##0");
                // A zero or negative count adds no decimal point, so N0 yields #,##0.
                if (len > 0) {
                    buffer.append(".");
                }
                for (int i = 0; i < len; i++) {
                    buffer.append("0");
                }
            } catch (Exception ex) {
                return defaultFmt;
            }

        } else if (fmt.startsWith("P")) {
            String tmp = fmt.substring(1);
            try {
                int len = Integer.parseInt(tmp.trim());
                buffer.append("#,##0");
                if (len > 0) {
                    buffer.append(".");
                }
                for (int i = 0; i < len; i++) {
                    buffer.append("0");
                }
                buffer.append("%");
            } catch (Exception ex) {
                return defaultFmt;
            }

        } else if (fmt.startsWith("E")) {
            String tmp = fmt.substring(1);
            try {
                int len = Integer.parseInt(tmp.trim());
                buffer.append("##0");
                if (len > 0) {
                    buffer.append(".");
                }
                for (int i = 0; i < len; i++) {
                    buffer.append("0");
                }
                buffer.append("E+0");
            } catch (Exception ex) {
                return defaultFmt;
            }

        } else if (fmt.startsWith("#")) {
            buffer.append(fmt);
        }

        if (buffer.length() > 0) {
            // Head and tail are wrapped in double quotes so Excel shows them as literal text
            // around the number.
            if (head.length() > 0) {
                head = "\"" + head + "\"";
            }
            if (tail.length() > 0) {
                tail = "\"" + tail + "\"";
            }
            return head + buffer.toString() + tail;
        } else {
            return defaultFmt;
        }
    }

    /**
     * Writes a .hml file (HWPML, the Hangul word processor's XML) through the OLAP engine's
     * HMLExporter: one table of Arial 10 pt, the column captions as a header row repeated on every
     * page, then the rows. A column is Width px wide (100 when not set), 75 HWPUNIT a pixel.
     */
    public static void exportHml(String filePath, List<DataColumnBean> columns, DataTable dataTable)
            throws IOException, SQLException {
        HMLExporter hml = new HMLExporter(com.gallarel.portal.comm.util.FileUtil.getRepositoryFile(filePath).getPath());
        int[] widths = new int[columns.size()];
        int width = 0;
        for (int c = 0; c < columns.size(); c++) {
            int px = Utility.ToInteger(columns.get(c).getWidth(), 100);
            // Zero or negative widths are also treated as 100 px; 120 px becomes 9000. The running
            // width is the sum over all columns and is passed to getTableStart.
            widths[c] = (px > 0 ? px : 100) * 75;
            width += widths[c];
        }
        ResultSet rs = dataTable.getResultSet();
        DataSecurity dataSecurity = dataTable.getDataSecurity();
        int rows = 0;
        try {
            hml.begin("Arial", 10);
            // Row 0 is the caption row. The rows == 0 test short-circuits, so the header is always
            // written and consumes no ResultSet row. For held rows the loop runs while rows <=
            // getRecordCount, so table row n shows record n-1; with a cursor, each rs.next() adds
            // one row. With 3 held records, rows ends at 4: the header plus 3.
            for (; rows == 0 || (rs == null ? rows <= dataTable.getRecordCount() : rs.next()); rows++) {
                hml.write("<ROW>");
                for (int c = 0; c < columns.size(); c++) {
                    String name = columns.get(c).getName();
                    String text = columns.get(c).getCaption();
                    if (rows > 0) {
                        DataColumn dataCol = dataTable.getColumn(name);
                        Object value = rs == null ? dataTable.getRow(rows - 1).getData(name)
                                : dataCol == null ? null : dataTable.getRecordValue(dataCol.ColumnType, name);
                        // Data cells get the security lookup and convertStr_sc but, unlike
                        // writeDataTable, no trimming or CSV quoting.
                        text = value == null ? "" : convertStr_sc(dataSecurity == null ? value.toString() : dataSecurity.getValue(name, value.toString()));
                    }
                    hml.writeCell(c, rows, 1, 1, widths[c], hml.getBorderFill(rows == 0 ? "E8F2FC" : "FFFFFF"), rows == 0, 0, 0, text);
                }
                hml.write("</ROW>");
            }
            // The table start is built only after the loop, because it needs the final row count
            // including the header.
            hml.save(hml.getTableStart(rows, columns.size(), width));
        } finally {
            // Dispose runs even when writing fails.
            hml.Dispose();
        }
    }

    /**
     * Builds a one-sheet workbook whose cells C1:E3 (rows 0-2, columns 2-4) are merged and writes
     * it to a fixed local path; any error is only printed.
     */
    public static void main(String[] args) {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet st = wb.createSheet("Test Sheet");
        st.addMergedRegion(new CellRangeAddress(0, 2, 2, 4));
        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream("C:\\test.xlsx");
            wb.write(fs);
            fs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
