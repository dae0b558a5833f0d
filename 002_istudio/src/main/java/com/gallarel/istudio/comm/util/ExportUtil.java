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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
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
            // Overwrites any separators already on the bean, so CSV output always uses a comma
            // between fields and CRLF between rows.
            controlBean.setColSeparator(","); // colSeparator
            controlBean.setRowSeparator("\r\n"); // rowSeparator
            File file = com.gallarel.portal.comm.util.FileUtil.getRepositoryFile(controlBean.getFilePath());
            writeDataTable(file, controlBean, dataTable, true);
    }

    /**
     * Writes a delimited text file with separators from the bean. The converted separators are
     * stored back on the bean, so the caller sees the converted values afterwards.
     */
    public static void exportText(ExportXmlControlBean controlBean, DataTable dataTable) throws Exception {

        String colSeparator = controlBean.getColSeparator();
        String rowSeparator = controlBean.getRowSeparator();
        // An empty separator falls back to a tab. Otherwise the typed escapes are turned into real
        // characters, e.g. the four characters "\t;" become a tab followed by ';'.
        controlBean.setColSeparator(("".equals(colSeparator) ? "\t" : colSeparator.replaceAll("\\\\t", "\t")
                .replaceAll("\\\\r", "\r").replaceAll("\\\\n", "\n")));
        // An empty row separator falls back to CRLF, with the same escape conversion as the column
        // separator.
        controlBean.setRowSeparator(("".equals(rowSeparator) ? "\r\n" : rowSeparator.replaceAll("\\\\t", "\t")
                .replaceAll("\\\\r", "\r").replaceAll("\\\\n", "\n")));

        File file = com.gallarel.portal.comm.util.FileUtil.getRepositoryFile(controlBean.getFilePath());
        writeDataTable(file, controlBean, dataTable, false);
    }

    /**
     * Writes the header rows and then every data row of the table to the file as UTF-8. isCSV
     * switches on the BOM, the trim option and quoting of special characters. Any failure is
     * logged and rethrown, and the writer is closed either way.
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
            if (!dir.exists()) {
                dir.mkdir();
            }

            // file write
            os = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            // check bom
            if (isCSV) { // .csv
                // Writing the UTF-8 byte order mark first helps spreadsheet programs detect the
                // encoding of the CSV.
                byte[] utf8Bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
                os.write(new String(utf8Bom, "UTF-8"));
            }

            // write header
            String text = "";
            if (controlBean.getMultiHeaderList() == null) { // normal
                boolean useHeader = false;
                for (int c = 0; c < columns.size(); c++) {
                    DataColumnBean column = columns.get(c);
                    text = column.getCaption();
                    if (csvExportOption == 1)
                        text = text.trim();
                    // The separator goes before every caption except the first, so lines never
                    // start or end with one.
                    if (!useHeader) {
                        os.write(text);
                    } else {
                        os.write(colSeparator + text);
                    }
                    useHeader = true;
                }
                os.write(rowSeparator);
            } else { // multi header
                MultiHeaderBean multiHeaderBean = controlBean.getMultiHeaderList();
                String[][] headers = multiHeaderBean.getHeaders();

                String header = "";
                // Each row writes exactly getMaxColumn() cells. The headers array must be at least
                // getMaxRow() by getMaxColumn(), and null cells are written as empty fields.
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

            // Without a ResultSet, rows come from the table itself and values pass through
            // DataSecurity when one is set.
            if (rs == null) { // rows held in the data table
                for (int r = 0; r < dataTable.getRecordCount(); r++) {
                    for (int idx = 0; idx < columns.size(); idx++) {
                        DataColumnBean col = columns.get(idx);
                        String colName = col.getName();

                        Object colValue = dataTable.getRow(r).getData(colName);

                        // The separator is written before the value check, so a null value still
                        // takes up its field and every row has the same number of fields.
                        if (idx != 0)
                            os.write(colSeparator);

                        if (colValue == null) {
                            os.write("");
                        } else {
                            text = colValue.toString();
                            if (dataSecurity != null)
                                text = dataSecurity.getValue(colName, text);
                            if (csvExportOption == 1)
                                text = text.trim();
                            text = convertStr_sc(text);
                            os.write(text);
                        }
                    }
                    os.write(rowSeparator);
                }
            } else {
                // With a ResultSet, rows are streamed from the cursor. A column the table doesn't
                // know is written as an empty field.
                while (rs.next()) {
                    for (int idx = 0; idx < columns.size(); idx++) {
                        DataColumnBean col = columns.get(idx);
                        String colName = col.getName();

                        if (idx != 0)
                            os.write(colSeparator);

                        DataColumn dataCol = dataTable.getColumn(colName);
                        if (dataCol == null) {
                            os.write("");
                        } else {
                            Object colValue = dataTable.getRecordValue(dataCol.ColumnType, colName);
                            if (colValue == null) {
                                os.write("");
                            } else {
                                text = colValue.toString();
                                if (csvExportOption == 1)
                                    text = text.trim();
                                text = convertStr_sc(text);
                                if (isCSV) {
                                    // Quotes a CSV field that holds a comma, tab, CR, LF or quote,
                                    // and doubles its inner quotes, e.g. a"b,c becomes "a""b,c".
                                    if (text.indexOf(",") >= 0 || text.indexOf("\t") >= 0 || text.indexOf("\r") >= 0
                                            || text.indexOf("\n") >= 0 || text.indexOf("\"") >= 0)
                                        text = "\"" + text.replaceAll("\"", "\"\"") + "\"";
                                } else {
                                    // Text output has no quoting, so tabs and line breaks are
                                    // removed to keep each value inside its field and row.
                                    text = text.replaceAll("\t", "").replaceAll("\r", "").replaceAll("\n", "");
                                }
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
            if (os != null) {
                os.flush();
                os.close();
                os = null;
            }
        }
    }

    /**
     * Removes backspace and form feed characters from the value.
     */
    public static String convertStr_sc(String str) {
        return str.replaceAll("\b", "").replaceAll("\f", "");
    }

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
     * Builds one entry per column, in column order. "Numeric" columns get cell type 0 and, when a
     * format is given, a data format. All other columns get type 1 and no style.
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
     * Converts a .NET-style format to an Excel format. For example, "{0:N2}" gives "#,##0.00",
     * "P1" gives "#,##0.0%", "E3" gives "##0.000E+0" and "N0" gives "#,##0". A pattern starting
     * with '#' is kept as it is. Anything else, or a code whose digits don't parse, returns
     * defaultFmt.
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
            // Text around the placeholder is kept and later quoted as a literal. For example, "Sum
            // {0:N1} won" gives "\"Sum \"#,##0.0\" won\"".
            head = fmt.substring(0, fmt.indexOf("{0:"));
            fmt = fmt.substring(fmt.indexOf("{0:") + 3);
            // A '}' right after "{0:" leaves fmt as "}", which matches no code and so returns
            // defaultFmt.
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
     * Writes a .hml file: HWPML, the Hangul word processor's XML, in the form of the OLAP engine's
     * HMLExporter (sizes in HWPUNIT, 1 pt = 100; colours decimal 0x00BBGGRR). One table on A4: the
     * column captions as a repeated header row, then the rows; a column is as wide as its Width in
     * pixels (100 when not set). The rows go to a ".BODY" file first, as the table's RowCount
     * precedes them.
     */
    public static void exportHml(String filePath, List<DataColumnBean> columns, DataTable dataTable)
            throws IOException, SQLException {
        File file = com.gallarel.portal.comm.util.FileUtil.getRepositoryFile(filePath);
        File body = new File(file.getPath() + ".BODY");
        file.getParentFile().mkdirs();
        int[] widths = new int[columns.size()];
        String[] texts = new String[columns.size()];
        for (int c = 0; c < columns.size(); c++) {
            int px = Utility.ToInteger(columns.get(c).getWidth(), 100);
            widths[c] = (px > 0 ? px : 100) * 75;
            texts[c] = columns.get(c).getCaption();
        }
        ResultSet rs = dataTable.getResultSet();
        DataSecurity dataSecurity = dataTable.getDataSecurity();
        int rows = 0;
        try {
            try (BufferedWriter os = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(body), "UTF-8"))) {
                writeHmlRow(os, rows++, widths, texts);
                for (; rs == null ? rows <= dataTable.getRecordCount() : rs.next(); rows++) {
                    for (int c = 0; c < columns.size(); c++) {
                        String name = columns.get(c).getName();
                        DataColumn dataCol = dataTable.getColumn(name);
                        Object value = rs == null ? dataTable.getRow(rows - 1).getData(name)
                                : dataCol == null ? null : dataTable.getRecordValue(dataCol.ColumnType, name);
                        texts[c] = value == null ? "" : convertStr_sc(dataSecurity == null ? value.toString() : dataSecurity.getValue(name, value.toString()));
                    }
                    writeHmlRow(os, rows, widths, texts);
                }
            }
            int width = 0;
            for (int w : widths) width += w;
            String border = "Type=\"Solid\" Width=\"0.12mm\" Color=\"14272695\"/>";
            String borders = "<LEFTBORDER " + border + "<RIGHTBORDER " + border + "<TOPBORDER " + border + "<BOTTOMBORDER " + border;
            StringBuilder head = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"
                    + "<HWPML Version=\"2.8\" SubVersion=\"8.0.0.0\" Style=\"embed\"><HEAD SecCnt=\"1\"><MAPPINGTABLE><FACENAMELIST>");
            StringBuilder shape = new StringBuilder();
            String[] items = { "FONTID", "RATIO", "CHARSPACING", "RELSIZE", "CHAROFFSET" };
            int[] values = { 0, 100, 0, 100, 0 };
            for (int i = 0; i < items.length; i++) {
                shape.append("<" + items[i]);
                for (String lang : HML_LANGS) {
                    shape.append(" " + lang + "=\"" + values[i] + "\"");
                }
                shape.append("/>");
            }
            for (String lang : HML_LANGS) {
                head.append("<FONTFACE Lang=\"" + lang + "\" Count=\"1\"><FONT Id=\"0\" Type=\"ttf\" Name=\"Arial\"/></FONTFACE>");
            }
            head.append("</FACENAMELIST><BORDERFILLLIST Count=\"2\"><BORDERFILL Id=\"1\">" + borders
                    + "<FILLBRUSH><WINDOWBRUSH FaceColor=\"16777215\" HatchColor=\"0\" Alpha=\"0\"/></FILLBRUSH></BORDERFILL><BORDERFILL Id=\"2\">"
                    + borders + "<FILLBRUSH><WINDOWBRUSH FaceColor=\"16577256\" HatchColor=\"0\" Alpha=\"0\"/></FILLBRUSH></BORDERFILL></BORDERFILLLIST>"
                    + "<CHARSHAPELIST Count=\"1\"><CHARSHAPE Id=\"0\" Height=\"1000\" TextColor=\"0\" ShadeColor=\"4294967295\">" + shape
                    + "</CHARSHAPE></CHARSHAPELIST><PARASHAPELIST Count=\"1\"><PARASHAPE Id=\"0\" Align=\"Left\">"
                    + "<PARAMARGIN LineSpacingType=\"Percent\" LineSpacing=\"130\"/></PARASHAPE></PARASHAPELIST>"
                    + "<STYLELIST Count=\"1\"><STYLE Id=\"0\" Type=\"Para\" Name=\"바탕글\" EngName=\"Normal\" ParaShape=\"0\""
                    + " CharShape=\"0\" NextStyle=\"0\" LangId=\"1042\"/></STYLELIST></MAPPINGTABLE></HEAD>"
                    + "<BODY><SECTION Id=\"0\"><P ParaShape=\"0\" Style=\"0\"><TEXT CharShape=\"0\"><SECDEF><PAGEDEF Width=\"59528\" Height=\"84188\">"
                    + "<PAGEMARGIN Left=\"5669\" Right=\"5669\" Top=\"5669\" Bottom=\"4252\" Header=\"4252\" Footer=\"4252\" Gutter=\"0\"/></PAGEDEF></SECDEF>"
                    + "<TABLE RowCount=\"" + rows + "\" ColCount=\"" + columns.size() + "\" CellSpacing=\"0\" BorderFill=\"1\" PageBreak=\"Cell\""
                    + " RepeatHeader=\"true\"><SHAPEOBJECT TextWrap=\"TopAndBottom\"><SIZE Width=\"" + width + "\" Height=\"" + (rows * HML_ROW_HEIGHT)
                    + "\"/><POSITION TreatAsChar=\"true\"/></SHAPEOBJECT>");
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(head.toString().getBytes("UTF-8"));
                Files.copy(body.toPath(), out);
                out.write("</TABLE></TEXT></P></SECTION></BODY><TAIL/></HWPML>".getBytes("UTF-8"));
            }
        } finally {
            body.delete();
        }
    }

    private static final String[] HML_LANGS = { "Hangul", "Latin", "Hanja", "Japanese", "Other", "Symbol", "User" };
    /** A 10 pt line plus 10 px, as the OLAP engine's HMLExporter sizes its rows. */
    private static final int HML_ROW_HEIGHT = 1700;

    /** One table row; row 0 is the header (border fill 2, repeated on every page). */
    private static void writeHmlRow(BufferedWriter os, int row, int[] widths, String[] texts) throws IOException {
        os.write("<ROW>");
        for (int c = 0; c < widths.length; c++) {
            os.write("<CELL ColAddr=\"" + c + "\" RowAddr=\"" + row + "\" ColSpan=\"1\" RowSpan=\"1\" Width=\"" + widths[c]
                    + "\" Height=\"" + HML_ROW_HEIGHT + "\" BorderFill=\"" + (row == 0 ? 2 : 1) + "\" Header=\"" + (row == 0) + "\">"
                    + "<PARALIST VertAlign=\"Center\"><P ParaShape=\"0\" Style=\"0\"><TEXT CharShape=\"0\"><CHAR>"
                    + Utility.getXmlEscape(texts[c]) + "</CHAR></TEXT></P></PARALIST></CELL>");
        }
        os.write("</ROW>");
    }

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
