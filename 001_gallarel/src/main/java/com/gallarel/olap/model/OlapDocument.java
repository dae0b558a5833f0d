/*
 * Holds the full state of one pivot request: field definitions split into row, column, data,
 * filter and hidden areas, the row and column header-cell trees, a lazily filled grid of data
 * cells, display options, variables, session values and the cache service that supplies the data
 * table. DeSerialize fills the document through OlapQueryParsor. CreateCacheService must run
 * before ReadData, the writers and Export, because it starts the service clock and creates the
 * cacheService they read. Refresh sorts the header trees and sizes the DataCells grid, and
 * WriteToResponse or Export then streams the cells out, disposing each one as it is written.
 * getCacheHashCommand folds every setting that changes output into one hash key, which export file
 * names and slice file names are built from. Long steps poll CacheConfigManager under
 * COMMAND_UNIQUE_KEY for cancellation and check the service time limit.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.cache.CacheConfigManager;
import com.gallarel.olap.cache.CacheService;
import com.gallarel.olap.collection.IndexCollection;
import com.gallarel.olap.collection.IndexItem;
import com.gallarel.olap.collection.IntNumberSortItem;
import com.gallarel.olap.collection.IntValueCollection;
import com.gallarel.olap.collection.IntValueItem;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.DataTable;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.data.io.FileSystemHelper;
import com.gallarel.olap.exception.FieldNotFoundException;
import com.gallarel.olap.exception.FileIOException;
import com.gallarel.olap.exception.warning.ColumnLimitException;
import com.gallarel.olap.exception.warning.DataReadTimeOutException;
import com.gallarel.olap.exception.warning.RecodeLimitException;
import com.gallarel.olap.exception.warning.ServiceTimeOutException;
import com.gallarel.olap.export.ExcelXExport;
import com.gallarel.olap.export.Exporter;
import com.gallarel.olap.export.HMLExporter;
import com.gallarel.olap.export.JsonTableExporter;
import com.gallarel.olap.export.TEXTExporter;
import com.gallarel.olap.export.enExportType;
import com.gallarel.olap.model.formula.OlapCalculator;
import com.gallarel.olap.parsor.FormulaParsor;
import com.gallarel.olap.service.ServiceVariables;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class OlapDocument
{
	/**
	 * Every collection is created empty at construction, so getters such as
	 * getDisplayRowGrandTotal, getVariableValue and getWASSessionValue can run before any request
	 * has been parsed.
	 */
	public OlapDocument()
	{
		init();
	}
	
	private void init()
	{
		Fields = new KeyValueCollection();
		RowFields = new KeyValueCollection();
		ColumnFields = new KeyValueCollection();
		DataFields = new KeyValueCollection();
		FilterFields = new KeyValueCollection();		
		HiddenFields = new KeyValueCollection();
		MeasuresField = new OlapField();
		FieldGroups = new KeyValueCollection();
		Variables = new KeyValueCollection();
		// The command starts as "Refresh" with an empty parameter. CommandType, export type and
		// paging settings are read from it in most later steps, so it must never be null while the
		// document is in use.
		OlapCommand = new OlapCommand("Refresh", "");
		mWasSessionValues =  new KeyValueCollection();
		Style = new ControlStyle();
	}
	/**
	 * Guards Dispose so that a second call returns at once instead of disposing members that are
	 * already null.
	 */
	private boolean mDisposed = false;
	/**
	 * Key for this request's cancel flag in CacheConfigManager and the log key set in
	 * CreateCacheService. Clone copies it, so a clone shares the same cancel flag.
	 */
	public String COMMAND_UNIQUE_KEY;

	/**
	 * Tears down every owned member once: each collection, tree, calculator, service, table and
	 * source is disposed and then nulled, followed by the data cell grid. Any exception is only
	 * logged. Afterwards many fields are null, so the document must not be used again.
	 */
	public void Dispose () 
	{
		try
		{
			if ( mDisposed) return;
			mDisposed = true;
			
			// The cancel registration for this command key is dropped first, before any member is
			// released.
			CacheConfigManager.RemoveCancel(COMMAND_UNIQUE_KEY);
			
			if ( Style != null)
			{
				Style = null;
			}
			
			if ( RowFields != null) 
			{
				RowFields.Dispose();
				RowFields = null;
			}
			if ( ColumnFields != null) 
			{
				ColumnFields.Dispose();
				ColumnFields = null;
			}
			if ( DataFields != null)  
			{ 
				DataFields.Dispose();
				DataFields = null;
			}
			if ( FilterFields != null)  
			{ 
				FilterFields.Dispose();
				FilterFields = null;
			}			
			if ( HiddenFields != null)  
			{ 
				HiddenFields.Dispose();
				HiddenFields = null;
			}			
			if ( MeasuresField != null)  
			{ 
				MeasuresField.Dispose();
				MeasuresField = null;
			}		
			if ( FieldGroups != null)  
			{ 
				FieldGroups.Dispose();
				FieldGroups = null;
			}				
			if ( Variables != null)  
			{ 
				Variables.Dispose();
				Variables = null;
			}			
			if ( mWasSessionValues != null)  
			{ 
				mWasSessionValues.Dispose();
				mWasSessionValues = null;
			}
			if (ConditonalStyleCalculator != null) 
			{
				ConditonalStyleCalculator.Dispose();
				ConditonalStyleCalculator = null;
			}
			if ( OlapCommand != null) 
			{
				OlapCommand.Dispose();
				OlapCommand = null;
			}				
			if ( RootRow != null)  
			{ 
				RootRow.Dispose();
				RootRow = null;
			}
			if ( RootColumn != null)  
			{
				RootColumn.Dispose();
				RootColumn = null;
			}
			if ( OutputRootRow != null)
			{
				OutputRootRow.Dispose();
				OutputRootRow = null;
			}
			if ( cacheService != null)  
			{
				cacheService.Dispose();
				cacheService = null;
			}
			if ( DataTable != null)  
			{
				DataTable.Dispose();
				DataTable = null;
			}				
			if ( DataSource != null)  
    		{ 
				DataSource.Dispose();
				DataSource = null;
    		}
			// Disposes each cell left in the grid one by one, not just the array reference.
			ClearDataCells();
			
			
			if ( FilterResultList != null)  
			{
				FilterResultList.Dispose();
				FilterResultList = null;
			}
			
	        
			if ( MultiHeaderLayout!= null) 
			{
				MultiHeaderLayout.Dispose()  ;
				MultiHeaderLayout = null;
			} 
			
			LogManager.WriteLog("OlapDocument.Disposed !!");
		}
		catch ( Exception ex)
		{
			LogManager.WriteLog("OlapDocument.Dispose()", ex);
		}
	}	
	
	
	/**
	 * Read by code outside this class. Nothing shown here changes it after it is set to 1.
	 */
	public int RequestVersion = 1;
	public String DataTableFileFullPath;
	/**
	 * Reset to a new empty collection in Clone and disposed in Dispose.
	 */
	public KeyValueCollection FilterResultList = null;
		
	public boolean FilterResultHasNull = false;	
	public boolean CalculateByPaging = false;
	//- Field
    public KeyValueCollection Fields;

	/**
	 * Area codes used throughout: 1 row, 2 column, 4 data, 3 filter, 0 hidden. These five
	 * collections are rebuilt from Fields by DiviedFieldsByArea and updateFieldCollection, in
	 * Fields order.
	 */
	public KeyValueCollection RowFields;
	public KeyValueCollection ColumnFields;
	public KeyValueCollection DataFields;
	public KeyValueCollection FilterFields;	
	public KeyValueCollection HiddenFields;

	/**
	 * Each item is a FieldGroupItem whose sub-items are field keys. UpdateFieldGroupInfo chains
	 * these keys parent-to-child and drops groups that resolve to fewer than two fields.
	 */
	public KeyValueCollection FieldGroups;
	
	/**
	 * Name/value pairs added through AddWASSessionValue. getUserCode reads the "USER_CODE" entry
	 * from here.
	 */
	private KeyValueCollection mWasSessionValues;
	
	/**
	 * The field with CreateType 1, whose header cells group the data fields. It is null when there
	 * is none; DiviedFieldsByArea resets it and finds it or creates it again.
	 */
	public OlapField MeasuresField;
	/**
	 * Area code of MeasuresField, or 0 when there is none. createMeasureHeader compares a node's
	 * field area with this value to decide whether measure headers go under a subtotal.
	 */
	public int MeasuresFieldArea = 0;
	
	public MultiHeaderLayout MultiHeaderLayout;
			
	//- Root Cell
	public HeaderCellInfo RowGrandTotalHeaderCell;
	public HeaderCellInfo ColumnGrandTotalHeaderCell;
	
	/**
	 * Roots of the header trees. ClearHierachyInfo recreates them, Refresh sorts them and reads
	 * their leaves, and the writers emit them.
	 */
	public HeaderCellInfo RootRow;
	public HeaderCellInfo RootColumn;
	/**
	 * Root that holds only the current page's rows. It is built by WriteToResponse when
	 * CalculateByPaging is true, and is written instead of RootRow in that case.
	 */
	public HeaderCellInfo OutputRootRow;
	public int HeaderHashCodeIndex = 0;
			
	private CacheService cacheService = null;
	
	//cacheService ExpiredMinutes 
	private int mExpiredMinutes = 0;
	/**
	 * These two values are handed to the CacheService constructor in CreateCacheService, so they
	 * must be set before that call.
	 */
	public int getExpiredMinutes() { return mExpiredMinutes;} 
	public void setExpiredMinutes(int min) {mExpiredMinutes = min; } 

	//cacheService UpdateMinutes 
	private int mUpdateMinutes = 0;
	public int getUpdateMinutes() { return mUpdateMinutes; } 
	public void setUpdateMinutes(int min) {mUpdateMinutes = min; } 

	//- Report Code
	private String mReportCode;
	public void setReportCode(String reportCode) 
	{
		mReportCode = reportCode;
	}	
	public String getReportCode() 
	{
		// An unset or empty code falls back to the fixed name "TEMP_FILE".
		if ( Utility.IsNullOrEmpty(mReportCode)) return "TEMP_FILE";
		return mReportCode;
	}		
	//_DescendingFieldsNames
	private KeyValueCollection mDescendingFieldsNames;
	/**
	 * Builds a caption-to-key collection of every field except the measures field (CreateType 1)
	 * and hierarchy fields (CreateType 3). It walks that collection's descending iterator and
	 * re-adds each entry the other way round, so the result maps field key to caption in that
	 * descending order. For example, fields K1 "Amount" and K2 "Branch" are collected as Amount→K1
	 * and Branch→K2 and come back as entries keyed K1 and K2 in the iterator's order.
	 */
	public KeyValueCollection getDescendingFieldsNames()
	{
		// The result is cached once it has entries. It is never refreshed when Fields change, and
		// a result with no entries is rebuilt on every call.
		if ( mDescendingFieldsNames != null && mDescendingFieldsNames.Count() > 0 )
		{
			return mDescendingFieldsNames;
		}
		
		mDescendingFieldsNames = new KeyValueCollection();
		
		OlapField tmpField;
		KeyValueItem item;
		KeyValueCollection tmpCollection = new KeyValueCollection();
		int xLen = Fields.Count();
		for(int x=0;x<xLen;x++)
		{
			tmpField = (OlapField)Fields.get(x);	
			if ( tmpField.CreateType == 1 
					|| tmpField.CreateType == 3 ) continue;
			
			tmpCollection.Add(tmpField.Caption, tmpField.Key);
		}

		for(Iterator<KeyValueItem> items = tmpCollection.getDescendingIterator(); items.hasNext();)
		{
			item = items.next();
			mDescendingFieldsNames.Add(item.Value, item.Key);
		}
	
		return mDescendingFieldsNames;	
	}
	
	/********************************************************************************************
	 * ValueFormat
	 ********************************************************************************************/
	//- ValueFormat
	public String EmptyCellText = "-";
	public String NotAvaliableCellText = "N/A";
	public String ZeroDivisioinCellText = "#DIV/0!";
	public String ErrorCellText = "NG";
	
	//- Summary
	//_Row Header Area
	public int RowTotalLocation = 0;	
	//_Column Header Area
	public int ColumnTotalLocation = 0;
	//_Row
	public int RowGrandTotalLocation = 0;
	//_Column
	public int ColumnGrandTotalLocation = 0;
	
	public int MeasureHeaderLocation = 0;
	
	//- Measure Name Text
	public String MeasuresText = "Measures";     
	public String RowGrandTotalText = "Grand Total";
	public String ColumnGrandTotalText = "Grand Total";		
	/**
	 * Copied by Clone; nothing shown here reads it.
	 */
	public int MaxDimensionEntryCount = 0;
	
	public String RowTotalText = " Total";
	public String ColumnTotalText = " Total";	
	
	public boolean DisplayColumnSubTotal = true;
	public boolean DisplayRowSubTotal = true;
	public boolean DisplayColumnGrandTotal = true;
	public boolean DisplayRowGrandTotal = true;	
	//_Visible
	public boolean getDisplayColumnGrandTotal()
	{
		// With no column fields, the column grand total is the only column Refresh can create, so
		// it is always reported as shown.
		if ( ColumnFields.Count() == 0 ) return true;
		return DisplayColumnGrandTotal;
	}

	public boolean getDisplayRowGrandTotal()
	{
		if (RowFields.Count() == 0 ) return true;
		return DisplayRowGrandTotal;
	}
	
	public boolean HideTotalChildIsOneColumn = false;
	public boolean HideTotalChildIsOneRow = false;
	
	//UseMultiHeaderLayout
	private boolean mUseMultiHaderlayout;
	/**
	 * Reports true only when a layout object exists and the flag is set. Setting the flag alone,
	 * with no layout, still reads false.
	 */
	public boolean getUseMultiHeaderLayout()
	{
		if ( this.MultiHeaderLayout == null || mUseMultiHaderlayout == false) return false;
		return true;
	}
	public void setUseMultiHeaderLayout( boolean value)
	{		
		mUseMultiHaderlayout = value;
	}
	
	//ViewType
	public int ViewType = 0;
	
	//-
	public KeyValueCollection HiddenPaths;
	
	//- Row, Column 의 최종 Count
	public int RowsCount;
	/**
	 * Set by Refresh to the number of leaf nodes, and never below 1. These two counts size the
	 * DataCells grid and bound every writer loop.
	 */
	public int ColumnsCount;
	
	private Date mServiceStartTime;
	/**
	 * Throws once the current time is later than the start time plus SERVICE_TIME_OUT_MIN minutes.
	 * For example, with a start at 10:00 and a limit of 5, a check at 10:05:01 throws. A limit of
	 * zero or less turns the check off. The start time must already have been set by
	 * CreateCacheService or UpdateServiceTime.
	 */
	public void IsExpiredServiceTime() throws ServiceTimeOutException
	{
		if ( ServiceVariables.SERVICE_TIME_OUT_MIN <= 0) return;
		
		Calendar cl = Calendar.getInstance();
		cl.setTime(mServiceStartTime);
		cl.add(Calendar.MINUTE, ServiceVariables.SERVICE_TIME_OUT_MIN);
		
		Date now = new Date();
		if ( now.compareTo(cl.getTime()) > 0)
		{
			throw new ServiceTimeOutException();
		}
	}
	
	/**
	 * Restarts the time window that IsExpiredServiceTime measures against.
	 */
	public void UpdateServiceTime()
	{
		mServiceStartTime =  new Date();
	}
	
	/**
	 * Returns false only for an export command (CommandType 2) whose export type is CSV or TEXT.
	 * Every other command returns true.
	 */
	public boolean getUserRecordLimitCommand()
	{
		if ( this.OlapCommand.CommandType == 2 )
		{
			enExportType exportType = this.OlapCommand.getExportType();
			if ( exportType == enExportType.CSV || exportType == enExportType.TEXT )
			{
				return false;
			}
		}
		return true;		
	}
	
	public DataTable DataTable;
	public KeyValueCollection Variables;
    
	public OlapCommand OlapCommand;
	public DataSourceModel DataSource;
	public String ConditionFormula;
	
	/**
	 * Built in DiviedFieldsByArea from ConditionFormula, with no owning field.
	 */
	public OlapCalculator ConditonalStyleCalculator;
	public ControlStyle Style;
	
	/**
	 * Font defaults. The setters ignore an empty name and any size of 5 or less, so the previous
	 * value (Arial, 11) stays.
	 */
	private String mDefaultFontName = "Arial";
	public void setDefaultFontName(String value) 
	{
		if ( !Utility.IsNullOrEmpty(value))
		{
			mDefaultFontName = value;
		}
	}
	public String getDefaultFontName() 
	{
		return mDefaultFontName;
	}
	
	private int mDefaultFontSize = 11;
	public void setDefaultFontSize(int value) 
	{
		if ( value > 5) mDefaultFontSize = value;
	}
	public int getDefaultFontSize() 
	{
		return mDefaultFontSize;
	}
	
	/**
	 * Free-form lines that are appended to the cache key of styled exports (XLS, JSON, HML).
	 */
	public Vector<String> ExportRows;
	
	private String mExportTextColSeparator = "\t";
	public void setExportTextColSeparator(String value)
	{
		mExportTextColSeparator = value;
	}
	public String getExportTextColSeparator()
	{
		if ( Utility.IsNullOrEmpty(mExportTextColSeparator)) return "\t";
		
		// Turns escape sequences stored as text (backslash then r, n or t) into real control
		// characters. For example, the six stored characters backslash-t-pipe-backslash-t become
		// tab, pipe, tab. A null or empty value falls back to a tab.
		return mExportTextColSeparator.replace("\\r","\r").replace("\\n", "\n").replace("\\t", "\t");
	}	
	
	private String mExportTextRowSeparator = "\r\n";
	public void setExportTextRowSeparator(String value)
	{
		mExportTextRowSeparator = value;
	}
	public String getExportTextRowSeparator()
	{
		if ( Utility.IsNullOrEmpty(mExportTextRowSeparator)) return "\r\n";
		
		// Works the same way as the column separator, with CRLF as the fallback.
		return mExportTextRowSeparator.replace("\\r","\r").replace("\\n", "\n").replace("\\t", "\t");
	}		
	
	/**
	 * Appends every setting that changes the output to a buffer, then hashes it with the prefix
	 * "MD" for the full document or "FT" for a filter-list request. With filter set, layout,
	 * definition, sort, group and style details are left out, and so is the field named by
	 * CommandParam, so that field's own selection does not change its filter key. addPaging
	 * appends "(pageSize_currentPage)", for example "(50_3)" for page 3 of size 50. Any exception
	 * is logged and null is returned.
	 */
	public String getCacheHashCommand(boolean addPaging, boolean filter)
	{
		StringBuffer buffer = null;
		try
		{
			buffer = new StringBuffer();
				
			// Total placement, visibility switches, multi-header use and view type only affect the
			// full document key.
			if ( !filter  )
			{			
				buffer.append(""+RowTotalLocation );
				buffer.append(""+ColumnTotalLocation );
				buffer.append(""+RowGrandTotalLocation );
				buffer.append(""+ColumnGrandTotalLocation );
				buffer.append(""+DisplayColumnSubTotal );
				buffer.append(""+DisplayRowSubTotal );
				buffer.append(""+DisplayColumnGrandTotal );
				buffer.append(""+DisplayRowGrandTotal );
				buffer.append(""+HideTotalChildIsOneColumn );
				buffer.append(""+HideTotalChildIsOneRow );					
				buffer.append(""+getUseMultiHeaderLayout() );
				buffer.append(""+ViewType );
			}
			
			//-------------------------------------
			// OlapCommand
			//-------------------------------------
			if ( !filter ) buffer.append(""+OlapCommand.UseHybrid );
			// The output type (XML or JSON) is part of both kinds of key.
			buffer.append(""+OlapCommand.OlapOutputType);
				
			//-------------------------------------
			// Variables
			//-------------------------------------
			if ( Variables != null )
			{
				KeyValueItem item;
				// Variables are added as key followed by value, in the collection's ascending
				// order, so the key does not depend on the order they were bound in.
				for(Iterator<KeyValueItem> items = Variables.getAscendingIterator();items.hasNext();)
				{
					item =  items.next();
					buffer.append( item.Key+item.Value);
				}
			}
			
			//-------------------------------------
			// UseMultiHeaderLayout
			//-------------------------------------	
			if ( getUseMultiHeaderLayout() && !filter )
			{
				MultiHeaderCell cell;
				Vector<MultiHeaderCell> row;
				int rowcount = this.MultiHeaderLayout.getRowCount();
				for(int r=0;r<rowcount;r++)
				{
					row = this.MultiHeaderLayout.getRow(r);
					int size = this.MultiHeaderLayout.getColumnCount(r);
					for(int i=0;i<size;i++)
					{
						cell = row.get(i);
						// The three styled export types also hash each header cell's back colour
						// and alignment. Other outputs hash only the spans and text.
						if ( ( this.OlapCommand.getExportType() == enExportType.XLS
							   || this.OlapCommand.getExportType() == enExportType.JSON  
							   || this.OlapCommand.getExportType() == enExportType.HML 
							 ) )
							buffer.append((cell.ColSpan +"_" + cell.RowSpan +"_"+ cell.Text +"_"+ cell.BackColor+"_"+ cell.HAlign));
						else
							buffer.append((cell.ColSpan +"_" + cell.RowSpan +"_"+ cell.Text));
					}
				}
			}			
			//-------------------------------------
			// ConditionFormula
			//-------------------------------------
			if ( !Utility.IsNullOrEmpty(ConditionFormula, true))
			{
				// Comments are removed from the formula before hashing, so an edit that only
				// touches comments gives the same key.
				buffer.append("ConditionFormula="+FormulaParsor.removeComments(ConditionFormula));
			}
			
			//-------------------------------------
			// Fields
			//-------------------------------------
			if ( Fields != null )
			{
				OlapField field;
				DimensionGroupItem groupItem;
				for(Iterator<KeyValueItem> items = Fields.getIterator();items.hasNext();)
				{
					field = (OlapField)items.next();
					
					if ( filter && Utility.StringEquals(this.OlapCommand.CommandParam, field.Key) ) continue;	
						
					// Filter (3) and hidden (0) fields add only their active filter state. Fields
					// placed in rows, columns or data add their key and caption, their definition
					// (when not filtering) and their filter state.
					if ( field.Area  == 3 || field.Area == 0 )
					{
						if ( field.FilterInfo != null && field.FilterInfo.getHasValue())
						{
							buffer.append(field.Key);
							buffer.append(""+field.FilterInfo.FilterKind);
							buffer.append(""+field.FilterInfo.FilterType);
							buffer.append(""+field.FilterInfo.MeasureAndOrOperator);
							buffer.append(""+field.FilterInfo.MeasureFilterTypeA);
							buffer.append(""+field.FilterInfo.MeasureFilterTypeB);
							buffer.append(""+field.FilterInfo.MeasureFilterValueA);
							buffer.append(""+field.FilterInfo.MeasureFilterValueB);
							buffer.append(""+field.FilterInfo.MeasureAndOrOperator);
							
							if ( field.FilterInfo.getValuesCount() > 0 )
							{
								Vector<String> values = field.FilterInfo.getValues();
								for(String filterValue : values )
								{
									// An empty filter value is recorded as "(null)", so it cannot
									// vanish from the buffer.
									if ( "".equals(filterValue)) 
									{
										buffer.append("(null)");
									}
									else
									{
										buffer.append(""+ filterValue );
									}
								}
							}							
						}
					}
					else
					{
						buffer.append(field.Key+field.Caption);
						
						if ( !filter )
						{
							buffer.append(""+field.Area);
							buffer.append(""+field.Category);
							buffer.append(""+field.CreateType);							
							buffer.append(""+field.SummaryType);
							buffer.append(""+field.SummaryVariation);
							buffer.append(""+field.SummaryBaseFieldKey);
							buffer.append(""+field.TotalSummaryType);	
							buffer.append(""+field.VisibleSubTotal);
							buffer.append(""+field.Unit);
							buffer.append(""+field.GroupByType);
							buffer.append(""+field.SortType);
							// The formula is stripped of comments here as well. Optional
							// attributes below carry short tags such as "SBF" or "FMT" when
							// present.
							buffer.append(""+FormulaParsor.removeComments(field.Formula));
							
							if (!Utility.IsNullOrEmpty(field.Formula2))	
							{
								buffer.append("Formula2="+FormulaParsor.removeComments(field.Formula2));
							}
							if(!Utility.IsNullOrEmpty(field.MeasureSortField))
							{
								buffer.append("MeasureSortField"+field.MeasureSortField);
							}
							if(!Utility.IsNullOrEmpty(field.InDimensions))
							{
								buffer.append("InDimensions"+field.InDimensions);
							}
							if(!Utility.IsNullOrEmpty(field.ToolTipField))
							{
								buffer.append("ToolTipField"+field.ToolTipField);
							}
							if(!Utility.IsNullOrEmpty(field.SortBaseFieldKey))
							{
								buffer.append("SBF"+field.SortBaseFieldKey);
							}
							if(!Utility.IsNullOrEmpty(field.Format))
							{
								buffer.append("FMT"+field.Format);
							}
						}
					
						//- Field Filter
						if ( field.FilterInfo != null && field.FilterInfo.getHasValue())
						{
							buffer.append(""+field.FilterInfo.FilterKind);
							buffer.append(""+field.FilterInfo.FilterType);
							buffer.append(""+field.FilterInfo.MeasureAndOrOperator);
							buffer.append(""+field.FilterInfo.MeasureFilterTypeA);
							buffer.append(""+field.FilterInfo.MeasureFilterTypeB);
							buffer.append(""+field.FilterInfo.MeasureFilterValueA);
							buffer.append(""+field.FilterInfo.MeasureFilterValueB);
							buffer.append(""+field.FilterInfo.MeasureAndOrOperator);
							
							if ( field.FilterInfo.getValuesCount() > 0 )
							{
								Vector<String> values = field.FilterInfo.getValues();
								for(String filterValue : values )
								{
									if ( "".equals(filterValue)) 
									{
										buffer.append("(null)");
									}
									else
									{
										buffer.append(""+ filterValue );
									}
								}
							}
						}							
						
						//- Field CustomSortList
						if ( field.SortType == 3 && field.CustomSortList != null && !filter)
						{
							Vector<String> values = field.CustomSortList;
							for(String cusValue : field.CustomSortList )
							{
								if ( "".equals(cusValue)) 
								{
									buffer.append("(null)");
								}
								else
								{
									buffer.append(""+ cusValue );
								}
							}
						}
						
						//- Time Group
						if ( field.DimensionGroupInfo  != null && field.DimensionGroupInfo.GroupItems != null && !filter)
						{
							buffer.append(""+field.DimensionGroupInfo.Field);
							for(Iterator<KeyValueItem> subitems = field.DimensionGroupInfo.GroupItems.getAscendingIterator();subitems.hasNext();)
							{
								groupItem =  (DimensionGroupItem)subitems.next();
								buffer.append("|"+ groupItem.Key);
								buffer.append("|"+ groupItem.Value );
								if ( groupItem.Entries != null )
								{
									int size = groupItem.Entries.Count();
									for(int i=0;i<size;i++)
									{
										buffer.append("|"+groupItem.Entries.get(i).Key);
									}
								}
							}
						}
						
						//- Hierarchy
						if ( field.CreateType == 3 && field.HierarchyGroupInfo  != null)
						{
							buffer.append("H_CUR="+field.HierarchyGroupInfo.CurrentIndex);
							for(int x=0,xcnt=field.HierarchyGroupInfo.Childrens.size();x<xcnt;x++)
							{
								HierarchyGroupChild hChild = field.HierarchyGroupInfo.Childrens.get(x);
								buffer.append("FieldKey="+hChild.FieldKey);
								buffer.append("SelectKey="+hChild.SelectKey);
							}
							if ( field.HierarchyGroupInfo.Filter != null )
							{
								for(int x=0,xcnt=field.HierarchyGroupInfo.Filter.size();x<xcnt;x++)
								{
									Vector<String> hFilter = field.HierarchyGroupInfo.Filter.get(x);
									for(int y=0,ycnt = hFilter.size();y<ycnt;y++)
									{
										buffer.append("/F/"+hFilter.get(y));
									}
								}
							}							
						}
						
						// Custom dimensions add their key, value, blank-entry flag, both formulas
						// without comments, and any style keys.
						if ( field.CustomDimensionList != null && !filter)
						{
							OlapCustomDimension dim;
							for(Iterator<KeyValueItem> subitems = field.CustomDimensionList.getAscendingIterator();subitems.hasNext();)
							{
								dim =  (OlapCustomDimension)subitems.next();
								buffer.append("|"+ dim.Key);
								buffer.append("|"+ dim.Value );
								buffer.append("|"+ dim.DisplayBlankEntry );
								buffer.append("|"+ FormulaParsor.removeComments(dim.Formula) );								
								buffer.append("|"+ FormulaParsor.removeComments(dim.DataCellFormula) );
								if (!Utility.IsNullOrEmpty(dim.HeaderCellStyleKey)) 
								{
									buffer.append("|"+ dim.HeaderCellStyleKey );
								}
								if (!Utility.IsNullOrEmpty(dim.DataCellStyleKey)) 
								{
									buffer.append("|"+ dim.DataCellStyleKey );
								}
							}
						}
						
						// Styled exports also hash each field's cell styles, alignments and width,
						// because those are written into the exported file.
						if ( this.OlapCommand.CommandType == 2 
								&& (this.OlapCommand.getExportType() == enExportType.XLS
									|| this.OlapCommand.getExportType() == enExportType.JSON  
									|| this.OlapCommand.getExportType() == enExportType.HML
									))
						{
							buffer.append("|"+ field.HeaderCellStyle);
							buffer.append("|"+ field.HeaderTotalCellStyle);
							buffer.append("|"+ field.DataCellStyle);
							buffer.append("|"+ field.DataTotalCellStyle);
							buffer.append("|"+ field.DataGrandTotalCellStyle);
							buffer.append("|"+ field.HeaderAlignment);
							buffer.append("|"+ field.DataAlignment);
							buffer.append("|"+ field.Width);							
						}
					}							
				}
			}
			
			// Every hidden path key is added, with an "HP" prefix.
			if ( this.HiddenPaths != null && this.HiddenPaths.Count() > 0 )
			{				
				int size = this.HiddenPaths.Count();
				KeyValueItem item;
				for(int i=0;i<size;i++)
				{
					item =  this.HiddenPaths.get(i);
					buffer.append( "HP"+ item.Key);
				}
			}
			
			// For exports, XLS, JSON and HML add sheet size, row-merge setting, the document's
			// style colours and ExportRows. TEXT adds a separator only when it differs from the
			// default CRLF or tab.
			if ( this.OlapCommand.CommandType == 2  )
			{
				if ( this.OlapCommand.getExportType() == enExportType.XLS  
					|| this.OlapCommand.getExportType() == enExportType.JSON
					|| this.OlapCommand.getExportType() == enExportType.HML)
				{
					buffer.append("ESS="+this.OlapCommand.getExportSheetSize());
					buffer.append(","+this.OlapCommand.getRowMergeDisable());					
					if ( this.Style != null )
				   { 
					   buffer.append("|"+ this.Style.ColsCellStyle);
					   buffer.append("|"+ this.Style.ColsTotalCellStyle );
					   buffer.append("|"+ this.Style.ColsGrandTotalCellStyle );		        	
					   buffer.append("|"+ this.Style.RowsCellStyle );
					   buffer.append("|"+ this.Style.RowsTotalCellStyle ) ;	        
					   buffer.append("|"+ this.Style.RowsGrandTotalCellStyle );		        	
					   buffer.append("|"+ this.Style.DataTotalCellStyle ) ;	        	    			
					   buffer.append("|"+ this.Style.DataGrandTotalCellStyle );
					   buffer.append("|"+ this.Style.ColsCellColor );
					   buffer.append("|"+ this.Style.ColsTotalCellColor ) ;
					   buffer.append("|"+ this.Style.ColsGrandTotalCellColor );
							//Row
					   buffer.append("|"+ this.Style.RowsCellColor );
					   buffer.append("|"+ this.Style.RowsTotalCellColor ) ;	        	
					   buffer.append("|"+ this.Style.RowsGrandTotalCellColor );		        	
						//Data	     		        	
					   buffer.append("|"+ this.Style.DataCellColor );
					   buffer.append("|"+ this.Style.DataTotalCellColor ) ;	        	    			
					   buffer.append("|"+ this.Style.DataGrandTotalCellColor );
				   }					
					if ( this.ExportRows != null )
					{		
						for(String rowText : ExportRows)
						{
							buffer.append("|"+ rowText);
						}					     					    
					}	
				}
				else if ( this.OlapCommand.getExportType() == enExportType.TEXT)
				{
					if ( !"\r\n".equals(getExportTextRowSeparator()) )
					{
						buffer.append("|"+getExportTextRowSeparator());
					}
					if ( !"\t".equals(getExportTextColSeparator()) )
					{
						buffer.append("|"+getExportTextColSeparator());
					}
				}
			}			
			String hashKey = "";
			
			if ( filter )
			{
				hashKey = Utility.getCommandHash("FT", buffer.toString());
			}
			else
			{
				hashKey = Utility.getCommandHash("MD", buffer.toString());
			}
			
			// The paging suffix is added outside the hash, so page variants of one document share
			// the same hash prefix.
			if ( addPaging )
			{
				hashKey += "(";
				hashKey += this.OlapCommand.getPageSize();
				hashKey += "_"+ this.OlapCommand.getCurrentPage();
				hashKey += ")";
			}
			
			return hashKey;
		}
		catch ( Exception ex )
		{
			LogManager.WriteLog("OlapDocument.getCacheHashCommand()", ex);
			return null;
		}
		finally
		{
			buffer = null;
		}
	}
	
	private String mErrorMessage;
	public String getErrorMessage() { return this.mErrorMessage; }
	public void setErrorMessage(String msg) { this.mErrorMessage = msg; }
	
	/**
	 * Any non-empty message counts as an error. Only setErrorMessage with null or "" clears it.
	 */
	public boolean HasError()
	{
		if ( Utility.IsNullOrEmpty(mErrorMessage)) return false;
		return true;
	}
	
	/**
	 * WAS Session Value
	 */
	public void AddWASSessionValue( String key, String value)
	{
		mWasSessionValues.Add(key, value);
	}
	/**
	 * A missing key returns "", the same as a key stored with an empty value.
	 */
	public String getWASSessionValue( String key )
	{
		if ( mWasSessionValues.ContainsKey(key))
		{
			return mWasSessionValues.get(key).Value;
		} 
		return "";
	}
	
	public String getUserCode()
	{
		KeyValueItem item = mWasSessionValues.get( "USER_CODE" );
		if ( item == null ) return "";
		return item.Value;
	}
	
	/**
	 * Looks a variable up with or without a leading colon. For "DEPT" it tries ":DEPT", then
	 * "DEPT", then scans every item comparing its key with both forms. For ":DEPT" it tries
	 * ":DEPT" directly, then scans for an item whose key is ":DEPT" or whose key with a colon
	 * added matches, so a stored "DEPT" is also found. A null or empty name, or no match, gives
	 * "".
	 */
	public String getVariableValue( String name )
	{
		if ( Variables == null ) return "";
		if ( name == null || "".equals(name)) return "";
		if ( !name.startsWith(":"))
		{
			KeyValueItem fItem = Variables.get(":"+name);
			if ( fItem != null) return fItem.Value;
		}
		
		KeyValueItem item =  Variables.get( name );
		if ( item != null ) return item.Value;
		
		if ( !name.startsWith(":"))
		{
			for(Iterator<KeyValueItem> items = Variables.getIterator();items.hasNext();)
			{
				item =  items.next();
				
				if ( name.equals(item.Key) || (":"+name).equals(item.Key))
				{
					return  item.Value;
				}
			}
		}
		else
		{
			for(Iterator<KeyValueItem> items = Variables.getIterator();items.hasNext();)
			{
				item =  items.next();
				
				if ( name.equals(item.Key) || name.equals(":"+item.Key))
				{
					return  item.Value;
				}
			}
		}
		
		return "";
	}
	
	/**
	 * The argument must not be null. Square brackets are stripped first, so "[Sales]" looks up
	 * "Sales". An exact key match wins. Otherwise the first field in Fields order whose key,
	 * caption or Name matches, ignoring case, is returned, and null when none does.
	 */
	public OlapField getFieldByKeyOrName( String keyOrName )
	{
		if( keyOrName.startsWith("[") && keyOrName.endsWith("]"))
		{
			keyOrName = keyOrName.substring(1, keyOrName.length() - 1);
		}
		
		if ( Fields.ContainsKey(keyOrName))
		{
			return (OlapField)Fields.get(keyOrName);
		}
		
		OlapField item;
		String temp = keyOrName.toLowerCase();
		for(Iterator<KeyValueItem> items = Fields.getIterator(); items.hasNext();)
		{
			item = (OlapField)items.next();
			
			if( item.Key.toLowerCase().equals(temp) 
					|| (item.Caption != null && item.Caption.toLowerCase().equals(temp) ) 
					|| item.Name.toLowerCase().equals(temp))
			{
				return item;
			}
		}
		
		return null;
	}
	
	/**
	 * Rebuilds the five area collections from Fields. Along the way it binds each field to its
	 * table column, resolves the InDimension, group, hierarchy, summary-base and sort-base
	 * references, and creates formula calculators. It then makes sure a measures field exists when
	 * needed and marks the leaf field of each axis. It returns without change when Fields or
	 * DataTable is null, so the table must be loaded first.
	 */
	public void DiviedFieldsByArea()
	{
		LogManager.Debug("OlapDocument.DiviedFieldsByArea(START)");
		
		OlapField fld;
		
		if ( this.Fields == null) return;
		if ( this.DataTable == null ) return;
		
		//- Init
		this.MeasuresFieldArea = 0;
		this.MeasuresField = null;
		
		this.RowFields = new KeyValueCollection();
		this.ColumnFields = new KeyValueCollection();
		this.DataFields = new KeyValueCollection();
		this.FilterFields = new KeyValueCollection();
		this.HiddenFields = new KeyValueCollection();
		
		// Runs first because grouping can change a grouped field's Area and reorder Fields, and
		// the loop below reads both.
		UpdateFieldGroupInfo();	
		
		for(Iterator<KeyValueItem> iter = Fields.getIterator(); iter.hasNext();)
		{
			fld = (OlapField)iter.next();	
			
			// Reset here, because only the marking passes after the loop set it again.
			fld.IsLeafFieldWithOutMeasures = false;	//- Update
			if ( DataTable.HasColumn(fld.Key) )	// 계산필드는 없는 Column 
			{
				fld.Column = DataTable.getColumn(fld.Key);
				fld.DataColumnIndex = fld.Column.getIndex();				
			}
			else
			{
				fld.DataColumnIndex = -1;
			}
			fld.ChildHasCustomDimensions = false;
			
			///////////////////////////////////////////////// 
			//-InDimension 처리
			/////////////////////////////////////////////////			
			if ( !Utility.IsNullOrEmpty(fld.InDimensions))	//- XX,XX,...
			{
				// InDimensions holds comma-separated field keys. Keys not in Fields are skipped,
				// and the list is set to null when none resolve. For example, "REGION,ITEM" with
				// only REGION defined leaves one entry.
				fld.InDimensionFields = new KeyValueCollection();
				String[] fieldKeys = fld.InDimensions.split(",");				
				for(int x=0;x<fieldKeys.length;x++)
				{
					String key = fieldKeys[x];
					if ( this.Fields.ContainsKey(key))
					{
						fld.InDimensionFields.Add( this.Fields.get(key));
					}
				}
				if ( fld.InDimensionFields.Count() == 0 )
				{
					fld.InDimensionFields = null;
				}
			}			
			
			//- Simple OLAP
			if ( this.ViewType == 1 && fld.CreateType == 1 )
			{
				if ( fld.Area == 1 ) fld.Area = 2;
			}
			
			//- Measure Field
			if ( fld.CreateType == 1)
			{
				//-MeasureField 
				this.MeasuresField = fld; 
				this.MeasuresFieldArea= fld.Area;
				this.MeasuresText = fld.Caption;
			}
			else if (fld.CreateType == 2)
			{
				if (fld.DimensionGroupInfo == null ) 
					fld.DimensionGroupInfo = new DimensionGroupInfo();
				// A group whose source field is not in Fields has its source cleared. Otherwise it
				// is bound to that field's table column.
				if (!Utility.IsNullOrEmpty(fld.DimensionGroupInfo.Field)) 
				{
					if (this.Fields.ContainsKey(fld.DimensionGroupInfo.Field) == false) 
					{
						fld.DimensionGroupInfo.Field = "";
					}
					else 
					{
						fld.DimensionGroupInfo.Column  = this.DataTable.getColumn(fld.DimensionGroupInfo.Field);
					}
				}				
			}
			else if ( fld.CreateType == 3 )
			{
				if ( fld.HierarchyGroupInfo == null ) fld.HierarchyGroupInfo = new HierarchyGroupInfo();
				// A negative hierarchy level is clamped to 0, the top level.
				if ( fld.HierarchyGroupInfo.CurrentIndex < 0) 
					fld.HierarchyGroupInfo.CurrentIndex = 0;
			}
			/////////////////////////////////////////////////
			//- Summary Base Field 
			/////////////////////////////////////////////////			
			if (!Utility.IsNullOrEmpty(fld.SummaryBaseFieldKey)) 
			{
				if (this.Fields.ContainsKey(fld.SummaryBaseFieldKey))
				{
					fld.SummaryBaseField = (OlapField)this.Fields.get(fld.SummaryBaseFieldKey);
				}
			}
			
			/////////////////////////////////////////////////
			//- Sort Base Field 
			/////////////////////////////////////////////////			
			if (!Utility.IsNullOrEmpty(fld.SortBaseFieldKey)) 
			{
				if (this.Fields.ContainsKey(fld.SortBaseFieldKey))
				{
					fld.SortBaseField  = (OlapField)this.Fields.get(fld.SortBaseFieldKey);
				}
			}
			/////////////////////////////////////////////////
			//- OlapCalculator
			/////////////////////////////////////////////////							
			if ( fld.SummaryType == 9 
				&& !Utility.IsNullOrEmpty(fld.Formula)
				&& fld.Area != 3
				&& fld.Area != 0)
			{
				fld.Calculator = new OlapCalculator(fld, this, fld.Formula, true);
			}
			
			// The second formula is used only for data-area fields.
			if ( !Utility.IsNullOrEmpty(fld.Formula2) && fld.Area == 4)
			{
				fld.Calculator2 = new OlapCalculator(fld, this, fld.Formula2, true);
			} 
			
			/////////////////////////////////////////////////
			//- Original - Field
			/////////////////////////////////////////////////					
			if ( this.getUseMultiHeaderLayout() )
			{
				if ( fld.CreateType == 1)
				{
					fld.Area = 2;
				}
			}
			
			// AreaIndex is the field's position within its own area collection, given in Fields
			// order. For example, Fields A(row), B(column), C(row) give A index 0 and C index 1.
			// An Area outside 0-4 joins no collection.
			switch( fld.Area)
			{
				case 2:
					if ( this.getUseMultiHeaderLayout() && fld.CreateType != 1) 
					{
						fld.AreaIndex = this.FilterFields.Count();
						fld.Area = 3;
						this.FilterFields.Add(fld);
					}
					else
					{
						fld.AreaIndex = this.ColumnFields.Count();
						this.ColumnFields.Add(fld);	
					}
					break;
				case 1:
					fld.AreaIndex = this.RowFields.Count();
					this.RowFields.Add(fld);
					break;
				case 4 :
					fld.AreaIndex = this.DataFields.Count();
					this.DataFields.Add(fld);
					break;
				case 3 :
					fld.AreaIndex = this.FilterFields.Count();
					this.FilterFields.Add(fld);
					break;
				case 0 :
					fld.AreaIndex = this.HiddenFields.Count();
					this.HiddenFields.Add(fld);
					break;				
			}			
		}	
	
		if (!Utility.IsNullOrEmpty(this.ConditionFormula, true)) 
		{
			this.ConditonalStyleCalculator = new OlapCalculator(null, this, this.ConditionFormula, false) ;
		}
		
		// When no field has CreateType 1, CheckMeasuresField may append a generated one, and the
		// area collections are split again so that field gets an AreaIndex.
		if ( this.MeasuresField == null) 
		{
			CheckMeasuresField();
			updateFieldCollection();
		}
		
		int i, len;
		// For each adjacent pair on the row axis, the upper field records whether the lower one
		// has custom dimensions. At the last pair, the deepest non-measures field is marked as
		// leaf. For example, rows [Region, Product, Measures] mark Product, and rows [Region,
		// Product] also mark Product.
		for(i=0,len = RowFields.Count(); i < (len-1); i++)
		{
			fld =  (OlapField)RowFields.get(i);
			OlapField fld2 =  (OlapField)RowFields.get(i+1);
			fld.ChildHasCustomDimensions = fld2.HasCustomDimensionList();
			
			if ( (i  == len-2 ) )
			{
				if ( fld2.CreateType == 1)
					fld.IsLeafFieldWithOutMeasures = true;
				else
					fld2.IsLeafFieldWithOutMeasures = true;
			}
		}
		
		for(i=0,len = ColumnFields.Count(); i < (len - 1); i++)
		{
			fld =  (OlapField)ColumnFields.get(i);
			OlapField fld2 =  (OlapField)ColumnFields.get(i+1);
			fld.ChildHasCustomDimensions = fld2.HasCustomDimensionList();
			if ( (i  == len - 2) )
			{
				if ( fld2.CreateType == 1) 
					fld.IsLeafFieldWithOutMeasures = true;
				else
					fld2.IsLeafFieldWithOutMeasures = true;
			}
		}
		
		// A single field never enters the pair loop above, so it is marked here unless it is the
		// measures field.
		if ( RowFields.Count() == 1 )
		{
			fld = (OlapField)RowFields.get(0);
			if ( fld.CreateType != 1)
			{
				fld.IsLeafFieldWithOutMeasures = true;
			}
		}
		
		if ( ColumnFields.Count() == 1 )
		{
			fld = (OlapField)ColumnFields.get(0);
			if ( fld.CreateType != 1)
			{
				fld.IsLeafFieldWithOutMeasures = true;
			}
		}	
		
		fld = null;		
		LogManager.Debug("OlapDocument.DiviedFieldsByArea(END)");
	}
	
	/**
	 * Repeats the area split from DiviedFieldsByArea, including the multi-header move to the
	 * filter area, but without rebinding columns or calculators.
	 */
	private void updateFieldCollection()
	{
		this.RowFields = new KeyValueCollection();
		this.ColumnFields = new KeyValueCollection();
		this.DataFields = new KeyValueCollection();
		this.FilterFields = new KeyValueCollection();
		this.HiddenFields = new KeyValueCollection();
		
		OlapField fld;
		for(Iterator<KeyValueItem> iter = Fields.getIterator(); iter.hasNext();)
		{
			fld = (OlapField)iter.next();	
			
			switch( fld.Area)
			{
				case 2:
					if ( this.getUseMultiHeaderLayout() && fld.CreateType != 1) 
					{
						fld.AreaIndex = this.FilterFields.Count();
						fld.Area = 3;
						this.FilterFields.Add(fld);
					}
					else
					{
						fld.AreaIndex = this.ColumnFields.Count();
						this.ColumnFields.Add(fld);	
					}
					break;
				case 1:
					fld.AreaIndex = this.RowFields.Count();
					this.RowFields.Add(fld);
					break;
				case 4 :
					fld.AreaIndex = this.DataFields.Count();
					this.DataFields.Add(fld);
					break;
				case 3 :
					fld.AreaIndex = this.FilterFields.Count();
					this.FilterFields.Add(fld);
					break;
				case 0 :
					fld.AreaIndex = this.HiddenFields.Count();
					this.HiddenFields.Add(fld);
					break;				
			}
		}
		
		fld = null;
	}
	
	/**
	 * Replaces both header roots with empty ones that have fixed keys (-100 rows, -200 columns),
	 * depth -1 and areas 1 and 2. It also clears each field's cached grand-total cell, so the
	 * trees can be rebuilt from scratch.
	 */
	public void ClearHierachyInfo()
	{
		this.RootRow = new HeaderCellInfo(-100, "ROW_ROOT", this);
		this.RootRow.Parent = null;
		this.RootRow.IsRoot = true;
		this.RootRow.IsTotal = false;
		this.RootRow.IsGrandTotal = false;
		this.RootRow.Depth = -1;
		this.RootRow.Area = 1;
		
		this.RootColumn = new HeaderCellInfo(-200, "COLUMN_ROOT", this);
		this.RootColumn.Parent = null;
		this.RootColumn.IsRoot = true;
		this.RootColumn.IsTotal = false;
		this.RootColumn.IsGrandTotal = false;
		this.RootColumn.Depth = -1;
		this.RootColumn.Area = 2;
		
		int size = this.Fields.Count();		
		OlapField fld;		
		for(int i=0;i<size;i++)	
		{
			fld =  (OlapField)this.Fields.get(i);	
			fld.GrandTotalCellInfo = null;
		}		
		fld = null;
	}	
	
	/**
	 * The generated measures field uses the fixed key "#MEASURES#" and takes MeasuresText as its
	 * caption.
	 */
	private OlapField CreateMeasuresField(int area)
	{
		OlapField fld = new OlapField("#MEASURES#", MeasuresText);
		fld.Area = area;
		fld.Category = 0;
		fld.CreateType = 1;
		return fld;
	}
	
	/**
	 * Counts data-area fields and picks up any field with CreateType 1. With two or more data
	 * fields and no measures field, it appends a generated one in the row area when
	 * MeasureHeaderLocation is 1, and in the column area otherwise. With zero or one data field,
	 * an existing measures field is removed from Fields. For example, data fields Sales and Qty
	 * with location 0 add "#MEASURES#" to the columns.
	 */
	private void CheckMeasuresField()
	{
		// A null Fields is replaced with an empty collection and nothing else is done.
		if (this.Fields == null )
		{
			this.Fields =  new KeyValueCollection();
			return;
		}
		
		int dataAreaCnt = 0;
		OlapField fld; 
		for(Iterator<KeyValueItem> iterator = this.Fields.getIterator(); iterator.hasNext();)
		{
			fld = (OlapField)iterator.next();		
			if ( fld.Area == 4) dataAreaCnt++;
			
			if ( fld.CreateType == 1 )
			{
				this.MeasuresField = fld;
				this.MeasuresFieldArea = fld.Area;
			}
		}
		
		if ( dataAreaCnt > 1)
		{
			// Mearsure field 추가
			if ( this.MeasuresField == null )
			{
				this.MeasuresField =CreateMeasuresField(this.MeasureHeaderLocation == 1?1:2); 
				this.MeasuresFieldArea= this.MeasuresField.Area;
				// Measures field를 생성해서 위치는 색션끝단으로 옮긴다.
				this.Fields.Add( this.MeasuresField );
			}
		}
		else
		{
			if ( this.MeasuresField != null ) this.Fields.RemoveKey( this.MeasuresField.Key );	
		}
		
		fld = null;
	}
	
	/**
	 * Clears every field's Parent and Child links, then walks FieldGroups from last to first. Each
	 * group's trimmed keys are resolved to fields, skipping fields already claimed by a group
	 * handled earlier. The resolved fields are chained parent to child, and each follower takes
	 * the first field's area (0 if it is not Visible) and is moved to sit right after its
	 * predecessor. For example, a group YEAR,MONTH with YEAR at position 2 in rows puts MONTH in
	 * rows at position 3. Exceptions are logged and swallowed.
	 */
	private void UpdateFieldGroupInfo()
	{
		try
		{
			OlapField fld;
			for(Iterator<KeyValueItem> iter = this.Fields.getIterator(); iter.hasNext();)
			{
				fld =  (OlapField)iter.next();					
				fld.Parent = null; 
				fld.Child = null;
			}
			
			if ( this.FieldGroups != null )
			{
				KeyValueCollection allFields = new KeyValueCollection();
				KeyValueCollection fields;
				int i, len;
				String fldKey;
				
				// Walking backwards keeps RemoveAt from shifting groups that have not been visited
				// yet.
				for (int itemIdx = this.FieldGroups.Count()-1; itemIdx >= 0 ;itemIdx--) 
				{
					FieldGroupItem item = (FieldGroupItem)this.FieldGroups.get(itemIdx);
					if ( item == null || Utility.IsNullOrEmpty(item.Value)) continue;
					
					String[] flds = item.getSubItemArray();
					fields = new KeyValueCollection();
					
					for (i = 0,len=flds.length; i < len; i++) 
					{
						fldKey = flds[i].trim();
						
						if (this.Fields.ContainsKey(fldKey) && !allFields.ContainsKey(fldKey)) 
						{
							OlapField getField = (OlapField)this.Fields.get(fldKey);
							fields.Add(getField);
							allFields.Add(getField);
						}
					}
					
					if ( fields.Count() > 1)
					{
						for (i = 0, len=fields.Count()-1; i < len; i++)
						{
							((OlapField)fields.get(i)).Child = (OlapField)fields.get(i+1);
							((OlapField)fields.get(i+1)).Parent = (OlapField)fields.get(i);
						}						
						for (i = 1, len = fields.Count(); i < len; i++)
						{
							OlapField getField = (OlapField)fields.get(i);
							if ( getField.Visible == false )
							{
								getField.Area = 0;
							}
							else
							{
								getField.Area = ((OlapField)fields.get(0)).Area;
							}
							
							if ( i > 0 )
							{
								// The target is worked out from the first field's current position
								// each time, because MoveField rebuilds Fields.
								this.MoveField(((OlapField)fields.get(i)).Key,this.Fields.IndexOf(((OlapField)fields.get(0)).Key) + i);
							}
						}
					}
					else
					{
						// A group with fewer than two usable fields is removed from FieldGroups
						// for good.
						this.FieldGroups.RemoveAt(itemIdx);
					}
				}
			}		
			
			fld = null;			             
		}
		catch ( Exception ex )
		{
			LogManager.WriteLog("OlapDocument.UpdateFieldGroupInfo()", ex);
		}
	}	

	/**
	 * Rebuilds Fields with the keyed item inserted before the old element at idx, and its old slot
	 * skipped. Indexes refer to the old order. For example, [A,B,C,D] with ("D",1) gives
	 * [A,D,B,C], and [A,B,C] with ("A",2) gives [B,A,C]. An idx at or past the end appends the
	 * item.
	 */
	private void MoveField(String key, int idx)
	{
		LogManager.Debug("OlapDocument.MoveField("+key+","+idx+")");
		KeyValueCollection newList = new KeyValueCollection();
		int len = Fields.Count();
		for(int i=0;i<len;i++)
		{
			if ( i == idx )
			{
				newList.Add(Fields.get(key));
			}
			if  ( Fields.get(i).Key != key )
			{
				newList.Add(Fields.get(i));
			}
		}
		if ( idx >= len )
		{
			newList.Add(Fields.get(key));
		}
		this.Fields = newList;
		newList = null;
	}

	/**
	 * Runs in stages, checking for cancellation and timeout between them: sort both header trees,
	 * add grand-total cells to any empty axis, collect leaf nodes, and set the row and column
	 * counts. It then allocates an empty DataCells grid. Cancellation stores "Canceled.." as the
	 * error and returns normally instead of throwing. An export command returns right after
	 * allocation, before CalculateByPaging is updated.
	 */
	public void Refresh() throws ColumnLimitException, ServiceTimeOutException 
	{
		//=================================
		//- Init
		//=================================
		Date dtLogStart;
		int cellsCount;
		
		dtLogStart = new Date();
		
		if ( CacheConfigManager.IsCanceled(COMMAND_UNIQUE_KEY))
		{
			this.setErrorMessage("Canceled..");
			return;
		}
		
		IsExpiredServiceTime();
		
		//=================================
		//- Sort HeaderCell
		//=================================			
		LogManager.WriteLog("OlapDocument.Refresh(SORT START)");
		
		// Sorting starts at depth 0, the first field of each axis, and goes down one field per
		// tree level.
		fnSortHeaderNodes(this.RootRow, 1, 0);
		LogManager.WriteLog("OlapDocument.Refresh(SORT ROW_END)");
		fnSortHeaderNodes(this.RootColumn, 2, 0);
		LogManager.WriteLog("OlapDocument.Refresh(SORT COLUMN_END)");
		LogManager.WriteTimeLog(dtLogStart, "OlapDocument.SortHeaderCells");
		dtLogStart = new Date();
		//=================================
		//- Create GrandTotal Node
		//=================================	
		if ( CacheConfigManager.IsCanceled(COMMAND_UNIQUE_KEY))
		{
			this.setErrorMessage("Canceled..");
			return;
		}
		IsExpiredServiceTime();
		
		// An axis with no members shows only its grand total, which becomes the root's single
		// child.
		if ( this.RootRow.Childrens.Count() < 1 ) this.RootRow.Childrens.Add(this.RowGrandTotalHeaderCell);
		if ( this.RootColumn.Childrens.Count() < 1 ) this.RootColumn.Childrens.Add(this.ColumnGrandTotalHeaderCell);
		
		//=================================
		//- Leaf nodes List Row, Cell
		//=================================			
		this.RootRow.ReadLeafNodes(true, true);
		// The count never drops below 1, so the grid is at least 1x1 even when there are no
		// leaves.
		this.RowsCount = Math.max(1, this.RootRow.LeafNodes.size() );
		LogManager.WriteLog("OlapDocument.Refresh(ROW_LEAF_NODE READ_END) Count="+RowsCount);
		
		this.RootColumn.ReadLeafNodes(true, true);	
		this.ColumnsCount = Math.max(1, this.RootColumn.LeafNodes.size() );
		LogManager.WriteLog("OlapDocument.Refresh(COLUMN_LEAF_NODE READ_END) Count="+ColumnsCount);

		if ( CacheConfigManager.IsCanceled(COMMAND_UNIQUE_KEY))
		{
			this.setErrorMessage("Canceled..");
			return;
		}
		
		IsExpiredServiceTime();
		
		LogManager.WriteTimeLog(dtLogStart, "OlapDocument.MakeLeafNodes");
		
		dtLogStart = new Date();
		
		//- Calculate DataCell
		LogManager.WriteLog("OlapDocument.Refresh(CALCULATE DATA CELL START)");
		cellsCount = 0; 
		// Every slot starts null. Cells are created on demand by getDataCell and released after
		// they are written.
		this.DataCells = new DataCellInfo[this.RowsCount][this.ColumnsCount];
		
		if ( this.OlapCommand.CommandType == 2 ) 
				return;  	
		
		// Paging applies only when UsePaging is set and the command type is 0 or 3.
		if ( this.OlapCommand.UsePaging && ( this.OlapCommand.CommandType == 0 || this.OlapCommand.CommandType == 3))
		{
			CalculateByPaging = true;
		}
		else
		{
			CalculateByPaging = false;
		}

		LogManager.WriteLog("OlapDocument.Refresh(CALCULATE DATA CELL END)");
		LogManager.WriteTimeLog(dtLogStart, "OlapDocument.CalculateDataCells:"+Utility.ToFormatString(cellsCount, "{0:N0}"));
		LogManager.DebugPrint( "End Of Refresh");
	}
	
	public DataCellInfo[][] DataCells = null;
	
	/**
	 * The header cells' AreaIndex values are used directly as grid coordinates, so they must be
	 * within RowsCount and ColumnsCount. A missing cell is created and stored, so later calls
	 * return the same object.
	 */
	public DataCellInfo getDataCell(HeaderCellInfo row, HeaderCellInfo column ) 
	{
		DataCellInfo cell = DataCells[row.AreaIndex][column.AreaIndex];
		if ( cell == null) cell = new DataCellInfo(this, row, column);
		DataCells[row.AreaIndex][column.AreaIndex] = cell;
		return cell;
	}
	
	/**
	 * A missing cell is built from the leaf nodes at those positions and stored. Any exception,
	 * such as an index out of range or a null grid, gives null instead.
	 */
	public DataCellInfo getDataCell(int row, int column) 
	{
		try
		{
			DataCellInfo cell = this.DataCells[row][column];
			if ( cell == null) 
			{
				cell = new DataCellInfo(this, this.RootRow.LeafNodes.get(row), this.RootColumn.LeafNodes.get(column));
			}
			this.DataCells[row][column] = cell;
			return cell;
		}
		catch ( Exception ex )
		{
			return null;
		}
	}
	
	/**
	 * Disposes and clears each cell still in the grid, then drops the grid itself. Errors are
	 * logged only.
	 */
	public final void  ClearDataCells( ) 
	{
		try
		{
			if ( DataCells == null) return;
			LogManager.WriteLog("OlapDocument.ClearDataCells(START)");
			
			for(int r=0;r< DataCells.length;r++)
			{
				if (DataCells[r] != null)
				{
					for(int c=0;c< DataCells[r].length;c++)
					{
						if ( DataCells[r][c] != null )
						{
							DataCells[r][c].Dispose();
							DataCells[r][c] = null;
						}
					}
				}
			}
			DataCells  =null;
			
			LogManager.WriteLog("OlapDocument.ClearDataCells(END)");
		}
		catch ( Exception ex )
		{
			LogManager.WriteLog("OlapDocument.ClearDataCells(Err)", ex);
		}
	}
	
	/**
	 * Out-of-range indexes or a null grid are ignored silently. The writers call this right after
	 * each cell is written, so a full grid is never kept in memory.
	 */
	public final void DisposeDataCell(final int row, final int col)
	{
		// write 이후에 호출한다.
		try
		{
			if ( DataCells[row][col] != null )
			{
				DataCells[row][col].Dispose();
				DataCells[row][col] = null;
			}
		}
		catch (Exception e) { }
	}
	
	//=================================
	//- Sort HeaderCell
	//=================================	
	private void fnSortHeaderNodes(HeaderCellInfo parent, int area, int idx)
	{
		OlapField fld = null;
		
		if ( parent.HasChildren()  && !(parent.IsGrandTotal))
		{
			if ( area == 1 )
			{
				if ( RowFields.Count() > idx ) 
				{
					fld = (OlapField)RowFields.get(idx);     
				}
			}
			else
			{
				if ( this.ColumnFields.Count() > idx )
				{
					fld = (OlapField)ColumnFields.get(idx);
				}
			}					

			if ( fld != null )
			{
				//- if MeasureHeader then no sort
				boolean isMeasureParent = false;
				// Only the first child is checked to decide whether the level holds measure
				// headers.
				isMeasureParent = ((HeaderCellInfo)parent.Childrens.Index(0)).IsMeasureHeader();					

				// Measure headers keep their order, and the grand total goes first when the
				// location is 1 and last otherwise. For example, [M1,M2,GT] with location 1
				// becomes [GT,M1,M2].
				if ( isMeasureParent )
				{
					//- 자식이 measureField 일경우 GrandTotal Index 변경
					HeaderCellInfo pChild;
					HeaderCellInfo grandTotalCell = null;
					
					for(Iterator<IntValueItem> items = parent.Childrens.getIterator(); items.hasNext();)
					{
						pChild = (HeaderCellInfo)items.next();
						if ( pChild.IsGrandTotal )
						{
							grandTotalCell = pChild;
							break; 
						}
					}
						
					if ( grandTotalCell !=null)
					{
						boolean firstGrandTotal = false;
						if ( area == 1 )
						{
							firstGrandTotal = ( RowGrandTotalLocation == 1);
						}
						else 
						{
							firstGrandTotal = ( ColumnGrandTotalLocation == 1);
						}
						
						IntValueCollection newList = new IntValueCollection(parent.Childrens.Count());
						
						if ( firstGrandTotal )
						{
							newList.Add(grandTotalCell);
						}
						
						for(Iterator<IntValueItem> items = parent.Childrens.getIterator(); items.hasNext();)
						{
							pChild = (HeaderCellInfo)items.next();
							if ( !pChild.IsGrandTotal )
							{
								newList.Add(pChild);
							}
						}
						
						if ( !firstGrandTotal )
						{
							newList.Add(grandTotalCell);
						}
						parent.Childrens =  newList;						
					}
				}
				else
				{
					if ( fld.CreateType == 1)
						parent.Childrens = this.getChildSortList(0, parent, area, fld);
					else
						parent.Childrens = this.getChildSortList(fld.SortType, parent, area,  fld);
				}
			}
			
			//- Child
			HeaderCellInfo temp;
			for(Iterator<IntValueItem> items = parent.Childrens.getIterator(); items.hasNext();)
			{
				temp = (HeaderCellInfo)items.next();
				fnSortHeaderNodes(temp, area, idx+1);
			}		
		}
		fld = null;
	}
	
	/**
	 * Adds, at most once per node, a subtotal sibling for a header node that has children. Root,
	 * leaf, measure-header and grand-total nodes get none. It also depends on the axis subtotal
	 * switch, the hide-when-one-child switch, the field's VisibleSubTotal, and the field not being
	 * the axis's last field or the one just before measures. For example, with rows [Region,
	 * Product], the node "East" gets a sibling keyed by the index of "#East#", appended to its
	 * parent's children.
	 */
	private void createMeasureHeader(HeaderCellInfo addedNode)
	{
		if ( addedNode.IsRoot ) return;
		if ( addedNode.Childrens == null || addedNode.Childrens.Count() == 0 ) return;
		
		if ( addedNode.IsMeasureHeader()) return;
		
		if ( addedNode.IsGrandTotal ) return;
		
		if ( addedNode.AddedTotal ) return;
				
		boolean bNeedCreate;
		
		if ( addedNode.Area == 2 )
		{
			bNeedCreate = this.DisplayColumnSubTotal;
			if (this.HideTotalChildIsOneColumn && addedNode.Childrens.Count() == 1) 
			{
				bNeedCreate = false;
			}
		}
		else
		{
			bNeedCreate = this.DisplayRowSubTotal;
			if (this.HideTotalChildIsOneRow && addedNode.Childrens.Count() == 1) 
			{
				bNeedCreate = false;
			}
		}
		
		if ( !addedNode.Field.VisibleSubTotal ) bNeedCreate = false;
		
		if ( !bNeedCreate ) return;
		
		HeaderCellInfo total, measureHeader;
		
		// Only row and column fields get the last-field checks. Fields with other areas go
		// straight on to creating the total.
		if ( addedNode.Field.Area == 1 ) 
		{
			if (addedNode.Field.AreaIndex == this.RowFields.Count() - 1) 
			{
				// Last RowField
				return;
			}
			else if ( ((OlapField)this.RowFields.get(addedNode.Field.AreaIndex + 1)).CreateType == 1 )
			{
				//Measure 가 바로다음이면
				return;
			}
		}
		else if ( addedNode.Field.Area == 2) 
		{
			if (addedNode.Field.AreaIndex == this.ColumnFields.Count() - 1) 
			{
				// Last Column Field
				return;
			}
			else if ( ((OlapField)this.ColumnFields.get(addedNode.Field.AreaIndex + 1)).CreateType == 1)
			{
				//Measure 가 바로다음이면
				return;
			}	
		}			
		
		total = new HeaderCellInfo(addedNode.Field.AddStrings("#"+addedNode.Value + "#"), addedNode.Value, this);
		total.Field = addedNode.Field;							
		total.Parent = addedNode.Parent;
		total.IsTotal = true;
		total.IsGrandTotal = false;
		total.IsRoot = false;							
		total.setCurrentHeaderCellInfo(addedNode);
		total.setVisible(true);		
		total.Expanded = false;
		//- Area값 셋팅
		total.Area = addedNode.Area;
		// The link from the node to its total is what getChildSortList uses to place the subtotal
		// next to its node.
		addedNode.TotalHeaderCellInfo =total;
		addedNode.AddedTotal = true;
		addedNode.Parent.Childrens.Add(total);
		
		//- MeasureHeader GrandTotal
		//- 끝단에서 MeasureHeader 를 Parent의 Child로 위치하도록 한다.
		if ( addedNode.Field.Area  == this.MeasuresFieldArea )
		{
			boolean bNeedCreate2 = false;
			if( addedNode.Field.Area == 1 )
			{
				if ( this.RowFields.Count() > 1 && this.MeasuresField.AreaIndex > addedNode.Field.AreaIndex )
					bNeedCreate2 = true;
			}
			else
			{
				if ( this.ColumnFields.Count () > 1 && this.MeasuresField.AreaIndex > addedNode.Field.AreaIndex )
					bNeedCreate2 = true;
			}
			
			if ( bNeedCreate2 )
			{
				for(Iterator<KeyValueItem> data = DataFields.getIterator();data.hasNext();)		
				{
					// Create Default Measure Header View
					measureHeader = fnMakeMeasureHeaderCell((OlapField)data.next(), total, null);
					measureHeader.IsTotal = true;
				}
			}
		}
	}
	
	/**
	 * Creates a measure header for one data field under parent. Its key is the index returned when
	 * the field key is added to MeasuresField.Strings, so the same data field always gets the same
	 * key. When parent already has a child with that key, the existing child is reused and
	 * returned. MeasuresField must not be null. If measureField is given, the returned node is
	 * registered with it, and the node takes its parent's area.
	 */
	private HeaderCellInfo  fnMakeMeasureHeaderCell( OlapField field, HeaderCellInfo parent, OlapField measureField)
	{
		if(this.MeasuresField.Strings == null) this.MeasuresField.Strings = new IndexCollection(); 
		
		HeaderCellInfo nd = new HeaderCellInfo(this.MeasuresField.Strings.Add(field.Key), field.Key, this);
		nd.Caption = field.Caption;
		nd.Field = field;								
		nd.Parent = parent;		
		nd.setVisible(true);							
		nd.IsTotal = false;
		nd.IsGrandTotal = false;
		nd.IsRoot = false;
		nd.Expanded = true;
				
		HeaderCellInfo addedNode = null;
		if ( parent.Childrens.Add(nd) )	// 이미 있으면 기존 노드를 사용한다.
		{
			addedNode = nd;
		}
		else
		{
			addedNode = (HeaderCellInfo)parent.Childrens.getItem(nd.intKey);
		}
		
		if ( measureField != null )
		{
			measureField.AddHeaderCellList(addedNode);
		}
		
		if ( parent != null )
		{
			addedNode.Area = parent.Area ;
		}
		
		return addedNode;
	}
	
	/**
	 * First creates any subtotals for the children, then returns a new ordered child list. Each
	 * regular node is followed by its subtotal, or preceded by it when the axis total location is
	 * 1. The grand total goes first when its location is 1 and last otherwise. Sort types: 0 keeps
	 * the current order, 1 ascending, 2 descending, 3 custom list, 4 and 5 by a measure value
	 * ascending and descending. SortBaseField, when set, decides whether the value sort is
	 * numeric. Any other type returns an empty list.
	 */
	private IntValueCollection getChildSortList(int sortType, HeaderCellInfo parent, int area, OlapField field)
	{		
		IntValueCollection result = new IntValueCollection();
		ArrayList<HeaderCellInfo> tmpList = new ArrayList<HeaderCellInfo>(); 
		HeaderCellInfo info;
		HeaderCellInfo info2;
		HeaderCellInfo grandTotalCell = null;
		DataCellInfo dataCell = null;
		OlapField dataField = null;
		DataCellValue dataCellValue = null;
		
		boolean isNumberSort = false;
		boolean bTotalHeaderFirst = false;		
		boolean bGrandTotalHeaderFirst = false;		
		
		if ( area == 1 )
			bTotalHeaderFirst = (this.RowTotalLocation == 1);
		else if ( area == 2 )
			bTotalHeaderFirst = (this.ColumnTotalLocation == 1);			
		
		if ( area == 1 )
			bGrandTotalHeaderFirst = (this.RowGrandTotalLocation == 1);
		else if ( area == 2 )
			bGrandTotalHeaderFirst = (this.ColumnGrandTotalLocation == 1);			
		
		int i, len;
		// len is fixed before the loop, so the subtotal nodes this loop appends to
		// parent.Childrens are not visited themselves.
		for(i=0,len = parent.Childrens.Count(); i < len; i++)
		{
			info = (HeaderCellInfo)parent.Childrens.Index(i);			
			createMeasureHeader(info);
		}		
		
		OlapField sortField = field;
		if ( field.SortBaseField != null )
		{
			sortField = field.SortBaseField;
		}
		
		switch (sortType)
		{
			// Keeps the existing child order. Subtotals found in the list are skipped here and are
			// added back beside their nodes through TotalHeaderCellInfo.
			case 0 :
			
				for(Iterator<IntValueItem> keyValueIterator = parent.Childrens.getIterator(); keyValueIterator.hasNext();)
				{
					info = (HeaderCellInfo)keyValueIterator.next();
					if ( info.IsGrandTotal )
					{
						grandTotalCell = info;
					}
					else if ( !info.IsTotal )
					{
						tmpList.add(info);	
					}
				}
					
				if ( bGrandTotalHeaderFirst && grandTotalCell != null ) result.Add( grandTotalCell );
				
				for(Iterator<HeaderCellInfo> iterator = tmpList.iterator();iterator.hasNext();)
				{
					info2 = iterator.next();
					if ( bTotalHeaderFirst && info2.TotalHeaderCellInfo != null ) 
					{
						result.Add(info2.TotalHeaderCellInfo);
					}
					
					result.Add(info2);					
					if ( !bTotalHeaderFirst && info2.TotalHeaderCellInfo != null) 
					{
						result.Add(info2.TotalHeaderCellInfo);
					}
				}				
				if ( !bGrandTotalHeaderFirst && grandTotalCell != null ) result.Add( grandTotalCell );
				break;
				
			case 1: 	
				
				isNumberSort = false;
				if ( sortField.Column != null )
				{
					isNumberSort = sortField.Column.IsNumericType();
				}
				else
				{					
					isNumberSort = (sortField.Category == 2);
				}
					
				// Numeric sort uses each node's sort key in IntNumberSortItem's natural order,
				// which case 2 reads in reverse for descending order.
				if ( isNumberSort )
				{	
					ArrayList<IntNumberSortItem> newList = new ArrayList<IntNumberSortItem>();
					
					for(i=0,len = parent.Childrens.Count(); i < len; i++)
					{
						info = (HeaderCellInfo)parent.Childrens.Index(i);
						if ( info.IsGrandTotal )
						{
							grandTotalCell = info;
						}
						else if ( !info.IsTotal )
						{
							newList.add(new IntNumberSortItem(info.getSortKey(), info)) ;
						}
					}
					
					if ( bGrandTotalHeaderFirst && grandTotalCell != null ) result.Add( grandTotalCell );
					
					Collections.sort(newList);
					
					for(Iterator<IntNumberSortItem> items = newList.iterator(); items.hasNext();)
					{
						IntNumberSortItem sItem = items.next();
						info = (HeaderCellInfo)sItem.Item;
						
						if ( bTotalHeaderFirst && info.TotalHeaderCellInfo != null ) 
						{
							result.Add(info.TotalHeaderCellInfo);
						}
						result.Add(info);
						if ( !bTotalHeaderFirst && info.TotalHeaderCellInfo != null) 
						{
							result.Add(info.TotalHeaderCellInfo);
						}
					}	
					newList = null;
					
					if ( !bGrandTotalHeaderFirst && grandTotalCell != null ) result.Add( grandTotalCell );
				}
				else
				{
					HeaderCellInfo firstCell;		
					ArrayList<IntValueItem> vectorList = parent.Childrens.getAscendingList();

					for(IntValueItem temp : vectorList)
					{
						info = (HeaderCellInfo)temp;
						if ( info.IsGrandTotal )
						{
							grandTotalCell = info;
						}
						else if ( !info.IsTotal )
						{
							tmpList.add(info);	
						}	
					}
					
					vectorList = null;
					// In the text ascending order, a blank first value is moved to the end. For
					// example, ["", "A", "B"] becomes ["A", "B", ""].
					if ( tmpList.size() > 0 )
					{
						firstCell = tmpList.get(0);
						if ( Utility.IsNullOrEmpty(firstCell.Value))
						{
							tmpList.remove(0);
							tmpList.add(firstCell);
						}
					}
					
					if ( bGrandTotalHeaderFirst && grandTotalCell != null ) result.Add( grandTotalCell );
					
					for(Iterator<HeaderCellInfo> iterator = tmpList.iterator();iterator.hasNext();)
					{
						info2 = iterator.next();
						if ( bTotalHeaderFirst && info2.TotalHeaderCellInfo != null)
						{
							result.Add(info2.TotalHeaderCellInfo);
						}
						result.Add(info2);
						if ( !bTotalHeaderFirst && info2.TotalHeaderCellInfo != null ) 
						{
							result.Add(info2.TotalHeaderCellInfo);
						}
					}
					
					if ( !bGrandTotalHeaderFirst && grandTotalCell != null ) result.Add( grandTotalCell );
				}
				break;
					
			case 2 :  							
							
				isNumberSort = false;
				if ( sortField.Column != null )
				{
					isNumberSort = sortField.Column.IsNumericType();
				}
				else
				{						
					isNumberSort = sortField.Category == 2;
				}
					
				if ( isNumberSort )
				{	
					ArrayList<IntNumberSortItem> newList = new ArrayList<IntNumberSortItem>();
					
					for(i=0,len = parent.Childrens.Count(); i < len; i++)
					{
						info = (HeaderCellInfo)parent.Childrens.Index(i);
						if ( info.IsGrandTotal )
						{
							grandTotalCell = info;
						}
						else if ( !info.IsTotal )
						{
							newList.add(new IntNumberSortItem(info.getSortKey(), info));
						}
					}
					
					if ( bGrandTotalHeaderFirst && grandTotalCell != null )
					{
						result.Add( grandTotalCell );
					}
					
					// The list is built with the subtotal on the opposite side and then read
					// backwards, so the reversed result still has each subtotal on the configured
					// side. For example, sorted [1,2] with totals last give [T1,1,T2,2], which
					// reads back as [2,T2,1,T1].
					Collections.sort(newList);

					tmpList =  new ArrayList<HeaderCellInfo>();	
					for(Iterator<IntNumberSortItem> items = newList.iterator(); items.hasNext();)
					{
						IntNumberSortItem sItem = items.next();
						info = (HeaderCellInfo)sItem.Item;
						if ( !bTotalHeaderFirst && info.TotalHeaderCellInfo != null) 
						{
							tmpList.add(info.TotalHeaderCellInfo);
						}
						tmpList.add(info);
						if ( bTotalHeaderFirst && info.TotalHeaderCellInfo != null) 
						{
							tmpList.add(info.TotalHeaderCellInfo);
						}
					}
					for(i=tmpList.size()-1;i>=0;i--)
					{
						result.Add(tmpList.get(i));
					}
					
					if ( !bGrandTotalHeaderFirst && grandTotalCell != null ) result.Add( grandTotalCell );
				}
				else
				{
					ArrayList<IntValueItem> vectorList = parent.Childrens.getAscendingList();
					// Reverses the ascending list. A blank value, which comes first when
					// ascending, ends up last and is then moved to the front. For example, ["",
					// "A", "B"] gives ["", "B", "A"].
					for(i=vectorList.size()-1;i>=0;i--)
					{
						info = (HeaderCellInfo)vectorList.get(i);
						if ( info.IsGrandTotal ) 
						{
							grandTotalCell = info;							
						}
						else if ( !info.IsTotal )
						{
							tmpList.add(info);	
						}							
					}
					vectorList = null;
					if ( tmpList.size() > 0 )
					{
						HeaderCellInfo lastCell = tmpList.get(tmpList.size()-1);
						
						if ( Utility.IsNullOrEmpty(lastCell.Value))
						{
							tmpList.remove(tmpList.size()-1);
							tmpList.add(0,lastCell);
						}
					}
					
					if ( bGrandTotalHeaderFirst && grandTotalCell != null ) result.Add( grandTotalCell );
					
					for(Iterator<HeaderCellInfo> iterator = tmpList.iterator();iterator.hasNext();)
					{
						info2 = iterator.next();
						if ( bTotalHeaderFirst && info2.TotalHeaderCellInfo != null)
						{
							result.Add(info2.TotalHeaderCellInfo);
						}
						result.Add(info2);
						if ( !bTotalHeaderFirst && info2.TotalHeaderCellInfo != null ) 
						{
							result.Add(info2.TotalHeaderCellInfo);
						}
					}
						
					if ( !bGrandTotalHeaderFirst && grandTotalCell != null ) result.Add( grandTotalCell );
				}
				break;
				
			// Children named in CustomSortList come first, in list order, matched through the
			// index of their value in field.Strings. The rest follow in their existing order. For
			// example, the list [Q4, Q1] over Q1..Q4 gives Q4, Q1, Q2, Q3.
			case 3:
				IndexItem idxItem;		
				IntValueCollection others = new IntValueCollection();
					
				for(Iterator<IntValueItem> keyValueIterator = parent.Childrens.getIterator(); keyValueIterator.hasNext();)
				{
					info = (HeaderCellInfo)keyValueIterator.next();
					if ( info.IsGrandTotal)
					{
						grandTotalCell = info;
					}
					else if ( !info.IsTotal )
					{
						others.Add(info);	
					}
				}
					
				OlapField current = field;
				if (current != null) 
				{
					if( current.CustomSortList != null )
					{						
						for(String key : current.CustomSortList )
						{
							idxItem = current.Strings.getItem(key);
							if ( idxItem != null )
							{
								info = (HeaderCellInfo) others.getItem(idxItem.Index);
								if (info != null) 
								{
									tmpList.add(info);
									others.RemoveKey(idxItem.Index);
								}
							}
						}
					} 
				}
				
				for(Iterator<IntValueItem> keyValueIterator = others.getIterator(); keyValueIterator.hasNext();)
				{
					info = (HeaderCellInfo)keyValueIterator.next();						
					tmpList.add(info);
				}
					
				if ( bGrandTotalHeaderFirst && grandTotalCell != null ) result.Add( grandTotalCell );
				
				for(Iterator<HeaderCellInfo> iterator = tmpList.iterator();iterator.hasNext();)
				{
					info2 = iterator.next();
					if ( bTotalHeaderFirst && info2.TotalHeaderCellInfo != null)
					{
						result.Add(info2.TotalHeaderCellInfo);
					}
					
					result.Add(info2);
					if ( !bTotalHeaderFirst && info2.TotalHeaderCellInfo != null ) 
					{
						result.Add(info2.TotalHeaderCellInfo);
					}
				}
					
				if ( !bGrandTotalHeaderFirst && grandTotalCell != null ) result.Add( grandTotalCell );
				break;
					
			// Each child is ranked by the value of the MeasureSortField data field, computed
			// against the other axis's root: the column root for row fields and the row root
			// otherwise. Results that are not numeric rank as 0. Type 4 keeps the ascending order,
			// and type 5 uses the same reverse-read method as case 2.
			case 4 :
			case 5 : 							
				
				//- Add Data Cell sort continue..								 
				dataField = (OlapField)this.Fields.get(field.MeasureSortField);
				
				ArrayList<IntNumberSortItem> newList = new ArrayList<IntNumberSortItem>();
				for(i=0,len = parent.Childrens.Count(); i < len; i++)
				{
					info = (HeaderCellInfo)parent.Childrens.Index(i);
					if ( info.IsGrandTotal)
					{
						grandTotalCell = info;
					}							
					else if ( !info.IsTotal )
					{
						if ( field.Area == 1 )
						{
							dataCell = new DataCellInfo(this, info, this.RootColumn);
						}
						else
						{
							dataCell = new DataCellInfo(this, this.RootRow, info);
						}
							
						dataCell.DataField = dataField;
						dataCellValue = dataCell.Calculate(null, true);
						if ( dataCellValue.ValueType == 1 )
						{
							newList.add(new IntNumberSortItem(Utility.ToDouble(dataCellValue.Number, 0.0), info));
						} 
						else
						{
							newList.add(new IntNumberSortItem(0, info));						
						}
					}
				}
				
				if ( bGrandTotalHeaderFirst && grandTotalCell != null ) result.Add( grandTotalCell );
					
				Collections.sort(newList);
				
				if ( sortType == 4 )
				{
					for(Iterator<IntNumberSortItem> items = newList.iterator(); items.hasNext();)
					{
						IntNumberSortItem sItem = items.next();
						info = (HeaderCellInfo)sItem.Item;
						
						if ( bTotalHeaderFirst && info.TotalHeaderCellInfo != null ) 
						{
							result.Add(info.TotalHeaderCellInfo);
						}
						result.Add(info);
						if ( !bTotalHeaderFirst && info.TotalHeaderCellInfo != null ) 
						{
							result.Add(info.TotalHeaderCellInfo);
						}
					}
				}
				else
				{
					tmpList = new ArrayList<HeaderCellInfo>();
					for(Iterator<IntNumberSortItem> items = newList.iterator(); items.hasNext();)
					{
						IntNumberSortItem sItem = items.next();
						info = (HeaderCellInfo)sItem.Item;
						if ( !bTotalHeaderFirst && info.TotalHeaderCellInfo != null) 
						{
							tmpList.add(info.TotalHeaderCellInfo);
						}
						tmpList.add(info);
						if ( bTotalHeaderFirst && info.TotalHeaderCellInfo != null ) 
						{
							tmpList.add(info.TotalHeaderCellInfo);
						}
					}
					
					for(i=tmpList.size()-1;i>=0;i--)
					{
						result.Add(tmpList.get(i));
					}							
				}
				if ( !bGrandTotalHeaderFirst && grandTotalCell != null ) result.Add( grandTotalCell );
				break;
		}
		
		tmpList = null;
		info = null;
		info2 = null;
		grandTotalCell = null;
		dataCell = null;
		dataField = null;
		dataCellValue = null;		
		
		return result;
	}
	
	//=================================
	//- Writing
	//=================================		
	//- Field
	private void  fnWriteJsonFields(JsonWriter writer)
	{
		writer.Write("[");
		int writeCnt = 0;
		OlapField fld = null;
		for(int i=0,max = Fields.Count(); i < max;i++)
		{
			fld = (OlapField)Fields.get(i);	
			switch (fld.Area)
			{
				case 1:								
				case 2:
				case 4:
					if ( writeCnt > 0) writer.Write(","); 
					fld.WriteToJson(writer);
					writeCnt++;
					break;
			}
		}
		
		writer.Write("]");
	}
	
	public void WriteErrorToJson(JsonWriter writer)
	{
		writer.WriteError(getErrorMessage());                               
	}
	public void WriteErrorToJson(JsonWriter writer, String message)
	{
		writer.WriteError(message);                               
	}
	
	/**
	 * Writes the error object when an error is stored. Otherwise, with paging on, it first copies
	 * the page's rows from RootRow into a new OutputRootRow, with both bounds clamped to the last
	 * row. For example, 25 rows and a page end index of 29 clamp to 24. Output type 1 writes XML
	 * and anything else writes JSON. An exception is written as an error and stored with a
	 * "Response Write Error" prefix.
	 */
	public void WriteToResponse(JsonWriter writer) throws FieldNotFoundException
	{
		try
		{
			Date dtLogStart = new Date();
			LogManager.Debug("OlapDocument.WriteToResponse(START)");
			
			if (HasError())
			{				
				writer.WriteError(getErrorMessage());		
			}
			else
			{
				if ( this.CalculateByPaging ) 
				{
					OutputRootRow = new HeaderCellInfo(-100, "ROW_ROOT", this);
					OutputRootRow.Parent = null;
					OutputRootRow.IsRoot = true;
					OutputRootRow.IsTotal = false;
					OutputRootRow.IsGrandTotal = false;
					OutputRootRow.Depth = -1;
					OutputRootRow.Area = 1;

					//- Children UpdatePaging
					int startIndex = Math.min(this.OlapCommand.getPageStartIndex(), RowsCount - 1); 
					int endIndex = Math.min(this.OlapCommand.getPageEndIndex(), RowsCount - 1); 
					RootRow.UpdatePaging(OutputRootRow, startIndex, endIndex);
				}
				
				if (OlapCommand.OlapOutputType == 1 ) //XML
				 	WriteToXML(writer);
				else
					WriteToJson(writer);						 
			}
			LogManager.WriteTimeLog(dtLogStart, "OlapDocument.WriteToResponse(END)");
		}
		catch( Exception ex)
		{			
			LogManager.WriteLog("OlapDocument.WriteToResponse()", ex);                 
			writer.WriteError(ex.toString());                   	
			setErrorMessage("Response Write Error : "+ex.toString());                   
		}
	}
	
	/**
	 * Writes one JSON object: type, paging info, the cache update date, fields, the paged or full
	 * row tree, the column tree and the data cell grid. cacheService must already exist for the
	 * update date.
	 */
	private void WriteToJson(JsonWriter writer) throws FieldNotFoundException
	{
		// Json 
		// Json Field Info
		writer.Write("{");
		writer.WriteAttribute("Type", "Refresh");
		
		writer.Write(", \"Paging\" :");              
		writer.Write("{");
		writer.WriteAttribute("CurrentPage", this.OlapCommand.getCurrentPage());                                
		writer.AddAttribute("PageSize", OlapCommand.getPageSize());                           
		writer.AddAttribute("TotalPageCount", OlapCommand.getTotalPages(RowsCount));  //  totalPageCount
		writer.AddAttribute("TotalRowCount", RowsCount);  
		if ( this.CalculateByPaging ) 
		{
			writer.AddAttribute("UsePaging", "true");
		}
		else 
		{
			writer.AddAttribute("UsePaging",  "false");
		}
		writer.Write("}");          
		writer.Write(", \"Cache\" :");              
		writer.Write("{");
		String updateDate = Utility.getFormatDate(cacheService.getConfig().getUpdateDate(), "yyyy-MM-dd HH:mm:ss");
		writer.WriteAttribute("UpdateDate", updateDate);
		writer.Write("}");          
		
		//- Fields --------------------------------------
		writer.Write(", \"Fields\" :");
		fnWriteJsonFields(writer);
			
		//- RootRow --------------------------------------	
		writer.Write(", \"RootRow\" :");
		Integer index = new Integer(0);
		if ( this.CalculateByPaging ) 
		{
			this.OutputRootRow.WriteJson(writer, index);
		}
		else 
		{
			this.RootRow.WriteJson(writer, index);
		}
			
		//- RootColumn --------------------------------------	
		writer.Write(", \"RootColumn\" :");
		index = new Integer(0);
		this.RootColumn.WriteJson(writer, index);
				    
		//- DataCells --------------------------------------	
		writer.Write(", \"DataCells\" :");
		dataCellWriteToJson(writer);
				    
		writer.Write("}");		
	}
	
	/**
	 * Writes the same content as the JSON path but as an XML document. Data cells are written row
	 * by row as R elements and disposed after each write. Paging bounds are also kept at 0 or
	 * above. An exception stores a "WriteToXML Error" message and writes the error to the same
	 * writer.
	 */
	private void WriteToXML( JsonWriter writer) throws FieldNotFoundException
	{
		try
		{
			LogManager.Debug("OlapDocument.WriteToXML(START)");
			writer.Write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			writer.Write("\r\n<Document version=\"1\">");
				
			//- Fields --------------------------------------
			writer.Write("\r\n<Fields>");
					
			OlapField fld;
			for(int i=0,max = Fields.Count(); i < max;i++)
			{
				fld = (OlapField) Fields.get(i);
				switch (fld.Area)
				{
					case 1:
					case 2:
					case 4:
						fld.WriteToXML(writer);
						break;
				}
			}
			writer.Write("\r\n</Fields>");
				
			//- Row --------------------------------------
			writer.Write("\r\n<Rows>");
			if ( this.CalculateByPaging ) 
			{
				this.OutputRootRow.WriteToXML(writer);
			}
			else 
			{
				this.RootRow.WriteToXML(writer);
			}
			writer.Write("\r\n</Rows>");

			//- Column --------------------------------------
			writer.Write("\r\n<Columns>");
			this.RootColumn.WriteToXML(writer);
			writer.Write("\r\n</Columns>");
				
			int c;
			DataCellInfo cell;
			if ( this.CalculateByPaging )
			{
				int startIndex = Math.max(0, Math.min(this.OlapCommand.getPageStartIndex(), RowsCount - 1));
				int endIndex = Math.max(0, Math.min(this.OlapCommand.getPageEndIndex(), RowsCount - 1));
					
				//- Data ------------------------------------------
				writer.Write("\r\n<DataCells>");
				for(int r=startIndex;r<=endIndex;r++)
				{
						writer.Write("<R>");
					for(c=0;c<ColumnsCount;c++)
					{
							cell = this.getDataCell(r,c);
							if ( cell == null )
							{
								cell = new DataCellInfo(this, this.RootRow.LeafNodes.get(r), this.RootColumn.LeafNodes.get(c));
							}
							cell.WriteToXML(writer);						 
							this.DisposeDataCell(r, c);						
					}
						writer.Write("</R>");
				}
					
				writer.Write("\r\n</DataCells>");				
				
				//- Paging --------------------------------------
				writer.Write("\r\n<Paging ");
					
				writer.Write(" CurrentPage=\""+this.OlapCommand.getCurrentPage()+"\"");
				writer.Write(" PageSize=\""+this.OlapCommand.getPageSize()+"\"");                    
				writer.Write(" TotalPageCount=\""+this.OlapCommand.getTotalPages(this.RowsCount)+"\"");                    
				writer.Write(" TotalRowCount=\""+this.RowsCount+"\"");                    
				writer.Write(" UsePageing=\"true\"");                    
				writer.Write(" />");
			}
			else
			{
				//- Data ------------------------------------------
				writer.Write("\r\n<DataCells>");
				for(int r=0;r<RowsCount;r++)
				{
						writer.Write("<R>");
					for(c=0;c<ColumnsCount;c++)
					{	
							cell = this.getDataCell(r,c);
							if ( cell == null )
							{
								cell = new DataCellInfo(this, this.RootRow.LeafNodes.get(r), this.RootColumn.LeafNodes.get(c));
							}
							
							cell.WriteToXML(writer);						 
							DisposeDataCell(r, c);
					} 
						writer.Write("</R>");
				} 
				writer.Write("\r\n</DataCells>");
					
				//- Paging --------------------------------------
				writer.Write("\r\n<Paging ");
					
				writer.Write(" CurrentPage=\""+this.OlapCommand.getCurrentPage()+"\"");
				writer.Write(" PageSize=\""+this.OlapCommand.getPageSize()+"\"");                    
				writer.Write(" TotalPageCount=\""+this.OlapCommand.getTotalPages(RowsCount)+"\"");                    
				writer.Write(" TotalRowCount=\""+RowsCount+"\"");                    
				writer.Write(" UsePageing=\"false\"");
				writer.Write(" />");
			}  
				
			//- Cache Info --------------------------------------       
			writer.Write("\r\n<Cache");
			String updateDate = Utility.getFormatDate(cacheService.getConfig().getUpdateDate(), "yyyy-MM-dd HH:mm:ss");
			writer.Write(" UpdateDate=\""+updateDate+"\"");
				    
			writer.Write(" />");
				 
			//----------------------------------------- 
			writer.Write("\r\n</Document>");		 
			LogManager.Debug("OlapDocument.WriteToXML(END)");
		}
		catch (Exception e)
		{
			LogManager.WriteLog("DataSourceModel.getQueryXml(Exception)", e);
			
			this.setErrorMessage("WriteToXML Error " + e.toString());
			
			writer.WriteError(e);
		}
	}
			
	// Write Data
	private void dataCellWriteToJson( JsonWriter writer ) 
	{
		DataCellInfo cell;
		writer.Write("[");
		if ( this.CalculateByPaging )
		{
			int startIndex = Math.min(this.OlapCommand.getPageStartIndex(), RowsCount - 1);
			int endIndex = Math.min(this.OlapCommand.getPageEndIndex(), RowsCount - 1);
				
			int rowIdx = 0;
			for(int r=startIndex;( r <= endIndex ) && ( DataCells.length > r );r++)
			{
				if ( rowIdx > 0 ) writer.Write(",");
					writer.Write("[");
				for(int c=0;c<ColumnsCount;c++)
				{
					if ( c > 0 ) writer.Write(",");
						cell = this.getDataCell(r,c);
						if ( cell == null )
						{
							cell = new DataCellInfo(this, this.RootRow.LeafNodes.get(r), this.RootColumn.LeafNodes.get(c));
						}
						cell.WriteToJson(writer);
						//- Dispose GC
						DisposeDataCell(r, c);                  
					}
					rowIdx += 1;
					writer.Write("]");
			}			
		}
		else
		{
			for(int r=0;r<this.RowsCount;r++)
			{
				if (r > 0) writer.Write(",");	//JSON 구분자			
				writer.Write("[");
								
				for(int c=0;c<this.ColumnsCount;c++)
				{
					cell = this.getDataCell(r,c);	
					if (c > 0) writer.Write(",");	//JSON 구분자								
					if ( cell == null )
					{
						cell = new DataCellInfo(this, this.RootRow.LeafNodes.get(r), this.RootColumn.LeafNodes.get(c));
					}
					cell.WriteToJson(writer);					
					//- Dispose GC
					DisposeDataCell(r, c);                  
				}	
				writer.Write("]");
			}				
		}
		writer.Write("]");
	}	
					
	/**
	 * Parses the request through OlapQueryParsor into this document. An empty xml, a thrown
	 * exception or an error message left by the parser gives false. Exception messages are stored
	 * as the error.
	 */
	public boolean DeSerialize(String xml, String sql )
	{
		OlapQueryParsor parsor = null;

		try
		{
			LogManager.WriteLog("OlapDocument.DeSerialize(START)");
			if ( Utility.IsNullOrEmpty(xml)) throw new Exception("Invalidate Exception(inputXml Is Empty)");

			parsor = new OlapQueryParsor(this);
			parsor.DeSerialize(xml, sql);
			if (HasError() ) return false;
			
			return true;
		}
		catch (Exception ex)
		{
			LogManager.WriteLog("OlapDocument.DeSerialize(Exception)", ex);
			this.setErrorMessage(ex.getMessage());
			return false;
		}
		finally
		{
			parsor = null;
		}
	}	
	
	/**
	 * Sets up one request: sets the log key, makes sure the cache config manager exists, starts
	 * the service clock, binds SQL variables on the data source, and creates the cache service
	 * with the configured expiry and update minutes. The writers, ReadData, Export and
	 * WriteCubeSliceFile all use the cacheService created here.
	 */
	public CacheService CreateCacheService() throws FieldNotFoundException
	{
		LogManager.setLogKey(COMMAND_UNIQUE_KEY);
		
		CacheConfigManager.CreateInstance();
		
		mServiceStartTime = new Date();
		
		//- Binding SQL 변수	
		if ( this.DataSource != null ) this.DataSource.BindingSQL();
		
		cacheService = new CacheService(this, this.getExpiredMinutes(), this.getUpdateMinutes());
		return cacheService;
	}
	
	public CacheService getCacheService()
	{
		return cacheService;
	}

	/**
	 * Data-export commands skip reading and return true. Otherwise the cube calculator is started,
	 * and the table is read from DataTableFileFullPath when set, falling back to the cache service
	 * when that gives no table. The calculation then runs. It returns true only when no error is
	 * stored and a table was loaded.
	 */
	public boolean ReadData()  throws FieldNotFoundException, ColumnLimitException, RecodeLimitException, DataReadTimeOutException, ServiceTimeOutException
	{
		if ( this.OlapCommand.IsDataExportCommand() )
		{
			return true;
		}
		
		CubeCalculator calculator = new CubeCalculator(this);
		calculator.BeginCalculate();
		
		if (!Utility.IsNullOrEmpty(this.DataTableFileFullPath) )
		{
			this.DataTable = cacheService.ReadTableFromFile(this, null);
		}		
		
		if ( this.DataTable == null ) 
			DataTable = cacheService.getDataTable(this, null);
		
		if ( HasError() ) return false;
	
		calculator.Calculate();
		calculator.EndCalculate();
		
		if ( this.HasError() ) return false; 
		if ( DataTable != null ) return true;

		return false;
	}
	
	//=================================
	//- FILTER
	//=================================	
	public boolean getCheckHasFilter()
	{

		OlapField fld;
		for(Iterator<KeyValueItem> fields = Fields.getIterator();fields.hasNext();)
		{
			fld =  (OlapField)fields.next();
	
			if ( this.OlapCommand.CommandType == 1 
					&& Utility.StringEquals(fld.Key, this.OlapCommand.CommandParam) ) continue;
			
			if (fld.FilterInfo != null && fld.FilterInfo.getHasValue()) 
			{
				return true;
			} 
			if (fld.CreateType == 3 && fld.HierarchyGroupInfo !=null && fld.HierarchyGroupInfo.Childrens != null  ) 
			{
				if (fld.HierarchyGroupInfo.getHasFilter()) 
				{
					return true;
				}
				if ( fld.HierarchyGroupInfo.CurrentIndex  > 0 ) 
				{
					return true;
				}
			} 
		}	
		return false;
	}
	
	//=================================
	//- EXPORT
	//=================================
	public boolean Export(final JsonWriter writer) throws FieldNotFoundException, FileIOException, RecodeLimitException
	{	 
		Exporter exporter = null;
		
		try
		{
			String fileName = cacheService.getConfig().getConfigPath() + File.separator;
			
			String extention =  this.OlapCommand.getExportFileExtention();
			enExportType type = this.OlapCommand.getExportType();

			fileName += getCacheHashCommand( false, false) + "."+extention;
			
			FileSystemHelper.CreateFolder(fileName,true);
			
			LogManager.WriteLog("OlapDocument.Export(STRAT)", fileName);

			if ( type == enExportType.XLS  )
			{
				exporter = new ExcelXExport(fileName);

				exporter.Export(this);				
				if ( this.HasError() )
				{
					exporter.ProcessError();
					return false;
				}				
				Exporter.WriteResponse(this, writer, fileName);
			}
			else if ( type == enExportType.HML  )
			{				
				exporter = new HMLExporter(fileName);

				exporter.Export(this);	
				if ( this.HasError()  )
				{					
					exporter.ProcessError();
					return false;
				}
				Exporter.WriteResponse(this, writer, fileName);
			}
			else if ( type == enExportType.JSON )
			{
				exporter = new JsonTableExporter(fileName); 
				exporter.Export(this); 
				if ( this.HasError()  )
				{
					exporter.ProcessError();
					return false;
				}
				Exporter.WriteResponse(this, writer, fileName);
			}  
			else if ( type == enExportType.TEXT )
			{
				exporter = new TEXTExporter(fileName); 
				((TEXTExporter)exporter).ROW_DELIMETER = this.getExportTextRowSeparator();
				((TEXTExporter)exporter).COL_DELIMETER = this.getExportTextColSeparator();
				((TEXTExporter)exporter).ExportType = type;
					
				exporter.ExportData(this); 
					
				if ( this.HasError()  )
				{
					exporter.ProcessError();
					return false;
				} 	
				Exporter.WriteResponse(this, writer, fileName);
			}
			else if ( type == enExportType.CSV )
			{
				exporter = new TEXTExporter(fileName); 
					((TEXTExporter)exporter).ROW_DELIMETER = "\r\n";
					((TEXTExporter)exporter).COL_DELIMETER = ",";
					((TEXTExporter)exporter).ExportType = type;
					
				exporter.ExportData(this); 
					
				if ( this.HasError()  )
				{
					exporter.ProcessError();
					writer.WriteError(this.getErrorMessage());  					
					return false;
				}	
				Exporter.WriteResponse(this, writer, fileName);
			}
			else
			{
				return false;
			}
			return true;
		}
		catch ( RecodeLimitException ex)
		{
			LogManager.WriteLog("OlapDocument.Export(RecodeLimitException)", ex);
			throw ex;	
		}
		catch ( Exception ex)
		{
			LogManager.WriteLog("OlapDocument.Export(Exception)", ex);
			this.setErrorMessage("exportFail:"+ ex.getMessage()); 	
			if ( exporter != null ) exporter.ProcessError();         				
			writer.WriteError(this.getErrorMessage());  					
			return false;
		}
		finally
		{ 			
			if ( exporter != null ) 
			{ 
				try { exporter.Dispose(); } catch(Exception e){}
				exporter = null;
			}
		}
	} 
// ================================================================    
//	Doc 복사 생성
// ================================================================	
	public OlapDocument Clone() throws CloneNotSupportedException 
	{		
		KeyValueItem item;
		OlapField fld;
		
		OlapDocument doc = new OlapDocument();
		doc.COMMAND_UNIQUE_KEY = this.COMMAND_UNIQUE_KEY;
		doc.CalculateByPaging = this.CalculateByPaging;
		doc.FilterResultList = new KeyValueCollection();
		doc.FilterResultHasNull = this.FilterResultHasNull;
		doc.MeasuresFieldArea = this.MeasuresFieldArea;
		
		doc.HeaderHashCodeIndex = 0;// Defalut
		doc.OlapCommand = this.OlapCommand.Clone();
		
		if ( this.MultiHeaderLayout != null ) {
			doc.MultiHeaderLayout = this.MultiHeaderLayout.Clone();
		}
		
		//- Variables
		doc.Variables = new KeyValueCollection();
		if ( this.Variables != null )
		{
			for(Iterator<KeyValueItem> items = this.Variables.getIterator();items.hasNext();)
			{
				item =  items.next();
				doc.Variables.Add(item.Key, item.Value);
			}
		}

		if ( this.mWasSessionValues != null )
		{
			for(Iterator<KeyValueItem> items = this.mWasSessionValues.getIterator();items.hasNext();)
			{
				item =  items.next(); 
				doc.AddWASSessionValue(item.Key, item.Value);
			}
		}
		
		//Fields
		doc.Fields = new KeyValueCollection();
		for(Iterator<KeyValueItem> items = this.Fields.getIterator();items.hasNext();)
		{
			fld = (OlapField)items.next();
			doc.Fields.Add(fld.Clone());
		}
		
		//Field Groups                 
		doc.FieldGroups = new KeyValueCollection();
		for(Iterator<KeyValueItem> items = this.FieldGroups.getIterator();items.hasNext();)
		{                     
			FieldGroupItem fdlGroup =  (FieldGroupItem)items.next();                    
			doc.FieldGroups.Add(fdlGroup.Clone());
		}                    
		
		doc.setExpiredMinutes(this.getExpiredMinutes());
		doc.setUpdateMinutes(this.getUpdateMinutes());
		
		//UseMultiHeaderLayout
		doc.setUseMultiHeaderLayout(this.getUseMultiHeaderLayout());
		//ViewType
		doc.ViewType = this.ViewType;		
		//- ValueFormat
		doc.EmptyCellText = this.EmptyCellText;
		doc.NotAvaliableCellText = this.NotAvaliableCellText;
		doc.ZeroDivisioinCellText = this.ZeroDivisioinCellText;
		doc.ErrorCellText = this.ErrorCellText;
		
		doc.RowTotalLocation= this.RowTotalLocation;       
		doc.ColumnTotalLocation = this.ColumnTotalLocation;   
		doc.RowGrandTotalLocation = this.RowGrandTotalLocation;
		doc.ColumnGrandTotalLocation = this.ColumnGrandTotalLocation;    
		doc.MeasureHeaderLocation= this.MeasureHeaderLocation;     
		doc.MeasuresText = this.MeasuresText;
		doc.RowGrandTotalText = this.RowGrandTotalText;
		doc.ColumnGrandTotalText = this.ColumnGrandTotalText;
		doc.MaxDimensionEntryCount = this.MaxDimensionEntryCount;
		doc.RowTotalText = this.RowTotalText; 
		doc.ColumnTotalText= this.ColumnTotalText;
		doc.DisplayColumnSubTotal= this.DisplayColumnSubTotal; 
		doc.DisplayRowSubTotal= this.DisplayRowSubTotal;
		doc.DisplayColumnGrandTotal= this.DisplayColumnGrandTotal;
		doc.DisplayRowGrandTotal= this.DisplayRowGrandTotal;

		doc.HideTotalChildIsOneColumn= this.HideTotalChildIsOneColumn;
		doc.HideTotalChildIsOneRow= this.HideTotalChildIsOneRow;           
		return doc;
	}                     
	// ================================================================     

	private String mSliceFileName;
	/**
	 * Returns "" until WriteCubeSliceFile has recorded a name.
	 */
	public String getSliceFileName() 
	{
		if ( mSliceFileName == null ) return "";
		return mSliceFileName;
	}
	public void setSliceFileName( String value)
	{
		mSliceFileName = value;
	}
	/**
	 * Runs only when no error is stored, caching is on and the table has at least one record. It
	 * deletes any file at the slice path, zips path into that slice path plus ".zip" with the
	 * slice file's name as the entry, and records a name made from the paged cache key plus
	 * ".slice.zip". Exceptions are logged only.
	 */
	public void WriteCubeSliceFile(String path)
	{			
		try
		{
			if ( this.HasError() ) return;
			if (!cacheService.getConfig().UseCache() ) return;
			if ( DataTable == null || DataTable.getRecordCount() < 1 ) return;
			
			String slicefile = cacheService.getSliceFilePath(false);
			// The log shows the slice path relative to CACHE_ROOT_PATH, so the path returned by
			// getSliceFilePath must start with that root.
			LogManager.WriteLog("OlapDocument.WriteCubeSliceFile(START)", slicefile.substring(ServiceVariables.CACHE_ROOT_PATH.length()));		
			
			File dest = new File(slicefile);
			if (dest.exists()) dest.delete();
			
			//Zip the slice file
			FileSystemHelper.ZipFile(path, slicefile+".zip", dest.getName());
			
			dest = null;
			mSliceFileName = getCacheHashCommand( true, false)+".slice.zip";			
			
			LogManager.WriteLog("OlapDocument.WriteCubeSliceFile(END)");		
		}
		catch( Exception e )
		{
			LogManager.WriteLog("OlapDocument.WriteCubeSliceFile(Exception)", e);
		}

	}
	
}
