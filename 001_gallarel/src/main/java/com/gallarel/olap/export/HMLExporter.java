/*
 * Exports the table through the Exporter callbacks as HWPML text. OnBeginSave prepares field
 * formats and column widths, opens the BODY buffer through begin and starts the first TABLE.
 * OnBeginRow, OnBeginCell and OnEndRow then append ROW and CELL XML. Each cell's fill, character
 * and paragraph shapes are interned in the IndexCollections to get the Ids the cell refers to.
 * OnEndSave calls save, which can write HEAD only once those collections are complete. The writer
 * exists only from begin until save, mXLS_ROW_INDEX restarts with each TABLE, and Dispose and
 * ProcessError remove the temporary files.
 */
package com.gallarel.olap.export;

import com.gallarel.olap.collection.IndexCollection;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.data.io.FileSystemHelper;
import com.gallarel.olap.model.JsonFileWriter;
import com.gallarel.olap.model.OlapField;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes the table as a Hangul HWPML document (XML text, saved under the .hwp name). Sizes are
 * HWPUNIT (1 pt = 100) and colours are decimal 0x00BBGGRR. The shape lists of HEAD are only known
 * after the last cell, so the BODY is buffered in a temp file and OnEndSave writes HEAD, BODY and
 * TAIL into a second temp file, which is then renamed onto the target.
 */
public class HMLExporter extends Exporter {

    public HMLExporter(String path) {
        mFilePath = path;
        // Both temporary files are named from the target path plus Utility.getUniqueKey. The BODY
        // buffer adds a ".BODY" suffix, and the assembled document keeps the bare name until save
        // renames it onto mFilePath.
        mTmpFilePath = path + Utility.getUniqueKey("");
        mFonts = new IndexCollection();
        mBorderFills = new IndexCollection();
        mCharShapes = new IndexCollection();
        mParaShapes = new IndexCollection();
    }

    /**
     * Fonts and every per-language attribute of a char shape are written once for each of these
     * seven names, in this order, so a font Id names the same face in every language.
     */
    private static final String[] LANGS = {"Hangul", "Latin", "Hanja", "Japanese", "Other", "Symbol", "User"};

    private String mFilePath;
    private String mTmpFilePath;
    /**
     * Null before begin and after save. Row and cell callbacks write through it, so they are valid
     * only between those two calls.
     */
    private JsonFileWriter mWriter;
    // Each list keeps the XML that follows the Id attribute, so equal shapes share one Id.
    private IndexCollection mFonts;
    /**
     * Border fills are the only list whose Ids start at 1; getBorderFill and appendList both add
     * that offset.
     */
    private IndexCollection mBorderFills;
    private IndexCollection mCharShapes;
    private IndexCollection mParaShapes;
    /**
     * Set by the first beginParagraph, which keeps the SECDEF page block to one occurrence in the
     * section.
     */
    private boolean mHasSectionDef = false;
    private String mFontName;
    /**
     * Default size in points; getCharShape multiplies it by 100 to get the HWPUNIT height.
     */
    private int mFontSize;
    /**
     * Height of one table row in HWPUNIT, set in begin. It is multiplied by the row count for a
     * TABLE and by rowSpan for a CELL.
     */
    private int mRowHeight;
    // Row index inside the current TABLE.
    private int mXLS_ROW_INDEX = 0;

    /**
     * save sets mWriter to null, so the writer is closed here only when saving did not finish.
     * After a successful save the assembled temp file has already been renamed away.
     */
    public void Dispose() {
        if (this.mWriter != null) {
            this.mWriter.Close();
        }
        FileSystemHelper.RemoveFile(mTmpFilePath + ".BODY");
        FileSystemHelper.RemoveFile(mTmpFilePath);
    }

    protected void OnBeginSave() throws FileNotFoundException, IOException {
        // Widths must be computed before BeginTable, because getWidth reads ColumnWidthList for
        // every column.
        this.ReadBoxStyle();
        this.CalculateCellsWidths();

        int len = super.Document.DataFields.Count();
        for (int i = 0; i < len; i++) {
            OlapField fld = (OlapField) super.Document.DataFields.get(i);
            // An ExportFormat is built only for fields with a Format; OnBeginCell reads its sign
            // colours through the same field.
            if (!Utility.IsNullOrEmpty(fld.Format)) {
                fld.ExportFormat = new ExcelFormat(fld.Format);
            }
        }

        // Row headers are never merged across worksheets, and the command can also switch merging
        // off.
        if (this.getWorkSheetCount() > 1 || super.Document.OlapCommand.getRowMergeDisable()) {
            super.DisableRowHeaderMerge = true;
        }

        this.begin(super.Document.getDefaultFontName(), super.Document.getDefaultFontSize());
        // Each export row becomes a plain paragraph above the table. The first of them carries the
        // SECDEF page block, and the table then gets an ordinary paragraph.
        if (super.Document.ExportRows != null) {
            for (String text : super.Document.ExportRows) {
                mWriter.Write(this.beginParagraph() + "<CHAR>" + Utility.getXmlEscape(text) + "</CHAR></TEXT></P>");
            }
        }
        // The first TABLE starts at row 0; OnBeginRow opens any later ones.
        this.BeginTable(0);
    }

    // Opens the BODY buffer and registers the shapes every document has: border fill 1 (white) is
    // the table's own; char shape 0 and para shape 0, the given font left aligned, serve the style
    // and the title lines. A row is the font's height plus 10 px.
    public void begin(String fontName, int fontSize) {
        // These registrations must come before any cell. Each is the first Add to an empty
        // collection, so border fill index 0 becomes Id 1 (the BorderFill="1" of getTableStart),
        // and char shape 0 and para shape 0 match beginParagraph and the single STYLE.
        mFontName = fontName;
        mFontSize = fontSize;
        getBorderFill("FFFFFF");
        getCharShape(null, null);
        getParaShape("Left");
        // The font height goes to pixels, gains 10 px, goes back to points and is scaled by 100.
        // If the result is 17 pt, mRowHeight is 1700, and a 3-row table is declared 5100 high.
        mRowHeight = BoxStyleList.ConvertPixelToPoint(BoxStyleList.ConvertPointToPixel(fontSize) + 10) * 100;
        mWriter = new JsonFileWriter(mTmpFilePath + ".BODY");
    }

    // Raw XML into the BODY, such as the start or end of a ROW.
    public void write(String xml) {
        mWriter.Write(xml);
    }

    // A paragraph in the default shapes; the first one of the section holds the page settings
    // (A4, 20 mm margins).
    private String beginParagraph() {
        // Only the first call emits the page definition; later calls return just the paragraph and
        // TEXT openers.
        String secDef = mHasSectionDef ? "" : "<SECDEF><PAGEDEF Width=\"59528\" Height=\"84188\"><PAGEMARGIN Left=\"5669\""
                + " Right=\"5669\" Top=\"5669\" Bottom=\"4252\" Header=\"4252\" Footer=\"4252\" Gutter=\"0\"/></PAGEDEF></SECDEF>";
        mHasSectionDef = true;
        // P and TEXT are left open. Callers close them, either inline for a title line or with
        // "</TABLE></TEXT></P>" after a table.
        return "<P ParaShape=\"0\" Style=\"0\"><TEXT CharShape=\"0\">" + secDef;
    }

    // One TABLE per RowCountPerSheet rows.
    private void BeginTable(int idx) {
        // With RowCountPerSheet 1000 and 2500 rows, calls at idx 0, 1000 and 2000 declare 1000,
        // 1000 and 500 rows, so RowCount always matches the ROWs that follow.
        int rows = Math.min(super.RowCountPerSheet, super.getRowsCount() - idx);
        mWriter.Write(this.getTableStart(rows, super.getColumnsCount(), getWidth(0, super.getColumnsCount())));
        // RowAddr is relative to its own TABLE, so the counter restarts here.
        mXLS_ROW_INDEX = 0;
    }

    // The paragraph and start of a TABLE of rows x cols, width HWPUNIT wide; its cells marked
    // Header are repeated on every page.
    public String getTableStart(int rows, int cols, int width) {
        // The declared height is rows times mRowHeight, the same value each CELL uses per row. The
        // P and TEXT opened by beginParagraph stay open around the TABLE.
        return this.beginParagraph() + "<TABLE RowCount=\"" + rows + "\" ColCount=\"" + cols
                + "\" CellSpacing=\"0\" BorderFill=\"1\" PageBreak=\"Cell\" RepeatHeader=\"true\">"
                + "<SHAPEOBJECT TextWrap=\"TopAndBottom\"><SIZE Width=\"" + width
                + "\" Height=\"" + (rows * mRowHeight) + "\"/><POSITION TreatAsChar=\"true\"/></SHAPEOBJECT>";
    }

    // Width in HWPUNIT of the columns from..to-1; unset (NaN or negative) widths count as 100 px.
    private int getWidth(int from, int to) {
        int width = 0;
        for (int i = from; i < to; i++) {
            // Each column is converted separately, so widths {80, NaN} add the HWPUNIT of 80 px to
            // that of 100 px. The result matches the per-cell widths summed by OnBeginCell.
            double px = (Double.isNaN(ColumnWidthList[i]) || ColumnWidthList[i] < 0) ? 100 : ColumnWidthList[i];
            width += BoxStyleList.ConvertPixelToPoint((int) px) * 100;
        }
        return width;
    }

    protected void OnCalculateEnd() throws FileNotFoundException, IOException {

    }

    protected void OnEndSave() throws FileNotFoundException, IOException {
        // The empty argument means save inserts no table start, because the first one is already
        // in the BODY buffer.
        this.save("");
        // The document records only the file name, without the directory.
        super.Document.setSliceFileName(new File(mFilePath).getName());
    }

    // Writes HEAD (the shape lists), tableStart, the buffered BODY, the end of the last table and
    // TAIL into the temp file, which is then renamed onto the target.
    public void save(String tableStart) throws IOException {
        // The buffer is closed before Files.copy reads it. Setting it to null keeps Dispose from
        // closing it a second time.
        mWriter.Close();
        mWriter = null;

        StringBuilder head = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        head.append("<HWPML Version=\"2.8\" SubVersion=\"8.0.0.0\" Style=\"embed\"><HEAD SecCnt=\"1\"><MAPPINGTABLE><FACENAMELIST>");
        for (String lang : LANGS) {
            // The same font list is repeated under every language with identical Ids.
            head.append("<FONTFACE Lang=\"" + lang + "\" Count=\"" + mFonts.Count() + "\">");
            for (int i = 0; i < mFonts.Count(); i++) {
                head.append("<FONT Id=\"" + i + "\" Type=\"ttf\" Name=\"" + Utility.getXmlEscape(mFonts.getString(i)) + "\"/>");
            }
            head.append("</FONTFACE>");
        }
        head.append("</FACENAMELIST>");
        // Border fills are numbered from 1, matching getBorderFill; char and para shapes from 0.
        appendList(head, "BORDERFILL", mBorderFills, 1);
        appendList(head, "CHARSHAPE", mCharShapes, 0);
        appendList(head, "PARASHAPE", mParaShapes, 0);
        // The one paragraph style refers to para shape 0 and char shape 0, which begin always
        // registers first.
        head.append("<STYLELIST Count=\"1\"><STYLE Id=\"0\" Type=\"Para\" Name=\"바탕글\" EngName=\"Normal\" ParaShape=\"0\""
                + " CharShape=\"0\" NextStyle=\"0\" LangId=\"1042\"/></STYLELIST></MAPPINGTABLE></HEAD><BODY><SECTION Id=\"0\">");

        OutputStream out = new FileOutputStream(mTmpFilePath);
        try {
            // The output order is HEAD, the optional table start, then the BODY buffer copied byte
            // for byte.
            out.write(head.append(tableStart).toString().getBytes("UTF-8"));
            Files.copy(Paths.get(mTmpFilePath + ".BODY"), out);
            // The tail closes the last TABLE and the paragraph that BeginTable opened for it.
            out.write("</TABLE></TEXT></P></SECTION></BODY><TAIL/></HWPML>".getBytes("UTF-8"));
        } finally {
            out.close();
        }

        File source = new File(mTmpFilePath);
        File dest = new File(mFilePath);
        // An existing target is removed first, because File.renameTo does not replace an existing
        // file on every platform.
        if (dest.exists()) {
            dest.delete();
        }
        // On failure the assembled temp file is left in place for Dispose or ProcessError to
        // delete.
        if (!source.renameTo(dest)) {
            throw new IOException("Cannot replace " + mFilePath);
        }
    }

    private void appendList(StringBuilder head, String name, IndexCollection list, int firstId) {
        // Entries are stored starting with the text after the Id attribute, so each entry closes
        // the opening tag itself. With firstId 1 and two fills, the Ids written are 1 and 2.
        head.append("<" + name + "LIST Count=\"" + list.Count() + "\">");
        for (int i = 0; i < list.Count(); i++) {
            head.append("<" + name + " Id=\"" + (i + firstId) + "\"" + list.getString(i) + "</" + name + ">");
        }
        head.append("</" + name + "LIST>");
    }

    /**
     * Both the temp file and the target are deleted; any exception is ignored.
     */
    public void ProcessError() {
        try {
            File f = new File(mTmpFilePath);
            if (f.exists()) {
                f.delete();
            }

            f = new File(mFilePath);
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
        }
    }

    protected void OnBeginRow(int idx) throws UnsupportedEncodingException, IOException {
        // Row idx 0 is skipped because OnBeginSave opened the first table. With RowCountPerSheet
        // 1000, row 1000 closes table one and opens the next.
        if (idx > 0 && (idx % super.RowCountPerSheet == 0)) {
            mWriter.Write("</TABLE></TEXT></P>");
            this.BeginTable(idx);
        }
        mWriter.Write("<ROW>");
    }

    protected void OnEndRow(int idx) throws UnsupportedEncodingException, IOException {
        mWriter.Write("</ROW>");
        // The counter advances only at row end, so every cell of a row shares one RowAddr.
        mXLS_ROW_INDEX++;
    }

    protected boolean IsCalculateStyle() {
        return true;
    }

    protected void OnBeginCell(ExportCellInfo info, int idx) throws UnsupportedEncodingException, IOException {
        // A position covered by a span arrives as null. HWPML has no placeholder cells, so the
        // spanning cell alone is written.
        if (info == null) {
            return;
        }

        OlapField field = null;
        // Without a field name, field stays null, and every later choice falls back to the
        // defaults for the cell kind.
        if (!Utility.IsNullOrEmpty(info.FieldName)) {
            field = super.Document.getFieldByKeyOrName(info.FieldName);
        }

        // A condition style wins over the field's style for the cell kind, then info.Style.
        String fieldStyle = null;
        String defaultBgColor;
        switch (info.CellType) {
            case HeaderCell:
                // A header cell of a total or grand total uses the field's header total style
                // instead of its header style.
                fieldStyle = field == null ? null : (info.IsTotal || info.IsGrandTotal) ? field.HeaderTotalCellStyle : field.HeaderCellStyle;
                defaultBgColor = "E8F2FC";
                break;
            case TotalCell:
                fieldStyle = field == null ? null : field.DataTotalCellStyle;
                defaultBgColor = "EEEEEE";
                break;
            case GrandTotalCell:
                fieldStyle = field == null ? null : field.DataGrandTotalCellStyle;
                defaultBgColor = "E3E3E3";
                break;
            default:
                fieldStyle = field == null ? null : field.DataCellStyle;
                defaultBgColor = "FFFFFF";
                break;
        }
        String styleName = info.ConditionStyle;
        // With no ConditionStyle and a field DataCellStyle "Bold", "Bold" is used. If both are
        // empty, info.Style is used.
        if (Utility.IsNullOrEmpty(styleName)) {
            styleName = Utility.IsNullOrEmpty(fieldStyle) ? info.Style : fieldStyle;
        }
        BoxStyleItem boxStyle = this.getBoxStyle(styleName);

        String text = info.CellValue.Text;
        String fontColor = null;
        // Value type 1 is the numeric case; its text is rebuilt from the value instead of using
        // CellValue.Text.
        boolean isNumber = info.CellValue.ValueType == 1;
        if (isNumber) {
            text = info.CellValue.getString(super.Document);
            if (field != null && !Utility.IsNullOrEmpty(field.Format)) {
                // The format has up to three "format;color" sections split by "|": positive,
                // negative, zero. As in Excel, the negative section shows the absolute value.
                double value = info.CellValue.Number.doubleValue();
                String[] fmts = field.Format.split("\\|");
                // Format "#,##0;Blue|#,##0;Red" has two sections, so -5 selects section 1 and
                // formats 5 with "#,##0". Zero stays in section 0 unless there is a third section.
                int section = (value < 0 && fmts.length > 1) ? 1 : (value == 0 && fmts.length > 2) ? 2 : 0;
                text = Utility.ToFormatString(section == 1 ? -value : value, fmts[section].split(";")[0]);
                ExcelFormat fmt = field.ExportFormat;
                if (fmt != null) {
                    // Zero is tested first, so 0 gets ZeroColor even when the format has fewer
                    // than three sections.
                    fontColor = value == 0 ? fmt.ZeroColor : value < 0 ? fmt.MinusColor : fmt.PlusColor;
                }
            }
        } else if (info.CellValue.ValueType == 9) {
            // For value type 9 the cell shows the Name of the ExportImage built from the cell
            // text.
            text = new ExportImage(info.CellValue.Text).Name;
        }

        // Background: the box style first, then (text cells only) the cell's own back colour,
        // then the default for the cell kind.
        String bgColor = (boxStyle != null && boxStyle.getBackgroundColor() != null) ? boxStyle.getBackgroundColor().toHex6String() : "";
        // Numeric cells never take the cell's own back colour. A data number without a box-style
        // background therefore falls through to "FFFFFF".
        if (Utility.IsNullOrEmpty(bgColor) && !isNumber) {
            bgColor = new Color(info.getBackColor()).toHex6String();
        }
        if (Utility.IsNullOrEmpty(bgColor)) {
            bgColor = defaultBgColor;
        }

        String horizon;
        // An explicit cell alignment wins; otherwise header cells default to Left and all other
        // cells to Right, unless the field sets an alignment.
        if (info.HorizonAlignment != null) {
            horizon = info.HorizonAlignment.name();
        } else if (info.CellType == enExportCellType.HeaderCell) {
            horizon = (field == null || Utility.IsNullOrEmpty(field.HeaderAlignment)) ? "Left" : field.HeaderAlignment;
        } else {
            horizon = (field == null || Utility.IsNullOrEmpty(field.DataAlignment)) ? "Right" : field.DataAlignment;
        }

        // Cells of the column header rows are marked Header, so they repeat on every page.
        this.writeCell(idx, mXLS_ROW_INDEX, info.getColSpan(), info.getRowSpan(), getWidth(idx, idx + info.getColSpan()),
                getBorderFill(bgColor), super.CurrentRow < super.getHeaderColumnsCount(), getParaShape(horizon),
                getCharShape(boxStyle, fontColor), text);
    }

    // A CELL of one paragraph, rowSpan rows high.
    public void writeCell(int col, int row, int colSpan, int rowSpan, int width, int borderFill, boolean header, int paraShape,
            int charShape, String text) {
        // Width covers all spanned columns, and Height is mRowHeight times rowSpan, so a 2-row
        // span at 1700 is 3400. The text is escaped once here, so callers pass raw text.
        mWriter.Write("<CELL ColAddr=\"" + col + "\" RowAddr=\"" + row + "\" ColSpan=\"" + colSpan + "\" RowSpan=\"" + rowSpan
                + "\" Width=\"" + width + "\" Height=\"" + (mRowHeight * rowSpan) + "\" BorderFill=\"" + borderFill + "\" Header=\"" + header
                + "\"><PARALIST VertAlign=\"Center\"><P ParaShape=\"" + paraShape + "\" Style=\"0\"><TEXT CharShape=\"" + charShape
                + "\"><CHAR>" + Utility.getXmlEscape(text) + "</CHAR></TEXT></P></PARALIST></CELL>");
    }

    protected void OnEndCell(ExportCellInfo info, int idx) throws UnsupportedEncodingException, IOException {

    }

    // "RRGGBB" to the decimal 0x00BBGGRR that HWPML uses.
    private static int getHwpColor(String hex6) {
        // Red and blue bytes swap. "FF8000" is 0xFF8000, which becomes 0x0080FF, written as 33023.
        // Integer.parseInt throws on text that is not hex.
        int rgb = Integer.parseInt(hex6, 16);
        return ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
    }

    public int getBorderFill(String bgColor) {
        // All fills share the same solid border, so the collection gains one entry per distinct
        // background colour.
        String border = "Type=\"Solid\" Width=\"0.12mm\" Color=\"" + getHwpColor("B7C8D9") + "\"/>";
        return 1 + mBorderFills.Add(">" + "<LEFTBORDER " + border + "<RIGHTBORDER " + border + "<TOPBORDER " + border
                + "<BOTTOMBORDER " + border + "<FILLBRUSH><WINDOWBRUSH FaceColor=\"" + getHwpColor(bgColor)
                + "\" HatchColor=\"0\" Alpha=\"0\"/></FILLBRUSH>");
    }

    // Left, Center or Right; any other value is centred.
    private int getParaShape(String horizon) {
        // The comparison ignores case, so "RIGHT" maps to Right and "Justify" to Center. At most
        // three para shapes can exist.
        String align = "left".equalsIgnoreCase(horizon) ? "Left" : "right".equalsIgnoreCase(horizon) ? "Right" : "Center";
        return mParaShapes.Add(" Align=\"" + align + "\"><PARAMARGIN LineSpacingType=\"Percent\" LineSpacing=\"130\"/>");
    }

    // The box style's font over the default one of begin; a sign colour (ARGB) overrides its colour.
    private int getCharShape(BoxStyleItem boxStyle, String signColor) {
        // Two cells share a char shape Id only when family, size, colour and the italic, bold and
        // underline flags are all equal.
        String family = mFontName;
        int size = mFontSize;
        String color = "000000";
        if (boxStyle != null) {
            family = Utility.IsNullOrEmpty(boxStyle.FontFamily) ? family : boxStyle.FontFamily;
            size = boxStyle.FontSize > 0 ? boxStyle.FontSize : size;
            if (boxStyle.getFontColor() != null && !boxStyle.getFontColor().IsEmpty()) {
                color = boxStyle.getFontColor().toHex6String();
            }
        }
        if (!Utility.IsNullOrEmpty(signColor)) {
            color = new Color(signColor).toHex6String();
        }
        // The family is interned as it reaches this point, so a box-style font adds a new FONT
        // entry the first time it is seen.
        int font = mFonts.Add(family);
        StringBuilder shape = new StringBuilder(" Height=\"" + (size * 100) + "\" TextColor=\"" + getHwpColor(color)
                + "\" ShadeColor=\"4294967295\">");
        String[] items = {"FONTID", "RATIO", "CHARSPACING", "RELSIZE", "CHAROFFSET"};
        // The FONTID attribute uses the interned font index, and the other four elements keep
        // fixed values for every language.
        int[] values = {font, 100, 0, 100, 0};
        for (int i = 0; i < items.length; i++) {
            shape.append("<" + items[i]);
            for (String lang : LANGS) {
                shape.append(" " + lang + "=\"" + values[i] + "\"");
            }
            shape.append("/>");
        }
        if (boxStyle != null && boxStyle.Italic) {
            shape.append("<ITALIC/>");
        }
        if (boxStyle != null && boxStyle.Bold) {
            shape.append("<BOLD/>");
        }
        if (boxStyle != null && boxStyle.UnderLine) {
            // The underline takes the same colour as the text, including a sign colour.
            shape.append("<UNDERLINE Type=\"Bottom\" Shape=\"Solid\" Color=\"" + getHwpColor(color) + "\"/>");
        }
        // The returned index is the CharShape Id, numbered from 0 to match appendList.
        return mCharShapes.Add(shape.toString());
    }
}
