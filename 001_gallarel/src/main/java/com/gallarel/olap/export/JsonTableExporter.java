/*
 * Streams a pivot table export into several temporary JSON files and then zips them into the
 * target path. The files are one cell array per worksheet, a style list and a workbook
 * description. The calls must come in this order: OnBeginSave opens Sheet1 and writes the header
 * text rows; then, for each table row, OnBeginRow, OnBeginCell for each cell, and OnEndRow;
 * finally OnEndSave closes the last sheet, writes the style and workbook files, zips everything
 * and deletes the temporary files. Shared state: mWriter is the one open output file,
 * mXLS_ROW_INDEX is the row within the current sheet, mDrawingCellCnt decides comma placement, and
 * mCellStyleList collects style text that cells reference as "S" plus its index.
 */
package com.gallarel.olap.export;

import com.gallarel.olap.collection.IndexCollection;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.data.io.FileSystemHelper;
import com.gallarel.olap.model.JsonFileWriter;
import com.gallarel.olap.model.JsonWriter;
import com.gallarel.olap.model.OlapField;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class JsonTableExporter extends Exporter {

    public JsonTableExporter(String path) {
        mFilePath = path;
        // Temporary files share a base path made by cutting the target's last extension and
        // appending a unique key, so "out/report.zip" becomes "out/report.<key>". The path is
        // expected to contain a dot.
        mTmpFilePath = mFilePath.substring(0, mFilePath.lastIndexOf(".")) + "." + Utility.getUniqueKey("");
        mCellStyleList = new IndexCollection();
        mWorkSheetFiles = new KeyValueCollection();
    }

    private String mFilePath;
    private String mTmpFilePath;
    private JsonFileWriter mWriter;
    /**
     * Maps each sheet name "Sheet<n>" to its temporary file, in creation order; that order becomes
     * both the zip entry order and the WorkSheets list.
     */
    private KeyValueCollection mWorkSheetFiles;
    private IndexCollection mCellStyleList;
    /**
     * Counts the objects already written into the current sheet's array; every object after the
     * first is prefixed with a comma, and BeginWorkSheet resets it to zero.
     */
    private int mDrawingCellCnt = 0;

    /**
     * Closes any writer still open and removes the base temporary path; the per-sheet, style and
     * workbook files are deleted in OnEndSave instead.
     */
    public void Dispose() {
        this.mCellStyleList = null;
        if (this.mWriter != null) {
            this.mWriter.Close();
        }

        FileSystemHelper.RemoveFile(mTmpFilePath);
    }

    protected void OnBeginSave() throws FileNotFoundException, IOException {
        this.ReadBoxStyle();
        //计算表格宽度
        this.CalculateCellsWidths();

        BoxStyleItem fntStyle = new BoxStyleItem();
        fntStyle.FontFamily = super.Document.getDefaultFontName();

        // Builds an ExcelFormat for each data field that has a non-empty Format; getNumberStyle
        // reads fld.ExportFormat for sign colours and number formats, so this must run before any
        // cell is written.
        int len = super.Document.DataFields.Count();
        for (int i = 0; i < len; i++) {
            OlapField fld = (OlapField) super.Document.DataFields.get(i);
            if (!Utility.IsNullOrEmpty(fld.Format)) {
                fld.ExportFormat = new ExcelFormat(fld.Format);
            }
        }

        // Sheet1 must be open before the header rows below are written into it.
        this.BeginWorkSheet(1);

        // Each export text row becomes a one-cell row in column 0 ahead of the table, and each one
        // advances mXLS_ROW_INDEX. With two such rows, they occupy rows 0 and 1 and the first
        // table row is written as row 2.
        if (super.Document.ExportRows != null) {
            int rowCount = super.Document.ExportRows.size();
            for (int r = 0; r < rowCount; r++) {
                if (mDrawingCellCnt > 0) {
                    mWriter.Write(",");
                }
                mWriter.Write("{");
                String cellText = super.Document.ExportRows.get(r);

                // WriteAttribute starts the property list and AddAttribute continues it, the same
                // pattern OnBeginCell uses for table cells.
                mWriter.WriteAttribute("R", mXLS_ROW_INDEX);
                mWriter.AddAttribute("C", 0);
                mWriter.AddAttribute("V", cellText);

                mWriter.Write("}");
                mDrawingCellCnt++;
                mXLS_ROW_INDEX++;
            }
        }

        // Row-header merging is turned off when the output spans more than one sheet or when the
        // command disables it.
        if (this.getWorkSheetCount() > 1 || super.Document.OlapCommand.getRowMergeDisable()) {
            super.DisableRowHeaderMerge = true;
        }
    }

    /**
     * Opens "<tmp>_<idx>" as the new current writer and registers it as "Sheet<idx>". The previous
     * writer must already be closed by EndWorkSheet, because mWriter is replaced here. Row
     * numbering restarts at 0 in every sheet.
     */
    protected void BeginWorkSheet(int idx) throws IOException {
        mWriter = new JsonFileWriter(mTmpFilePath + "_" + idx);
        this.mWorkSheetFiles.Add("Sheet" + idx, mTmpFilePath + "_" + idx);

        mWriter.Write("[");

        mXLS_ROW_INDEX = 0;
        mDrawingCellCnt = 0;
    }

    protected void EndWorkSheet() throws UnsupportedEncodingException, IOException {
        // Closes the JSON array opened by BeginWorkSheet and the underlying file.
        mWriter.Write("]");
        mWriter.Close();
    }

    protected void OnCalculateEnd() throws FileNotFoundException, IOException {

    }

    protected void OnEndSave() throws FileNotFoundException, IOException {
        // The last sheet has to be closed here because OnBeginRow only closes a sheet when it
        // starts the next one.
        this.EndWorkSheet();

        // The style file is an array of objects keyed "S" plus their position, followed by the
        // comma-prefixed properties from JsonTableCellStyle.toString. This matches the "S" +
        // styleIndex that cells carry only if Add returns the stored entry's position.
        mWriter = new JsonFileWriter(mTmpFilePath + ".STYLE");
        mWriter.Write("[");

        int len = mCellStyleList.Count();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                mWriter.Write(",");
            }
            mWriter.Write("{");
            mWriter.WriteAttribute("K", "S" + i);
            mWriter.Write(mCellStyleList.getString(i));
            mWriter.Write("}");
        }

        mWriter.Write("]");
        mWriter.Close();

        // The workbook file is written after all sheets exist, so its WorkSheets list is complete.
        this.writeWorkBookInfoFile();

        // These two vectors run in parallel: entry i in fileNames is the name inside the zip for
        // the temporary file at entry i in filePaths.
        Vector<String> filePaths = new Vector<String>();
        Vector<String> fileNames = new Vector<String>();

        fileNames.add("WorkBook.json");
        filePaths.add(mTmpFilePath + ".workbook");

        fileNames.add("Style.json");
        filePaths.add(mTmpFilePath + ".STYLE");

        len = this.mWorkSheetFiles.Count();
        for (int i = 0; i < len; i++) {
            KeyValueItem fileItem = this.mWorkSheetFiles.get(i);
            fileNames.add(fileItem.Key + ".json");
            filePaths.add(fileItem.Value);
        }

        String[] filePathArray = filePaths.toArray(new String[filePaths.size()]);
        String[] fileNameArray = fileNames.toArray(new String[fileNames.size()]);

        File source = new File(mTmpFilePath);
        File dest = new File(mFilePath);
        // Any existing target is removed before the zip is created at that path.
        if (dest.exists()) {
            dest.delete();
        }

        try {
            // Any zipping failure is rethrown as an IOException that keeps the original cause.
            FileSystemHelper.ZipFiles(filePathArray, fileNameArray, dest.getAbsolutePath());
        } catch (Exception e) {
            throw new IOException("File compression failed.", e);
        }

        if (source.exists()) {
            source.renameTo(dest);
        }

        // Only the bare file name of the target is recorded, not its directory.
        super.Document.setSliceFileName(dest.getName());

        // Removes every temporary file that went into the archive.
        for (String filePath : filePaths) {
            FileSystemHelper.RemoveFile(filePath);
        }

        source = null;
        dest = null;
    }

    /**
     * Writes one JSON object with the version, the row and column counts, the sheet size, the
     * border colour and the style file name. It then adds an optional Columns array and a
     * WorkSheets array of the entry names.
     */
    private void writeWorkBookInfoFile() {
        mWriter = new JsonFileWriter(mTmpFilePath + ".workbook");
        mWriter.Write("{");
        mWriter.WriteAttribute("VERSION", 1);
        mWriter.AddAttribute("RowCount", super.getRowsCount());
        mWriter.AddAttribute("ColumnCount", super.getColumnsCount());
        mWriter.AddAttribute("ExportSheetSize", super.Document.OlapCommand.getExportSheetSize());
        mWriter.AddAttribute("BorderColor", "#B7C8D9");
        mWriter.AddAttribute("Style", "Style.json");

        // Columns is written only if at least one width is a non-negative number; a zero width
        // counts.
        boolean hasWidth = false;
        int i = 0;
        int len = ColumnWidthList.length;
        for (; i < len; i++) {
            if (!Double.isNaN(ColumnWidthList[i]) && !(ColumnWidthList[i] < 0)) {
                hasWidth = true;
                break;
            }
        }

        if (hasWidth) {
            mWriter.Write(",\"Columns\":[");
            i = 0;
            len = ColumnWidthList.length;
            for (; i < len; i++) {
                double width = 0l;
                // Worked example: a width of 0 stays 0. A NaN or negative width is first taken as
                // 100, then becomes (100-13)/8 = 10.875, stored as 10.88. A width of 200 becomes
                // 23.38.
                if (ColumnWidthList[i] == 0.0) {
                    width = 0;
                } else {
                    if (Double.isNaN(ColumnWidthList[i]) || (ColumnWidthList[i] < 0)) {
                        width = 100;
                    } else {
                        width = Math.max(ColumnWidthList[i], 1);
                    }
                    // convert pixels to character width, rounded to two decimals
                    width = Math.round((width - 13.0) / 8.0 * 100) / 100.0;
                }
                if (i > 0) {
                    mWriter.Write(",");
                }
                mWriter.Write("{");
                mWriter.WriteAttribute("Index", i);
                mWriter.AddAttribute("Width", width);
                mWriter.Write("}");
            }
            mWriter.Write("]");
        }
        // WorkSheets lists the in-zip names "Sheet<n>.json" as JSON string literals, in creation
        // order.
        mWriter.Write(",\"WorkSheets\":[");

        i = 0;
        len = this.mWorkSheetFiles.Count();
        for (; i < len; i++) {
            KeyValueItem fileItem = this.mWorkSheetFiles.get(i);
            if (i > 0) {
                mWriter.Write(",");
            }
            mWriter.Write(JsonWriter.getJsonText(fileItem.Key + ".json"));
        }

        mWriter.Write("]");
        mWriter.Write("}");
        mWriter.Close();
    }

    /**
     * Deletes the base temporary path and the target file and swallows any exception, so this
     * error path never throws itself.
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

        File f = null;
    }

    /**
     * The row number within the current sheet; the header rows and OnEndRow advance it, and
     * BeginWorkSheet resets it to 0.
     */
    private int mXLS_ROW_INDEX = 0;

    protected void OnBeginRow(int idx) throws UnsupportedEncodingException, IOException {
        // A new sheet starts when idx is a positive multiple of RowCountPerSheet. With 1000 rows
        // per sheet, idx 1000 opens Sheet2 and idx 2000 opens Sheet3; idx 0 never splits, so
        // header rows only appear in Sheet1.
        if (idx > 0 && (idx % super.RowCountPerSheet == 0)) {
            this.EndWorkSheet();
            this.BeginWorkSheet(1 + idx / super.RowCountPerSheet);
        }
    }

    protected void OnEndRow(int idx) throws UnsupportedEncodingException, IOException {
        // Advancing after each row gives the next row's cells the next R value.
        mXLS_ROW_INDEX++;
    }


    protected boolean IsCalculateStyle() {
        return true;
    }

    /**
     * Picks a style name with this precedence: the cell's ConditionStyle, then the field's style
     * for this cell type, then info.Style. It then chooses a number, image or text representation
     * from the value type, registers the resolved style and appends the cell object.
     */
    protected void OnBeginCell(ExportCellInfo info, int idx) throws UnsupportedEncodingException, IOException {
        String cellType = "";
        int styleIndex = -1;
        int rowIndex = mXLS_ROW_INDEX;

        // A null cell still produces a placeholder object with empty text and no style, so column
        // positions stay filled.
        if (info == null) {
            this.writeEmptyCell(rowIndex, idx, null);
            return;
        }

        OlapField field = null;
        boolean hasStyle = false;
        String styleName = null;

        if (!Utility.IsNullOrEmpty(info.ConditionStyle)) {
            styleName = info.ConditionStyle;
            hasStyle = true;
        }

        if (!Utility.IsNullOrEmpty(info.FieldName)) {
            field = super.Document.getFieldByKeyOrName(info.FieldName);
        }

        // value type 1 is a number, 9 is an image
        switch (info.CellType) {
            case HeaderCell:
                // Grand-total and subtotal header cells both take HeaderTotalCellStyle; other
                // header cells take HeaderCellStyle.
                if (info.IsGrandTotal) {
                    if (!hasStyle && field != null && !Utility.IsNullOrEmpty(field.HeaderTotalCellStyle)) {
                        styleName = field.HeaderTotalCellStyle;
                        hasStyle = true;
                    }
                } else if (info.IsTotal) {
                    if (!hasStyle && field != null && !Utility.IsNullOrEmpty(field.HeaderTotalCellStyle)) {
                        styleName = field.HeaderTotalCellStyle;
                        hasStyle = true;
                    }
                } else {
                    if (!hasStyle && field != null && !Utility.IsNullOrEmpty(field.HeaderCellStyle)) {
                        styleName = field.HeaderCellStyle;
                        hasStyle = true;
                    }
                }

                if (!hasStyle) {
                    styleName = info.Style;
                }

                // Header cells always get a text style and type "s", whatever their value type.
                styleIndex = this.getTextStyle(info, field, this.getBoxStyle(styleName), "#FFE8F2FC");
                cellType = "s";

                break;
            case DataCell:
                if (!hasStyle) {
                    if (field != null && !Utility.IsNullOrEmpty(field.DataCellStyle)) {
                        styleName = field.DataCellStyle;
                    } else {
                        styleName = info.Style;
                    }
                }
                // When ValueType is 1, Number is read directly; the three data cases differ only
                // in the style field consulted and the default background passed on.
                if (info.CellValue.ValueType == 1) {
                    styleIndex = this.getNumberStyle(info, field, info.CellValue.Number.doubleValue(), this.getBoxStyle(styleName), "#FFFFFFFF");
                    cellType = "n";
                } else if (info.CellValue.ValueType == 9) {
                    styleIndex = this.getTextStyle(info, field, this.getBoxStyle(styleName), "#FFFFFFFF");
                    cellType = "g";
                } else {
                    styleIndex = this.getTextStyle(info, field, this.getBoxStyle(styleName), "#FFFFFFFF");
                    cellType = "s";
                }
                break;
            case TotalCell:
                if (!hasStyle) {
                    if (field != null && !Utility.IsNullOrEmpty(field.DataTotalCellStyle)) {
                        styleName = field.DataTotalCellStyle;
                    } else {
                        styleName = info.Style;
                    }
                }
                if (info.CellValue.ValueType == 1) {
                    styleIndex = this.getNumberStyle(info, field, info.CellValue.Number.doubleValue(), this.getBoxStyle(styleName), "#FFEEEEEE");
                    cellType = "n";
                } else if (info.CellValue.ValueType == 9) {
                    styleIndex = this.getTextStyle(info, field, this.getBoxStyle(styleName), "#FFEEEEEE");
                    cellType = "g";
                } else {
                    styleIndex = this.getTextStyle(info, field, this.getBoxStyle(styleName), "#FFEEEEEE");
                    cellType = "s";
                }
                break;
            case GrandTotalCell:
                if (!hasStyle) {
                    if (field != null && !Utility.IsNullOrEmpty(field.DataGrandTotalCellStyle)) {
                        styleName = field.DataGrandTotalCellStyle;
                    } else {
                        styleName = info.Style;
                    }
                }
                if (info.CellValue.ValueType == 1) {
                    styleIndex = this.getNumberStyle(info, field, info.CellValue.Number.doubleValue(), this.getBoxStyle(styleName), "#FFE3E3E3");
                    cellType = "n";
                } else if (info.CellValue.ValueType == 9) {
                    styleIndex = this.getTextStyle(info, field, this.getBoxStyle(styleName), "#FFE3E3E3");
                    cellType = "g";
                } else {
                    styleIndex = this.getTextStyle(info, field, this.getBoxStyle(styleName), "#FFE3E3E3");
                    cellType = "s";
                }
                break;
        }

        // The comma goes before each object except the first in the sheet, which keeps the sheet
        // array valid JSON.
        if (mDrawingCellCnt > 0) {
            mWriter.Write(",");
        }

        mWriter.Write("{");
        mWriter.WriteAttribute("R", rowIndex);
        mWriter.AddAttribute("C", idx);

        // Number cells get a numeric V and T set to 1. Image cells get an IMG object with name,
        // width and height taken from ExportImage and no V. All other cells get V from the text.
        if ("n".equals(cellType)) {
            mWriter.AddAttribute("V", info.CellValue.Number.doubleValue());
            mWriter.AddAttribute("T", 1);
        } else if ("g".equals(cellType)) {
            ExportImage image = new ExportImage(info.CellValue.Text);
            mWriter.Write(", \"IMG\":{");
            mWriter.WriteAttribute("S", image.Name);
            mWriter.AddAttribute("W", image.Width);
            mWriter.AddAttribute("H", image.Height);
            mWriter.Write("}");
        } else {
            mWriter.AddAttribute("V", info.CellValue.Text);
        }

        // Spans are written only when they cover more than one row or column.
        if (info.getRowSpan() > 1) {
            mWriter.AddAttribute("RS", info.getRowSpan());
        }
        if (info.getColSpan() > 1) {
            mWriter.AddAttribute("CS", info.getColSpan());
        }

        // styleIndex stays -1 if CellType matched none of the four cases, and then no S property
        // is written.
        if (styleIndex >= 0) {
            mWriter.AddAttribute("S", "S" + styleIndex);
        }
        mWriter.Write("}");

        mDrawingCellCnt++;
    }

    protected void OnEndCell(ExportCellInfo info, int idx) throws UnsupportedEncodingException, IOException {

    }

    /**
     * Unlike OnBeginCell, the given style name is written into S as it is, not as "S" plus an
     * index, and it is omitted when null or empty; OnBeginCell passes null.
     */
    protected void writeEmptyCell(int rowIndex, int colIndex, String styelName) throws UnsupportedEncodingException, IOException {
        if (mDrawingCellCnt > 0) {
            mWriter.Write(",");
        }

        mWriter.Write("{");

        mWriter.WriteAttribute("R", rowIndex);
        mWriter.AddAttribute("C", colIndex);
        mWriter.AddAttribute("V", "");
        if (!Utility.IsNullOrEmpty(styelName)) {
            mWriter.AddAttribute("S", styelName);
        }

        mWriter.Write("}");

        mDrawingCellCnt++;
    }

    private int getNumberStyle(ExportCellInfo cell, OlapField fld, double cellValue, BoxStyleItem boxStyle, String defaultBgColor) {
        // NaN and infinities are treated as 0 only for choosing the colour and the integer test;
        // OnBeginCell still writes the original value.
        if (Double.isInfinite(cellValue) || Double.isNaN(cellValue)) {
            cellValue = 0;
        }

        String fontColor = "";

        // Sign colours and formats come from fld.ExportFormat when there is one. OnBeginSave sets
        // ExportFormat only for data fields whose Format is non-empty.
        ExcelFormat fmt = fld != null ? fld.ExportFormat : null;
        // The font colour follows the value's sign: 0 uses ZeroColor, negative values MinusColor,
        // positive values PlusColor. Without a format or a matching colour it stays empty, and the
        // style constructor then falls back to the box style or black.
        if (fmt != null && cellValue == 0 && !Utility.IsNullOrEmpty(fmt.ZeroColor)) {
            fontColor = fmt.ZeroColor;
        } else if (fmt != null && cellValue < 0 && !Utility.IsNullOrEmpty(fmt.MinusColor)) {
            fontColor = fmt.MinusColor;
        } else if (fmt != null && cellValue > 0 && !Utility.IsNullOrEmpty(fmt.PlusColor)) {
            fontColor = fmt.PlusColor;
        }

        JsonTableCellStyle expStyle = new JsonTableCellStyle(boxStyle, fontColor);
        // A value counts as an integer when casting to int does not change it. For example, -3.0
        // gets the integer format and 2.5 gets the double format; values outside the int range
        // clamp in the cast and so take the double format.
        boolean isInteger = ((int) cellValue) * 1.0 == cellValue;
        if (fmt != null && isInteger) {
            expStyle.Format = fmt.getIntegerFormat();
        } else if (fmt != null) {
            expStyle.Format = fmt.getDoubleFormat();
        }

        // The alignment comes from the cell's own HorizonAlignment name when set. Otherwise it
        // comes from the field's header or data alignment, defaulting to left for header cells and
        // right for other cells.
        String horizon = "";
        if (cell.HorizonAlignment != null) {
            horizon = cell.HorizonAlignment.name().toLowerCase();
        } else {
            if (cell.CellType == enExportCellType.HeaderCell) {
                horizon = (fld == null || Utility.IsNullOrEmpty(fld.HeaderAlignment)) ? "left" : fld.HeaderAlignment.toLowerCase();
            } else {
                horizon = (fld == null || Utility.IsNullOrEmpty(fld.DataAlignment)) ? "right" : fld.DataAlignment.toLowerCase();
            }
        }

        // 0 = left, 1 = center, 2 = right
        if ("left".equals(horizon)) {
            expStyle.TextAlign = 0;
        } else if ("right".equals(horizon)) {
            expStyle.TextAlign = 2;
        } else {
            // Any value other than "left" or "right", such as "center" or an unrecognised name,
            // maps to 1.
            expStyle.TextAlign = 1;
        }

        // Unlike getTextStyle, the cell's own back colour is not consulted here: either the box
        // style's background or the default is used.
        if (Utility.IsNullOrEmpty(expStyle.BackgroundColor)) {
            expStyle.BackgroundColor = defaultBgColor;
        }

        // Stores the serialised style and returns the index that the cell references.
        return mCellStyleList.Add(expStyle.toString());
    }

    private int getTextStyle(ExportCellInfo cell, OlapField fld, BoxStyleItem boxStyle, String defaultBgColor) {
        // No colour override is passed, so the font colour comes from the box style or falls back
        // to black.
        JsonTableCellStyle expStyle = new JsonTableCellStyle(boxStyle, "");

        if (Utility.IsNullOrEmpty(expStyle.BackgroundColor)) {
            // The background is taken in this order: box style, then the cell's own back colour,
            // then the default for the cell type.
            expStyle.BackgroundColor = cell.getBackColor();
        }

        if (Utility.IsNullOrEmpty(expStyle.BackgroundColor)) {
            expStyle.BackgroundColor = defaultBgColor;
        }

        String horizon = "";
        if (cell.HorizonAlignment != null) {
            horizon = cell.HorizonAlignment.name().toLowerCase();
        } else {
            if (cell.CellType == enExportCellType.HeaderCell) {
                horizon = (fld == null || Utility.IsNullOrEmpty(fld.HeaderAlignment)) ? "left" : fld.HeaderAlignment.toLowerCase();
            } else {
                horizon = (fld == null || Utility.IsNullOrEmpty(fld.DataAlignment)) ? "right" : fld.DataAlignment.toLowerCase();
            }
        }

        if ("left".equals(horizon)) {
            expStyle.TextAlign = 0;
        } else if ("right".equals(horizon)) {
            expStyle.TextAlign = 2;
        } else {
            expStyle.TextAlign = 1;
        }

        return mCellStyleList.Add(expStyle.toString());
    }


    /**
     * Holds one resolved cell style and serialises it as a fragment of comma-prefixed JSON
     * properties.
     */
    public class JsonTableCellStyle {

        public JsonTableCellStyle() {
        }

        public JsonTableCellStyle(BoxStyleItem boxStyle, String fontColor) {
            if (boxStyle != null) {
                if (!Utility.IsNullOrEmpty(boxStyle.FontFamily)) {
                    this.FontFamily = boxStyle.FontFamily;
                }
                if (boxStyle.FontSize > 0) {
                    this.FontSize = boxStyle.FontSize;
                }
                // The font colour comes from the box style, a non-empty fontColor argument
                // overrides it, and black is used when both are empty.
                if (boxStyle.getFontColor() != null) {
                    this.FontColor = boxStyle.getFontColor().toString();
                }
                // An empty string, not null, is stored when the box style has no background, so
                // callers can test with IsNullOrEmpty and fill in their default.
                this.BackgroundColor = boxStyle.getBackgroundColor() != null ? boxStyle.getBackgroundColor().ToString() : "";
            }

            if (!Utility.IsNullOrEmpty(fontColor)) {
                this.FontColor = fontColor;
            }

            if (Utility.IsNullOrEmpty(this.FontColor)) {
                this.FontColor = "#000000";
            }
        }

        public String Key = "";
        public String BackgroundColor = "";
        public int FontSize = 0;
        public String FontFamily = "";
        public int TextAlign = 0;
        public String FontColor = "";
        public String Format = "";

        /**
         * Every property starts with a comma because OnEndSave writes this text right after the
         * "K" attribute inside an object. FontSize is omitted when it is 0, and the string values
         * pass through JsonFileWriter.escape.
         */
        public String toString() {
            StringBuffer sbText = new StringBuffer();
            sbText.append(",\"BackgroundColor\":\"" + JsonFileWriter.escape(this.BackgroundColor) + "\"");
            if (this.FontSize > 0) {
                sbText.append(",\"FontSize\":" + this.FontSize);
            }
            sbText.append(",\"FontFamily\":\"" + JsonFileWriter.escape(this.FontFamily) + "\"");
            sbText.append(",\"TextAlign\":" + this.TextAlign);
            sbText.append(",\"FontColor\":\"" + JsonFileWriter.escape(this.FontColor) + "\"");
            sbText.append(",\"Format\":\"" + JsonFileWriter.escape(this.Format) + "\"");

            return sbText.toString();
        }

    }
}
