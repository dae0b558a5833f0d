/*
 * Turns a pivot document into a flat grid of header and data cells and streams it, row by row and
 * cell by cell, to output hooks that concrete subclasses implement. Export sizes the grid from the
 * field and data counts, calls OnBeginSave, builds the column-header block in the shared Table
 * array, calls OnCalculateEnd, then walks every grid row. On reaching the first data row it swaps
 * Table for a narrower array holding only row-header cells, while data cells are computed one at a
 * time from the document and handed to OnBeginCell and OnEndCell. Header spans come from walking
 * each leaf header up to its root and widening every ancestor the walk revisits. Cancellation,
 * service-time and memory checks set an error on the document, each stage returns early on
 * HasError, and static helpers manage a cached box-style file and write the reply that points to
 * the finished export file.
 */
package com.gallarel.olap.export;

import com.gallarel.common.XMatrix;
import com.gallarel.olap.IDisposable;
import com.gallarel.olap.cache.CacheConfigManager;
import com.gallarel.olap.connect.WebRequest;
import com.gallarel.olap.data.DataException;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.data.io.FileSystemHelper;
import com.gallarel.olap.data.io.TextFileHelper;
import com.gallarel.olap.exception.FieldNotFoundException;
import com.gallarel.olap.exception.FileIOException;
import com.gallarel.olap.exception.warning.RecodeLimitException;
import com.gallarel.olap.exception.warning.ServiceTimeOutException;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.HeaderCellInfo;
import com.gallarel.olap.model.JsonWriter;
import com.gallarel.olap.model.MultiHeaderCell;
import com.gallarel.olap.model.OlapDocument;
import com.gallarel.olap.model.OlapField;
import com.gallarel.olap.service.ServiceVariables;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;
import java.util.Vector;

public abstract class Exporter implements IDisposable
{
    // [맴버변수] 전체 열, 행의 수
    private int mColumnsCount = 0;
    /**
     * mColumnsCount is the grid width, row-header columns plus data columns; mRowsCount is the
     * grid height, column-header rows plus data rows.
     */
    private int mRowsCount = 0;
    // [맴버변수] 전체 헤더 열, 행의 수
    private int mHeaderColumnsCount = 0;
    /**
     * mHeaderColumnsCount counts the leading grid rows taken by column headers and
     * mHeaderRowsCount the leading grid columns taken by row headers; in the default layout both
     * are at least 1.
     */
    private int mHeaderRowsCount = 0;
    // [맴버변수] 전체 Table
    private ExportCellInfo Table[][] = null;
    /**
     * Table holds header cells only: Export sizes it [column-header rows][all columns], and
     * writeTable later replaces it with [all rows][row-header columns]; positions covered by
     * another cell's span can stay null. CurrentRow and CurrentColumn mirror the loop position in
     * writeTable so hooks can read it.
     */
    protected int CurrentRow = 0;
    protected int CurrentColumn = 0;

    // [맴버변수] 전체 WorkSheet 수, WorkSheet 1개에 나오는 최대 Row 수
    private int mWorkSheetCount = 0;
    /**
     * Default only; Export overwrites it with the command's export sheet size before computing
     * mWorkSheetCount.
     */
    protected int RowCountPerSheet = 1000000;

    // [맴버변수] 셀들의 Width List을 구하기 위한 것
    public boolean DisableRowHeaderMerge = false;
    /**
     * ColumnWidthList is filled only by CalculateCellsWidths, one entry per grid column, with
     * unreached entries left NaN. DisableRowHeaderMerge is reset to false by Export before
     * OnBeginSave, so a subclass that wants it must set it in OnBeginSave or a later hook that
     * runs before the first data row.
     */
    public double ColumnWidthList[];

    protected boolean HasFilter = false;
    // 내보내기 대상 Document Instance
    public OlapDocument Document = null;
    // [속성] BoxStyle List
    public BoxStyleList BoxStyleList = null;

    // [속성] 셀들의 Width List을 구하기 위한 Point <-> Pixel 매핑 데이터
    private TreeMap<Integer, Double> mPointPxels = null;

    // ======================================
    // 데이터 테이블 생성 및 Export 프로세스 시작
    // ======================================
    public void Export(OlapDocument doc) throws DataException, FieldNotFoundException, RecodeLimitException, Exception
    {
        // 사용자 메니저 객체 등록
        this.Document = doc;
        // Table 행, 열 값 설정하기
        if (this.Document.getUseMultiHeaderLayout())
        {
            // Multi-header layout: the column-header block is as tall as the layout's row count
            // rather than one row per column field.
            this.mHeaderRowsCount = Math.max(1, this.Document.RowFields.Count());
            this.mColumnsCount = this.mHeaderRowsCount + this.Document.ColumnsCount;
            this.mHeaderColumnsCount = this.Document.MultiHeaderLayout.getRowCount();
            this.mRowsCount = this.mHeaderColumnsCount + this.Document.RowsCount;
        }
        else
        {
            // Default layout: one header column per row field and one header row per column field,
            // each at least 1 so an empty axis still gets a caption column or row. Example: 2 row
            // fields, 3 column fields, 5 data columns and 10 data rows give a 7-column, 13-row
            // grid.
            this.mHeaderRowsCount = Math.max(1, this.Document.RowFields.Count());
            this.mColumnsCount = this.mHeaderRowsCount + this.Document.ColumnsCount;
            this.mHeaderColumnsCount = Math.max(1, this.Document.ColumnFields.Count());
            this.mRowsCount = this.mHeaderColumnsCount + this.Document.RowsCount;
        }
        // 데이터 테이블 생성
        this.Table = new ExportCellInfo[this.mHeaderColumnsCount][this.mColumnsCount];

        // The sheet size must be set before the sheet count below, and it comes from the
        // document's command rather than the field default.
        this.RowCountPerSheet = Document.OlapCommand.getExportSheetSize();

        // 1개 Sheet내 Row수에 따른 자동 Sheet Count 구하기
        this.mWorkSheetCount = 1;
        // Reset on every Export call so a value set during an earlier export by this instance does
        // not carry over.
        this.DisableRowHeaderMerge = false;
        // When mRowsCount is 0 the sheet count stays at 1.
        if (this.mRowsCount > 0)
        {
            // Ceiling division of grid rows by rows per sheet. Example: 2,500,001 rows at
            // 1,000,000 per sheet gives 2 here, the remainder 500,001 is positive, so the count
            // becomes 3; exactly 2,000,000 rows stays at 2.
            this.mWorkSheetCount = this.mRowsCount / this.RowCountPerSheet;
            if ((this.mRowsCount - (this.mWorkSheetCount * this.RowCountPerSheet)) > 0)
            {
                this.mWorkSheetCount++;
            }
        }

        // Export File 생성 시작
        this.OnBeginSave();
        // Each stage checks the document's error state so a failure or cancellation stops later
        // hooks; on that path OnEndSave is skipped and Table stays allocated.
        if (this.Document.HasError())
        {
            return;
        }

        // Table 데이터 생성
        makeTable();
        if (this.Document.HasError())
        {
            return;
        }

        // 계산 종료 이벤트 발생
        this.OnCalculateEnd();

        // 전체 내용 쓰기
        writeTable();
        // writeTable returns early with an error set when the row-header area exceeds the memory
        // limit or a periodic cancellation or memory check fires.
        if (this.Document.HasError())
        {
            return;
        }

        // Export File 생성 종료
        this.OnEndSave();
        // Releases the header grid once all hooks have consumed it.
        this.Table = null;
    }

    /**
     * Runs only the begin and end save hooks, without sizing, building or walking a grid, so all
     * content comes from what the subclass writes in those hooks.
     */
    public void ExportData(OlapDocument doc) throws DataException, FieldNotFoundException, RecodeLimitException, Exception
    {
        // 사용자 메니저 객체 등록
        this.Document = doc;

        // Export File 생성 시작
        this.OnBeginSave();

        this.OnEndSave();
    }

    // ===============================
    // Export할 Sheet 갯수를 구한다.
    // ===============================
    protected int getWorkSheetCount()
    {
        // Only meaningful after Export has run; before that it is 0.
        return this.mWorkSheetCount;
    }

    // ================
    // BoxStyle 삭제(갱신용)
    // ================
    public static void DeleteBoxStyle()
    {
        // Removes the cached box-style file so the next ReadBoxStyle or getBoxStyleFile call
        // rebuilds it; every exception is swallowed, so a failed delete goes unnoticed.
        try
        {
            LogManager.WriteLog("REMOVE i-AUD BoxStyle");
            String outputPath = ServiceVariables.CACHE_ROOT_PATH + File.separator + "BOXSTYLE.XML";
            File f = new File(outputPath);
            if (f.exists() && f.isFile())
            {
                f.delete();
            }
        }
        catch (Exception ex)
        {

        }
    }

    // ================
    // BoxStyle 설정하기
    // ================
    public void ReadBoxStyle()
    {
        WebRequest request = null;
        String outputPath = ServiceVariables.CACHE_ROOT_PATH + File.separator + "BOXSTYLE.XML";
        try
        {
            // A new list is created on every call, so even when loading fails BoxStyleList is
            // non-null and getBoxStyle keeps delegating to it.
            this.BoxStyleList = new BoxStyleList();
            this.BoxStyleList.setDefaultFontStyle(Document.getDefaultFontName(), Document.getDefaultFontSize());
            // 파일이 없거나 만료 시, 서버에서 다시 받기
            File f = new File(outputPath);
            if (f.exists() && f.isFile())
            {
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                c.add(Calendar.MINUTE, -60);
                long minDate = c.getTime().getTime();
                // The cached file is reused if modified within the last 60 minutes; an older one
                // is deleted and downloaded again. Example: a file written 45 minutes ago is
                // parsed and the method returns without any request.
                if (f.lastModified() >= minDate)
                {
                    this.BoxStyleList.Parse(TextFileHelper.ReadAllText(outputPath));
                    return;
                }
                else
                {
                    f.delete();
                }
            }

            request = new WebRequest(0);
            // Builds the download address from the data-service URL up to its "/servlet/" segment;
            // if that segment is missing, indexOf returns -1, substring throws and the catch below
            // runs.
            request.Connect(ServiceVariables.DATA_SERVICE_URL.substring(0, ServiceVariables.DATA_SERVICE_URL.indexOf("/servlet/")) + "/servlet/DataSet.maf");
            LogManager.WriteLog("Download i-CANVAS 6.0 Box Style(START)");
            // The response is parsed only when the download reports success; otherwise the list
            // keeps just the default font set above.
            if (request.DownloadWebContent("_WORK_TYPE_=BOXSTYLE", this.Document.COMMAND_UNIQUE_KEY, outputPath))
            {
                this.BoxStyleList.Parse(TextFileHelper.ReadAllText(outputPath));
            }
            LogManager.WriteLog("Download i-CANVAS 6.0 Box Style(END)");
        }
        catch (Exception ex)
        {
            // Any failure deletes the cache file, so a partial download is not reused within the
            // freshness window.
            FileSystemHelper.RemoveFile(outputPath);
            LogManager.WriteLog("ExcelXExport.ReadStyle(Exception)", ex);
        }
        finally
        {
            request = null;
        }
    }

    // ================
    // BoxStyle 설정파일 구하기
    // ================
    public static void getBoxStyleFile()
    {
        // Seeds the cache path from the report folder's studio box-style file unless the cached
        // copy is under 30 minutes old, a shorter window than the 60 minutes ReadBoxStyle accepts;
        // exceptions are swallowed.
        try
        {
            String outputPath = ServiceVariables.CACHE_ROOT_PATH + File.separator + "BOXSTYLE.XML";
            File f = new File(outputPath);
            if (f.exists() && f.isFile())
            {
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                c.add(Calendar.MINUTE, -30);
                long minDate = c.getTime().getTime();
                if (f.lastModified() >= minDate)
                {
                    return;
                }
                else
                {
                    f.delete();
                }
            }

            // If this source file does not exist, no cache file is created and a later
            // ReadBoxStyle falls back to downloading.
            String path = XMatrix.PATH_REPORTPATH + File.separatorChar + "STUDIO_BOXSTYLE.xml";
            File file = new File(path);
            if (file.exists())
            {
                FileSystemHelper.CopyFile(path, outputPath);
            }
        }
        catch (Exception ex)
        {

        }
    }

    // ====================================================
    // i-AUD 호환 - Style Key로 BoxStyle 정보 구하기
    // ====================================================
    public BoxStyleItem getBoxStyle(String key)
    {
        // Returns null when ReadBoxStyle has not been called on this exporter.
        if (this.BoxStyleList != null)
        {
            return this.BoxStyleList.getStyle(key);
        }
        return null;
    }

    // ===========================
    // 전체 Column 수 구하기
    // ===========================
    protected int getColumnsCount()
    {
        return this.mColumnsCount;
    }

    // ===========================
    // 전체 Row 수 구하기
    // ===========================
    protected int getRowsCount()
    {
        return this.mRowsCount;
    }

    // ===========================
    // Header Column 전체 열 수 구하기
    // ===========================
    protected int getHeaderColumnsCount()
    {
        return this.mHeaderColumnsCount;
    }

    // ===========================
    // Header Row 전체 행 수 구하기
    // ===========================
    protected int getHeaderRowsCount()
    {
        return this.mHeaderRowsCount;
    }

    // ==========================================================================
    // Pixel 값에 대한 Excel Column Width 값을 구한다.
    // ==========================================================================
    public double getColumnWidthFromPixel(int width)
    {
        // Non-positive widths map to 0, and anything past 806 pixels is clamped to 850 without
        // consulting the table.
        if (width <= 0)
        {
            return 0;
        }
        if (width > 806)
        {
            return 850;
        }
        // Results are memoised per pixel width for the life of this exporter, so a successful
        // lookup reads the resource only once per width.
        if (this.mPointPxels == null)
        {
            this.mPointPxels = new TreeMap<Integer, Double>();
        }
        if (this.mPointPxels.containsKey(width))
        {
            return this.mPointPxels.get(width);
        }

        InputStream inputStream = null;
        try
        {
            // The resource holds one 4-byte integer per pixel width, so the entry for width w
            // starts at byte w*4. Example: width 10 skips 40 bytes and reads bytes 40 to 43.
            inputStream = this.getClass().getResourceAsStream("/excel/PIXEL_COLUMN_WIDTH_TABLE.BIN");

            byte[] bytes = new byte[4];
            inputStream.skip(width * 4);
            int readValue = 0;
            if (inputStream.read(bytes) > 0)
            {
                // ByteBuffer reads big-endian by default; the stored integer is scaled by 0.01, so
                // a read value v yields v*0.01.
                readValue = ByteBuffer.wrap(bytes).getInt();
                this.mPointPxels.put(width, readValue * 0.01);
                return readValue * 0.01;
            }
            // If nothing could be read, the pixel width itself is returned and nothing is cached.
            return width;
        }
        catch (Exception ex)
        {
            // A missing resource makes getResourceAsStream return null so skip throws and the
            // method returns -1; this result is not cached either.
            return -1;
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Builds ColumnWidthList with row-field widths first, then one width per visible leaf column;
     * it reads mColumnsCount, so it only gives a usable array after Export has sized the grid.
     */
    protected void CalculateCellsWidths()
    {
        // 전체 컬럼 width 설정
        this.ColumnWidthList = new double[this.mColumnsCount];
        for (int i = 0; i < this.mColumnsCount; i++)
        {
            this.ColumnWidthList[i] = Double.NaN;
        }

        // 고정된 row 컬럼 width
        int idx = 0;
        // Without row fields, the single row-header column Export reserves gets a fixed width of
        // 100.
        if (this.Document.RowFields.Count() > 0)
        {
            for (int i = 0, len = this.Document.RowFields.Count(); i < len; i++)
            {
                this.ColumnWidthList[idx] = ((OlapField) this.Document.RowFields.get(i)).Width;
                idx++;
            }
        }
        else
        {
            this.ColumnWidthList[idx] = 100;
            idx++;
        }

        // All Mesaure Field Column일 경우, Row Layout인 경우는 각 측정값에 대해 각각 컬럼width를 설정해야 한다.
        // MeasuresFieldArea 2 : Column 영역
        boolean readMeasureFieldColumn = false;
        // Set when measures sit in the column area (area 2) but are not the last column field, so
        // a leaf's width must come from its measures ancestor rather than from the leaf.
        if (this.Document.MeasuresField != null && this.Document.MeasuresFieldArea == 2
            && !this.Document.MeasuresField.Key.equals(this.Document.ColumnFields.get(this.Document.ColumnFields.Count() - 1).Key))
        {
            readMeasureFieldColumn = true;
        }

        // Row Layout인 경우에 측정 데이터들의 width 설정
        ArrayList<HeaderCellInfo> leafNodes = this.Document.RootColumn.LeafNodes;
        for (int c = 0, len = leafNodes.size(); c < len; c++)
        {
            HeaderCellInfo info = leafNodes.get(c);
            if (info.Field != null)
            {
                if (readMeasureFieldColumn)
                {
                    // Walks from the leaf up to the root; each measures-area ancestor overwrites
                    // the slot, so the one nearest the root wins, and with none found the slot
                    // stays NaN.
                    HeaderCellInfo parent = info;
                    while (parent != null)
                    {
                        // Area 4 : Measures 영역
                        if (parent.Field != null && parent.Field.Area == 4)
                        {
                            this.ColumnWidthList[idx] = parent.Field.Width;
                        }
                        parent = parent.Parent;
                    }
                }
                else
                {
                    this.ColumnWidthList[idx] = info.Field.Width;
                }
            }
            else
            {
                // Leaves with no field get a fixed width of 100.
                this.ColumnWidthList[idx] = 100;
            }
            idx++;
        }
    }

    // ====================================================
    // 전체 Table에 대한 데이터 생성(Column, Row Area, 셀 데이터)
    // ====================================================
    private void makeTable() throws DataException, ServiceTimeOutException
    {
        // 먼저 Column Area를 생성
        LogManager.WriteLog("Exporter.writeColumnArea(START)");

        // Table[0][0] 셀에 데이터 영역
        if (this.mHeaderColumnsCount > 1)
        {
            // With more than one column-header row, one blank corner cell at [0][0] spans all
            // row-header columns and every header row but the last; the positions it covers stay
            // null.
            ExportCellInfo cell = new ExportCellInfo();
            this.Table[0][0] = cell;
            cell.CellType = enExportCellType.HeaderCell;
            cell.CellValue = new DataCellValue("");
            cell.setColSpan(this.mHeaderRowsCount);
            cell.setRowSpan(this.mHeaderColumnsCount - 1);
            cell.Style = this.Document.Style.ColsCellStyle;
            cell.setBackColor(this.Document.Style.ColsCellColor);
        }

        // Header 마지막 행에 Row Field 이름 셀
        for (int c = 0; c < this.mHeaderRowsCount; c++)
        {
            // The last column-header row carries one row-field caption per row-header column; with
            // no row fields the single reserved column gets an empty caption.
            ExportCellInfo cell = new ExportCellInfo();
            this.Table[this.mHeaderColumnsCount - 1][c] = cell;
            cell.CellType = enExportCellType.HeaderCell;
            if (this.Document.RowFields.Count() > c)
            {
                OlapField fld = (OlapField) this.Document.RowFields.get(c);
                cell.CellValue = new DataCellValue(fld.Value);
                cell.Width = fld.Width;
            }
            else
            {
                cell.CellValue = new DataCellValue("");
            }
            cell.Style = Document.Style.ColsCellStyle;
            cell.setBackColor(this.Document.Style.ColsCellColor);
            cell.HorizonAlignment = enHorizonAlignment.Center;
        }

        // 전체 행,열 데이터 구하기 요청시, 상태 체크 기능
        if (CacheConfigManager.IsCanceled(this.Document.COMMAND_UNIQUE_KEY))
        {
            // A cancelled command ends the build with an error message that Export detects through
            // HasError.
            this.Document.setErrorMessage("Canceled..");
            return;
        }

        // 추출시 제한시간 체크
        this.Document.IsExpiredServiceTime();

        // Fills the remaining header rows for the data columns; row headers are built later,
        // inside writeTable.
        this.writeColumnArea();

        if (CacheConfigManager.IsCanceled(this.Document.COMMAND_UNIQUE_KEY))
        {
            this.Document.setErrorMessage("Canceled..");
            return;
        }
        // The memory check runs after the header walk; exceeding it sets the out-of-memory message
        // and returns before the end log line.
        if (Utility.IsExceedLimitOfMaxMemory())
        {
            this.Document.setErrorMessage(Utility.getOutOfMemoryExceptionMessage());
            return;
        }

        LogManager.WriteLog("Exporter.writeColumnArea(END)");
    }

    // ================================================
    // 숨김이 없는 Column Header 영역에 대한 데이터 생성
    // ================================================
    private void writeColumnArea()
    {
        // Multi-header layout: cells come straight from the layout rows instead of the column
        // header tree, and a cell's ColIdx gives its data column, or its position in the row when
        // it is -1.
        if (this.Document.getUseMultiHeaderLayout())
        {
            for (int r = 0; r < this.Document.MultiHeaderLayout.getRowCount(); r++)
            {
                Vector<MultiHeaderCell> headerRow = this.Document.MultiHeaderLayout.getRow(r);
                for (int c = 0, cols = this.Document.MultiHeaderLayout.getColumnCount(r); c < cols; c++)
                {
                    MultiHeaderCell hCell = headerRow.get(c);
                    int cellIdx = hCell.ColIdx;
                    if (cellIdx == -1)
                    {
                        cellIdx = c;
                    }
                    ExportCellInfo cell = new ExportCellInfo();
                    // Placed at layout row r, shifted right past the row-header columns.
                    this.Table[r][this.mHeaderRowsCount + cellIdx] = cell;
                    cell.CellType = enExportCellType.HeaderCell;
                    cell.CellValue = new DataCellValue(hCell.Text);

                    // Header Cell Align = "Left, Center, Right", Data Cell Align = "Auto"
                    if ("Center".equals(hCell.HAlign))
                    {
                        cell.HorizonAlignment = enHorizonAlignment.Center;
                    }
                    else if ("Right".equals(hCell.HAlign))
                    {
                        cell.HorizonAlignment = enHorizonAlignment.Right;
                    }
                    else
                    {
                        cell.HorizonAlignment = enHorizonAlignment.Left;
                    }

                    // Spans are copied from the layout as given; the positions they cover are not
                    // cleared here.
                    cell.setColSpan(hCell.ColSpan);
                    cell.setRowSpan(hCell.RowSpan);
                    cell.Style = Document.Style.ColsCellStyle;

                    // BackColor가 없을 경우 default색상 적용
                    if (!Utility.IsNullOrEmpty(hCell.BackColor))
                    {
                        cell.setBackColor(hCell.BackColor);
                    }
                    else
                    {
                        cell.setBackColor(Document.Style.ColsCellColor);
                    }
                }
                // empty data cells
                for (int c = 0, cols = this.mColumnsCount - this.mHeaderRowsCount; c < cols; c++)
                {
                    // Every data-column slot in this row that no layout cell claimed, including
                    // slots under another cell's span, gets a blank header cell, so this layout
                    // leaves no null in its header rows.
                    if (this.Table[r][this.mHeaderRowsCount + c] == null)
                    {
                        ExportCellInfo cell = new ExportCellInfo();
                        cell.CellType = enExportCellType.HeaderCell;
                        cell.CellValue = new DataCellValue();
                        cell.Style = Document.Style.ColsCellStyle;
                        cell.setBackColor(Document.Style.ColsCellColor);
                        cell.HorizonAlignment = enHorizonAlignment.Left;
                        this.Table[r][this.mHeaderRowsCount + c] = cell;
                    }
                }

            }
            // The multi-header path ends here and the column header tree is not consulted.
            return;
        }
        ArrayList<HeaderCellInfo> fullPath;
        ArrayList<HeaderCellInfo> leafNodes = this.Document.RootColumn.LeafNodes;

        // leafNodes은 화면에 보이는 마지막 자식 노드 List이다.
        for (int r = 0, rows = leafNodes.size(); r < rows; r++)
        {
            // A fresh path per leaf; readColumnHeaders fills it from the leaf upward, creating
            // export nodes on first sight and widening those met by earlier leaves.
            fullPath = new ArrayList<HeaderCellInfo>();
            // LeafNode의 최상위까지 거슬러 올라가는 점화식
            this.readColumnHeaders(fullPath, leafNodes.get(r));

            for (int c = 0, cols = fullPath.size(); c < cols; c++)
            {
                HeaderCellInfo info = fullPath.get(c);
                // Handled makes each header node be placed once, at the column of the first leaf
                // under it; later leaves only widen it. Example: a parent P over leaves A and B is
                // placed with A at data column 0, and B's walk adds one to P's column span.
                if (!info.ExportNode.Handled)
                {
                    info.ExportNode.Handled = true;
                    ExportCellInfo cell = info.ExportNode.getExportCell();
                    // Depth set by readColumnHeaders picks the header row; r is the leaf index,
                    // which is also the data column index.
                    this.Table[info.ExportNode.Depth][this.mHeaderRowsCount + r] = cell;
                    cell.CellType = enExportCellType.HeaderCell;
                    cell.CellValue = new DataCellValue(info.getDisplayValue(true)); // 모든 데이터 사용
                    cell.IsTotal = info.IsTotal;
                    cell.IsGrandTotal = info.IsGrandTotal;
                    cell.HorizonAlignment = enHorizonAlignment.Left;
                    if (info.Field != null)
                    {
                        cell.Width = info.Field.Width;
                        cell.FieldName = info.Field.Name;
                        try
                        {
                            // An unknown or null alignment name makes valueOf throw, which is
                            // ignored so Left stays.
                            cell.HorizonAlignment = enHorizonAlignment.valueOf(info.Field.HeaderAlignment);
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    // The subtotal style is checked first, so it wins when a header is flagged as
                    // both subtotal and grand total.
                    if (cell.IsTotal)
                    {
                        cell.Style = this.Document.Style.ColsTotalCellStyle;
                        cell.setBackColor(this.Document.Style.ColsTotalCellColor);
                    }
                    else if (cell.IsGrandTotal)
                    {
                        cell.Style = this.Document.Style.ColsGrandTotalCellStyle;
                        cell.setBackColor(this.Document.Style.ColsGrandTotalCellColor);
                    }
                    else
                    {
                        cell.Style = this.Document.Style.ColsCellStyle;
                        cell.setBackColor(this.Document.Style.ColsCellColor);
                    }
                    // A non-empty custom-dimension style key overrides whichever total or normal
                    // style was chosen above.
                    if (info.IsCustomDimension && info.CustomDimension != null)
                    {
                        if (!Utility.IsNullOrEmpty(info.CustomDimension.HeaderCellStyleKey))
                        {
                            cell.Style = info.CustomDimension.HeaderCellStyleKey;
                        }
                        // 자식이 있는 경우 RowSpan 설정
                        if (info.HasChildren())
                        {
                            // A custom-dimension header with children gets a row span from the
                            // field count. Example: 4 column fields and AreaIndex 1 give max(1,
                            // 4-1-1) = 2 rows.
                            int rowspan = Math.max(1, this.Document.ColumnFields.Count() - 1 - info.Field.AreaIndex);
                            cell.setRowSpan(rowspan);
                        }
                    }
                }
            }
        }
    }

    // ================================================================================
    // LeafNode의 최상위까지 거슬러 올라가는 점화식(Column Header 영역에 대한 Row 데이터 구하기
    // ================================================================================
    private void readColumnHeaders(ArrayList<HeaderCellInfo> path, HeaderCellInfo cell)
    {
        // Recursion from the leaf toward the root: the first visit to a header creates its export
        // node, and each later visit from another leaf widens its column span by one.
        if (cell != null && !cell.IsRoot)
        {
            if (cell.ExportNode == null)
            {
                cell.ExportNode = new ExportHeaderNode(new ExportCellInfo());
            }
            else
            {
                cell.ExportNode.IncrementColumnSpan();
            }
            path.add(cell);
            this.readColumnHeaders(path, cell.Parent);
            return;
        }
        // Reached at the root or a null parent; path is in leaf-first order at this point, so
        // index 0 is the leaf.
        HeaderCellInfo leafNode = path.get(0);
        // 최상위 데이터 부터 역순으로 읽한다...
        ArrayList<HeaderCellInfo> result = new ArrayList<HeaderCellInfo>();
        for (int i = path.size() - 1; i >= 0; i--)
        {
            result.add(path.get(i));
        }
        // The reversal only rebinds this local reference; the caller's list stays leaf-first,
        // which writeColumnArea tolerates because it places cells by Depth, not by list order.
        path = result;
        // A branch shallower than the header block: nodes take their distance from the root as
        // Depth, and only total or grand-total nodes on it are stretched downward.
        if (path.size() < this.mHeaderColumnsCount)
        {
            // case 2) measure header field가 중간에 나오는 경우임...이 경우에는 measure header field row가 최하위라에 나와야 한다.
            for (int i = 0, len = path.size(); i < len; i++)
            {
                HeaderCellInfo info = path.get(i);
                info.ExportNode.Depth = i;
                if (info.IsTotal || info.IsGrandTotal)
                {
                    // With a measure leaf, the total stretches to the second-to-last header row
                    // and the leaf moves to the last row. Example: 3 header rows and path [Total,
                    // Measure]: j runs once, so Total covers rows 0 and 1 and Measure gets Depth
                    // 2.
                    if (leafNode.IsMeasureHeader())
                    {
                        if (!info.ExportNode.SpanUpdate && !leafNode.equals(info))
                        {
                            for (int j = i + 1; j < this.mHeaderColumnsCount - 1; j++)
                            {
                                info.ExportNode.IncrementRowSpan();
                            }
                            // SpanUpdate keeps the stretch from being added again when later
                            // leaves under the same total walk this path.
                            info.ExportNode.SpanUpdate = true;
                        }
                        leafNode.ExportNode.Depth = this.mHeaderColumnsCount - 1;
                    }
                    else
                    {
                        // Without a measure leaf the total stretches to the last header row.
                        // Example: 3 header rows and path [GrandTotal]: j = 1 and 2 add two rows,
                        // so it covers rows 0 to 2.
                        if (!info.ExportNode.SpanUpdate)
                        {
                            for (int j = i + 1; j < this.mHeaderColumnsCount; j++)
                            {
                                info.ExportNode.IncrementRowSpan();
                            }
                            info.ExportNode.SpanUpdate = true;
                        }
                    }
                }
            }
            return;
        }
        // case 1) 그대로 적용
        for (int i = 0, len = path.size(); i < len; i++)
        {
            HeaderCellInfo info = path.get(i);
            // Full-depth paths place each node at its distance from the root.
            info.ExportNode.Depth = i;
        }
    }

    // ==========================================
    // + Column Header 제외된 Row Header 영역에 대한 데이터 생성
    // ==========================================
    private void writeRowArea()
    {
        Date dtLogTime = new Date(); // 처리시간 구하기
        LogManager.WriteLog("Exporter.writeRowArea(START)");

        Vector<HeaderCellInfo> fullPath;
        // Mirrors the column logic: leaf i is data row i, placed at grid row mHeaderColumnsCount +
        // i, and each node's Depth picks its row-header column.
        ArrayList<HeaderCellInfo> leafNodes = this.Document.RootRow.LeafNodes;
        // leafNodes은 화면에 보이는 마지막 자식 노드 List이다.
        for (int i = 0, len = leafNodes.size(); i < len; i++)
        {
            fullPath = new Vector<HeaderCellInfo>();
            // LeafNode의 최상위까지 거슬러 올라가는 점화식
            this.readRowHeaders(fullPath, leafNodes.get(i));

            for (int j = 0, len2 = fullPath.size(); j < len2; j++)
            {
                HeaderCellInfo info = fullPath.get(j);
                // With DisableRowHeaderMerge set, every leaf rewrites its whole path instead of
                // only the first occurrence, so each data row gets a cell in every row-header
                // column its path reaches.
                if (!info.ExportNode.Handled || DisableRowHeaderMerge)
                {
                    info.ExportNode.Handled = true;
                    ExportCellInfo cell = info.ExportNode.getExportCell();
                    // Writes into the narrower Table that writeTable allocated just before calling
                    // here; the column-header cells are no longer in it.
                    this.Table[this.mHeaderColumnsCount + i][info.ExportNode.Depth] = cell;
                    cell.CellType = enExportCellType.HeaderCell;
                    cell.CellValue = new DataCellValue(info.getDisplayValue(true)); // 모든 데이터 사용
                    cell.IsTotal = info.IsTotal;
                    cell.IsGrandTotal = info.IsGrandTotal;
                    cell.HorizonAlignment = enHorizonAlignment.Left;
                    if (info.Field != null)
                    {
                        cell.Width = info.Field.Width;
                        cell.FieldName = info.Field.Name;
                        // Aligment Types : Left, Center, Right, Auto
                        try
                        {
                            cell.HorizonAlignment = enHorizonAlignment.valueOf(info.Field.HeaderAlignment);
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    // As with column headers, the subtotal style is checked before the grand-total
                    // style.
                    if (cell.IsTotal)
                    {
                        cell.Style = this.Document.Style.RowsTotalCellStyle;
                        cell.setBackColor(this.Document.Style.RowsTotalCellColor);
                    }
                    else if (cell.IsGrandTotal)
                    {
                        cell.Style = this.Document.Style.RowsGrandTotalCellStyle;
                        cell.setBackColor(this.Document.Style.RowsGrandTotalCellColor);
                    }
                    else
                    {
                        cell.Style = this.Document.Style.RowsCellStyle;
                        cell.setBackColor(this.Document.Style.RowsCellColor);
                    }
                    if (info.IsCustomDimension && info.CustomDimension != null)
                    {
                        if (!Utility.IsNullOrEmpty(info.CustomDimension.HeaderCellStyleKey))
                        {
                            cell.Style = info.CustomDimension.HeaderCellStyleKey;
                        }
                        // 자식이 없는 Measures Field의 경우....Spanning이 필요하다....
                        if (!info.HasChildren())
                        {
                            if (!this.DisableRowHeaderMerge)
                            {
                                // A custom-dimension header without children spans right across
                                // the remaining row-header columns, but only when merging is
                                // enabled. Example: 3 row fields and AreaIndex 1 give max(1, 3-1)
                                // = 2 columns.
                                int colspan = Math.max(1, this.Document.RowFields.Count() - info.Field.AreaIndex);
                                cell.setColSpan(colspan);
                            }
                        }
                    }
                }
            }
        }
        // Memory check after all row headers are built; the error set here stops writeTable at the
        // first data row.
        if (Utility.IsExceedLimitOfMaxMemory())
        {
            this.Document.setErrorMessage(Utility.getOutOfMemoryExceptionMessage());
            return;
        }
        LogManager.WriteTimeLog(dtLogTime, "Exporter.writeRowArea(END)");
    }

    // =============================================================================
    // LeafNode의 최상위까지 거슬러 올라가는 점화식(Row Header 영역에 대한 Row 데이터 구하기)
    // =============================================================================
    private void readRowHeaders(Vector<HeaderCellInfo> path, HeaderCellInfo cell)
    {
        // Same upward walk as readColumnHeaders, but a revisit grows the row span, and nothing
        // grows when merging is disabled.
        if (cell != null && !cell.IsRoot)
        {
            if (cell.ExportNode == null)
            {
                cell.ExportNode = new ExportHeaderNode(new ExportCellInfo());
            }
            else if (!this.DisableRowHeaderMerge)
            {
                cell.ExportNode.IncrementRowSpan();
            }
            path.add(cell);
            this.readRowHeaders(path, cell.Parent);
            return;
        }
        HeaderCellInfo leafNode = path.get(0);
        // 최상위 데이터 부터 역순으로 읽한다...
        Vector<HeaderCellInfo> result = new Vector<HeaderCellInfo>();
        for (int i = path.size() - 1; i >= 0; i--)
        {
            result.add(path.get(i));
        }
        path = result;
        // Shallow branches: totals are stretched across the remaining row-header columns, and a
        // measure leaf moves to the last one. Example: 3 row fields and path [Total, Measure] give
        // Total two columns and Measure Depth 2.
        if (path.size() < this.mHeaderRowsCount)
        {
            // case 2) measure header field가 중간에 나오는 경우임...이 경우에는 measure header field col이 최우측에 나와야 한다.
            for (int i = 0, len = path.size(); i < len; i++)
            {
                HeaderCellInfo info = path.get(i);
                info.ExportNode.Depth = i;
                if (info.IsTotal || info.IsGrandTotal)
                {
                    if (leafNode.IsMeasureHeader())
                    {
                        if (!info.ExportNode.SpanUpdate && !leafNode.equals(info))
                        {
                            for (int j = i + 1; j < this.mHeaderRowsCount - 1; j++)
                            {
                                info.ExportNode.IncrementColumnSpan();
                            }
                            info.ExportNode.SpanUpdate = true;
                        }
                        leafNode.ExportNode.Depth = this.mHeaderRowsCount - 1;
                    }
                    else
                    {
                        if (!info.ExportNode.SpanUpdate)
                        {
                            for (int j = i + 1; j < this.mHeaderRowsCount; j++)
                            {
                                info.ExportNode.IncrementColumnSpan();
                            }
                            info.ExportNode.SpanUpdate = true;
                        }
                    }
                }
            }
            return;
        }
        // case 1) 그대로 적용
        for (int i = 0, len = path.size(); i < len; i++)
        {
            HeaderCellInfo info = path.get(i);
            info.ExportNode.Depth = i;
        }
    }

    // ===========================================================
    // 전체 Table 내용 쓰기(Header 영역 및 Data 셀)
    // ===========================================================
    private void writeTable() throws UnsupportedEncodingException, IOException, ServiceTimeOutException
    {
        LogManager.WriteLog("Exporter.writeTable(START)");
        // 처리시간 구하기
        Date dtLogTime2 = new Date();

        // Every grid row is emitted in order: OnBeginRow, then OnBeginCell and OnEndCell for each
        // column, then OnEndRow.
        for (int r = 0; r < this.mRowsCount; r++)
        {
            this.CurrentRow = r;
            this.OnBeginRow(r);

            // At the first data row the header grid is replaced by one as tall as the whole grid
            // but only as wide as the row-header columns, which writeRowArea then fills; earlier
            // rows read the column-header grid.
            if (r == this.mHeaderColumnsCount)
            {
                // Data만 사용되면서 Spanning 처리되지 않으므로, 메모리 절약을 위해 기존 Table은 null 처리한다.
                this.Table = new ExportCellInfo[this.mRowsCount][this.mHeaderRowsCount];
                // rowArea 데이터 생성 시작
                this.writeRowArea();
                // An error here returns before OnEndRow for this row and before OnEndSave.
                if (this.Document.HasError())
                {
                    return;
                }
            }

            for (int c = 0; c < this.mColumnsCount; c++)
            {
                ExportCellInfo cell;

                // Data region: cells are built on demand at data coordinates and never stored in
                // Table. Example: with 2 column-header rows and 3 row-header columns, grid cell
                // (5, 4) reads data cell (3, 1).
                if (r >= this.mHeaderColumnsCount && c >= this.mHeaderRowsCount)
                {
                    // 실제 데이터 값 발생
                    DataCellInfo dCell = this.Document.getDataCell(r - this.mHeaderColumnsCount, c - this.mHeaderRowsCount);
                    // Calculate runs only when the data cell exists; a missing cell yields an
                    // ExportCellInfo with its default values and no style.
                    DataCellValue dCellValue = dCell != null ? dCell.Calculate(null, false) : null;

                    cell = new ExportCellInfo();
                    if (dCell != null)
                    {
                        // Unlike the header areas, grand total is tested before subtotal here, so
                        // a cell flagged as both gets the grand-total type and style.
                        if (dCell.IsGrandTotal())
                        {
                            cell.CellType = enExportCellType.GrandTotalCell;
                            cell.Style = this.Document.Style.DataGrandTotalCellStyle;
                            cell.setBackColor(this.Document.Style.DataGrandTotalCellColor);
                        }
                        else if (dCell.IsTotal())
                        {
                            cell.CellType = enExportCellType.TotalCell;
                            cell.Style = this.Document.Style.DataTotalCellStyle;
                            cell.setBackColor(this.Document.Style.DataTotalCellColor);
                        }
                        else
                        {
                            cell.CellType = enExportCellType.DataCell;
                            cell.Style = this.Document.Style.DataCellStyle;
                            cell.setBackColor(this.Document.Style.DataCellColor);
                        }
                        // Row 축의 low-depth measurefield header에 대한 Data Cell Style 기타 영향
                        if (dCell.RowInfo.IsMeasureHeader() && dCell.RowInfo.Parent != null)
                        {
                            // For a measure row header, its parent's custom-dimension data style
                            // applies; otherwise the row header's own.
                            if (dCell.RowInfo.Parent.IsCustomDimension && dCell.RowInfo.Parent.CustomDimension != null && !Utility.IsNullOrEmpty(dCell.RowInfo.Parent.CustomDimension.DataCellStyleKey))
                            {
                                cell.Style = dCell.RowInfo.Parent.CustomDimension.DataCellStyleKey;
                            }
                        }
                        else
                        {
                            if (dCell.RowInfo.IsCustomDimension && dCell.RowInfo.CustomDimension != null && !Utility.IsNullOrEmpty(dCell.RowInfo.CustomDimension.DataCellStyleKey))
                            {
                                cell.Style = dCell.RowInfo.CustomDimension.DataCellStyleKey;
                            }
                        }
                        // Column 축의 low-depth measurefield header에 대한 Data Cell Style 기타 영향
                        if (dCell.ColumnInfo.IsMeasureHeader() && dCell.ColumnInfo.Parent != null)
                        {
                            // Column-axis styles are applied after the row axis, so when both give
                            // a data style key the column one wins.
                            if (dCell.ColumnInfo.Parent.IsCustomDimension && dCell.ColumnInfo.Parent.CustomDimension != null && !Utility.IsNullOrEmpty(dCell.ColumnInfo.Parent.CustomDimension.DataCellStyleKey))
                            {
                                cell.Style = dCell.ColumnInfo.Parent.CustomDimension.DataCellStyleKey;
                            }
                        }
                        else
                        {
                            if (dCell.ColumnInfo.IsCustomDimension && dCell.ColumnInfo.CustomDimension != null && !Utility.IsNullOrEmpty(dCell.ColumnInfo.CustomDimension.DataCellStyleKey))
                            {
                                cell.Style = dCell.ColumnInfo.CustomDimension.DataCellStyleKey;
                            }
                        }
                        if (dCellValue != null)
                        {
                            cell.CellValue = dCellValue.getExportValue(this.Document, dCell);
                        }
                        else
                        {
                            cell.CellValue = new DataCellValue();
                        }
                        // ValueType 2 : 문자열 값은 왼쪽 정렬, 그 외는 오른쪽 정렬
                        if (cell.CellValue.ValueType == 2)
                        {
                            cell.HorizonAlignment = enHorizonAlignment.Left;
                        }
                        else
                        {
                            cell.HorizonAlignment = enHorizonAlignment.Right;
                        }
                        if (dCell.DataField != null)
                        {
                            cell.FieldName = dCell.DataField.Name;
                            cell.Width = dCell.DataField.Width;
                            // Excel Aligment Types : Left, Center, Right, Auto   <== 속성값으로 대체 사용
                            try
                            {
                                // A valid DataAlignment name on the data field replaces the
                                // value-type default; invalid or null names are ignored.
                                cell.HorizonAlignment = enHorizonAlignment.valueOf(dCell.DataField.DataAlignment);
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                        else
                        {
                            if (dCell.ColumnInfo != null && dCell.ColumnInfo.Field != null)
                            {
                                // Without a data field, the width falls back to the column
                                // header's field when one exists.
                                cell.Width = dCell.ColumnInfo.Field.Width;
                            }
                        }
                        // Condition styles are computed only when the subclass asks for them
                        // through IsCalculateStyle.
                        if (this.IsCalculateStyle())
                        {
                            cell.ConditionStyle = dCell.getStyleCondition();
                        }
                    }
                    // 메모리 누수 제거 작업
                    this.Document.DisposeDataCell(r - this.mHeaderColumnsCount, c - this.mHeaderRowsCount);
                }
                else
                {
                    // Header region: the prepared cell from Table, which may be null where another
                    // cell's span covers the position.
                    cell = this.Table[r][c];
                }
                // For data positions the document's data cell has already been disposed, so hooks
                // must rely on the ExportCellInfo fields only.
                this.CurrentColumn = c;
                this.OnBeginCell(cell, c);
                this.OnEndCell(cell, c);
                cell = null;
            }

            this.OnEndRow(r);

            // 100행마다 서비스 타임아웃 체크하기
            if (r > 0 && r % 100 == 0)
            {
                // After row 0, every 100th row runs the service-time, cancellation and memory
                // checks, so a cancel is noticed within at most 100 rows.
                this.Document.IsExpiredServiceTime();

                // 전체 행,열 데이터 구하기 요청시, 상태 체크 기능
                if (CacheConfigManager.IsCanceled(this.Document.COMMAND_UNIQUE_KEY))
                {
                    this.Document.setErrorMessage("Canceled..");
                    return;
                }
                // Memory is only checked in the first half of the rows. Example: row 400 of 1000
                // gives 0.4 and is checked; row 600 gives 0.6 and is not.
                double workProgress = (double) r / this.mRowsCount;
                // 작업 진행률 50% 이하일 때 메모리 초과시 오류 처리
                if (workProgress <= 0.5 && Utility.IsExceedLimitOfMaxMemory())
                {
                    this.Document.setErrorMessage(Utility.getOutOfMemoryExceptionMessage());
                    return;
                }

                // Every 10,000 rows the time since the last log is written and the timer restarts.
                if (r % 10000 == 0)
                {
                    // 처리시간 구하기
                    LogManager.WriteTimeLog(dtLogTime2, "Exporter.writeTable(Row=" + r + "/" + this.mRowsCount + ")");
                    dtLogTime2 = new Date();
                }
            }
        }
    }
    // ===========================================
    // File Export 메세지들 처리를 위한 Protected 함수들
    // ===========================================
    protected abstract void OnBeginSave() throws FileNotFoundException, IOException, Exception, FieldNotFoundException;

    /**
     * OnBeginSave starts Export and ExportData; OnEndSave runs last and only when no error stopped
     * Export.
     */
    protected abstract void OnEndSave() throws FileNotFoundException, IOException;

    /**
     * Row hooks bracket every grid row, header rows included, with the zero-based grid row number.
     */
    protected abstract void OnBeginRow(int rowNumber) throws UnsupportedEncodingException, IOException;

    protected abstract void OnEndRow(int rowNumber) throws UnsupportedEncodingException, IOException;

    /**
     * cell may be null for header positions covered by a span; colNumber is the zero-based grid
     * column.
     */
    protected abstract void OnBeginCell(ExportCellInfo cell, int colNumber) throws UnsupportedEncodingException, IOException;

    protected abstract void OnEndCell(ExportCellInfo cell, int colNumber) throws UnsupportedEncodingException, IOException;

    /**
     * Queried once per existing data cell to decide whether its condition style is computed.
     */
    protected abstract boolean IsCalculateStyle();

    /**
     * Called after the column headers are built and before the first row is written.
     */
    protected abstract void OnCalculateEnd() throws FileNotFoundException, IOException;

    /**
     * Not called anywhere in this class.
     */
    public abstract void ProcessError();

    // ======================================
    // HTTP Response 데이터 작성 함수(public static)
    // ======================================
    public static void WriteResponse(OlapDocument doc, JsonWriter writer, String fullPath) throws FileIOException, Exception
    {
        String hashKey = doc.getCacheHashCommand(false, false);
        hashKey = doc.getCacheService().getConfig().Key;

        // path is the name reported to the client: a unique key with prefix T, an underscore and
        // the source file name.
        String path = (Utility.getUniqueKeyMin("T") + "_" + new File(fullPath).getName());

        // 정식 통합 작업용(Export File대상 경로 : EXPORT_ROOT_PATH/XXX)
        String newFullPath = ServiceVariables.EXPORT_ROOT_PATH + File.separator + Utility.getUniqueKey("") + "_" + new File(fullPath).getName();
        // The finished file is copied into the export root under a second unique prefix; that
        // copy's path is what the reply hands back.
        FileSystemHelper.CopyFile(fullPath, newFullPath);

        // Output type 1 selects the XML reply and any other value the JSON object; both end with
        // the same marker followed by the copied file's server path and the client name.
        if (doc.OlapCommand.OlapOutputType == 1)
        {
            // i-CUBE 호환-XML 데이터 작성하기(client field callback command 호환성을 위해...)
            writeResponseXML(doc, writer, hashKey, path, doc.OlapCommand.getExportFileExtention());
            // 파일 내용 중 Base64로 전환할 데이터를 파일명을 기본으로 한다.
            writer.Write("<@r@>");
            // @ TOKEN뒤는 바이트 데이터일 수 있으며, JAVA는 SYNC을 위해 문자로 변환된 데이터로 작성해야 한다.
            writer.Write(newFullPath + "<@c@>" + path);
        }
        else
        {
            // i-CUBE 호환-JSON 데이터 작성하기(client field callback command 호환성을 위해...)
            writer.Write("{");
            writer.WriteAttribute("Type", "Export");
            writer.AddAttribute("Path", path);
            writer.AddAttribute("Extention", doc.OlapCommand.getExportFileExtention());
            // UpdateDate is the cache configuration's update time formatted as year-month-day
            // hour:minute:second.
            writer.AddAttribute("UpdateDate", Utility.getFormatDate(doc.getCacheService().getConfig().getUpdateDate(), "yyyy-MM-dd HH:mm:ss"));
            writer.Write("}");
            // 파일 내용 중 Base64로 전환할 데이터를 파일명을 기본으로 한다.
            writer.Write("<@r@>");
            // @ TOKEN뒤는 바이트 데이터일 수 있으며, JAVA는 SYNC을 위해 문자로 변환된 데이터로 작성해야 한다.
            writer.Write(newFullPath + "<@c@>" + path);
        }
    }

    // ===============================================================
    // i-CUBE 호환-XML 데이터 작성하기
    // ===============================================================
    private static boolean writeResponseXML(OlapDocument doc, JsonWriter writer, String key, String path, String ext)
    {
        // Writes a one-element XML document carrying the extension, the XML-escaped client path
        // and the update date.
        try
        {
            writer.Write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.Write("\r\n<Document version=\"1\">");
            writer.Write("\r\n<Export Extention=\"" + ext + "\" "
                + "Path=\"" + Utility.getXmlEscape(path) + "\" "
                + "UpdateDate=\"" + Utility.getFormatDate(doc.getCacheService().getConfig().getUpdateDate(), "yyyy-MM-dd HH:mm:ss") + "\" />");
            writer.Write("\r\n</Document>");
            return true;
        }
        catch (Exception ex)
        {
            // On failure the exception is logged and written through the writer, and false is
            // returned; WriteResponse ignores the result and still appends the marker and paths.
            LogManager.WriteLog("Exporter.getResponseXML(Exception)", ex);
            writer.WriteError(ex);
            return false;
        }
    }
}
