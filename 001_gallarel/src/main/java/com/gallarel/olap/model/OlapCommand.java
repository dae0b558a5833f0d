/*
 * Carries one request's settings: command kind, parameter, hybrid and paging options, cache mode,
 * filter options and export settings. The string constructor maps a type name to CommandType, and
 * the export methods read CommandParam as a file type name. The paging getters derive page size,
 * current page, page count and row range from UsePaging, PageSize and CurrentPage, returning 0
 * when paging is off.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.IDisposable;
import com.gallarel.olap.export.enExportType;

public class OlapCommand implements IDisposable
{
    //0: default, 1: Filter, 2: Export, 3: RefreshBeforeClear
    public int CommandType;  
    
    public boolean CacheUpdate;
    
    public String CommandParam;
    
    //Data Mode Control
    public boolean UseHybrid;
    public boolean UseHybridAutoSort;
    
    //Pivot Control
    public boolean UsePaging;
    public int CurrentPage;
    public int PageSize;
    
    //0:메모리 기반 - 1:메모리와 파일기반 
    public int CacheMode; 

    public String FilterKeyWord;
    public int FilterMaxRows;
    
    public OlapCommand()
    {
        // Both constructors default CacheMode to 1.
        CacheMode = 1;
    }
    
    public OlapCommand(String type, String param)
    {
        CacheMode = 1;
        CacheUpdate = false;
        
        // Names are matched case-sensitively; null or unknown names give 0.
        if("Filter".equals(type))
        {
            CommandType = 1;
        }
        else if("Export".equals(type))
        {
            CommandType = 2;
        }
        else if("RefreshBeforeClear".equals(type))
        {
            // Only RefreshBeforeClear sets CacheUpdate.
            CacheUpdate = true;
            CommandType = 3;
        }
        else
        {
            CommandType = 0;
        }

        CommandParam = param;
        OlapOutputType = 0;
    }
    
    public int OlapOutputType;
    
    private int mExportSheetSize;
    public int getExportSheetSize()
    {
        // Values outside 1 to 1,000,000, including the unset 0, fall back to 1,000,000.
        if(mExportSheetSize < 1 || mExportSheetSize > 1000000)
            return 1000000;
        else
            return mExportSheetSize;
    }
    
    public void setExportSheetSize(int value)
    {
        this.mExportSheetSize = value;
    }
    
    //Export 대상 데이터의 셀 병합 여부
    private boolean mRowMergeDisable;
    public boolean getRowMergeDisable()
    {
        return mRowMergeDisable;
    }
    
    public void setRowMergeDisable(boolean value)
    {
        this.mRowMergeDisable = value;
    }
    
    //Page Size 
    public int getPageSize()
    {
        if(UsePaging)
            return Math.max(10, PageSize);
        else
            return 0;
    }
    
    //Current Page 
    public int getCurrentPage()
    {
        if(UsePaging)
            return Math.max(0, CurrentPage);
        else 
            return 0;
    }
    
    //Total Pages - based SourceRowsCount
    public int getTotalPages(int rowsCount)
    {
        // Rounds up: 95 rows at page size 20 gives 4 full pages plus a partial one, so 5; with
        // PageSize 5 the size becomes 10, giving 9 remainder 5, so 10 pages. Paging off gives 0.
        if(getPageSize() == 0)
            return 0;
        else
            return (rowsCount % getPageSize() != 0) ? (rowsCount / getPageSize()) + 1 : (rowsCount / getPageSize());
    }
    
    //Page Start Index 
    public int getPageStartIndex()
    {
        // Zero-based: CurrentPage 2 with page size 20 starts at row 40.
        return getCurrentPage() * getPageSize();
    }
    
    //Page End Index 
    public int getPageEndIndex()
    {
        // Inclusive end, so the example above ends at 59; with paging off the start is 0 and the
        // end is -1.
        return getPageStartIndex() + getPageSize() - 1;
    }
    
    //ExportType
    public enExportType getExportType()
    {
        // Concatenation turns a null parameter into the text null, which matches no type and so
        // falls back to XLS.
        String type = CommandParam + "";
        type = type.toLowerCase();
        
        if("xls".equals(type))
            return enExportType.XLS;
        else if("hml".equals(type))
            return enExportType.HML;
        else if("txt".equals(type))
            return enExportType.TEXT;
        else if("csv".equals(type))
            return enExportType.CSV;  
        else if("json".equals(type))
            return enExportType.JSON;  
        else
            return enExportType.XLS;
    }
    
    public String getExportFileExtention()
    {
        String type = CommandParam + "";
        type = type.toLowerCase();
        
        // Unrecognized names fall back to xlsx, and json maps to jsonx.
        if("xls".equals(type))
            return "xlsx";
        else if("hml".equals(type))
            return "hwp";
        else if("txt".equals(type))
            return "txt";
        else if("csv".equals(type))
            return "csv";  
        else if("json".equals(type))
            return "jsonx";  
        else
            return "xlsx";
    }
    
    public boolean IsDataExportCommand()
    {
        if(CommandType != 2) //Export 명령이 아니면 false
            return false;
        
        String type = CommandParam + "";
        type = type.toLowerCase();
        
        // Only txt and csv count as data exports; xls, hml, json and unknown names return false.
        if("xls".equals(type))
            return false;
        else if("hml".equals(type))
            return false;
        else if("json".equals(type))
            return false;
        else if("txt".equals(type))
            return true;
        else if("csv".equals(type))
            return true;  
        else
            return false;
    }

    @Override
    public void Dispose()
    {
        // Only the parameter string is released; all other settings stay as they are.
        CommandParam = null;
    }
    
    public OlapCommand Clone()
    {
        // Built through the no-argument constructor, so the copy starts with CacheMode 1 before
        // the fields below are copied over.
        OlapCommand clone = new OlapCommand();
        
        clone.CommandType = this.CommandType;
        clone.CommandParam = this.CommandParam;

        clone.UseHybrid = this.UseHybrid;
        clone.UseHybridAutoSort = this.UseHybridAutoSort;

        clone.UsePaging = this.UsePaging;
        clone.CurrentPage = this.CurrentPage;
        clone.PageSize = this.PageSize;

        clone.FilterKeyWord = this.FilterKeyWord;
        clone.FilterMaxRows = this.FilterMaxRows;

        clone.OlapOutputType = this.OlapOutputType;

        return clone;
    }
}
