/*
 * Runs one pass over the document's data table in one of two modes: collecting the values of a
 * single field for a filter list, or building the row and column header trees that record which
 * rows fall under each header cell. ReadSchemaStart caches whether filters exist, and
 * ReadSchemaEnd prepares the document for the command type and sets mWorkType. ReadFetch then
 * sends each row to doFilterList or doCalculate. After the scan, EndCalculate adds
 * custom-dimension cells under the header cells the scan registered on each field, then refreshes
 * the document. Calculate runs this sequence over the table's rows itself, while getFilterList
 * hands the object to DataTable.FetchRows.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.IDisposable;
import com.gallarel.olap.cache.CacheConfigManager;
import com.gallarel.olap.collection.IndexCollection;
import com.gallarel.olap.collection.IntValueCollection;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.collection.RecordIndexCollection;
import com.gallarel.olap.data.DataColumn;
import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.DataRowCollection;
import com.gallarel.olap.data.DataTable;
import com.gallarel.olap.data.IReadableFetchRow;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.exception.warning.ColumnLimitException;
import com.gallarel.olap.exception.warning.ServiceTimeOutException;
import com.gallarel.olap.model.formula.HeaderCellFunctionContext;
import com.gallarel.olap.model.formula.OlapCalculator;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implements IReadableFetchRow so that DataTable.FetchRows can call back into it row by row, as
 * getFilterList does.
 */
public final class CubeCalculator implements IReadableFetchRow, IDisposable {

	public CubeCalculator() {
	}

	/**
	 * Nearly every member dereferences mDocument, so instances that do real work need this
	 * constructor.
	 */
	public CubeCalculator(OlapDocument doc) {
		mDocument = doc;
	}

	/**
	 * Disposes the filter target field it holds, but only drops the document reference without
	 * disposing the document.
	 */
	@Override
	public void Dispose() {
		mDocument = null;
		if (mFilterTarget != null) {
			mFilterTarget.Dispose();
			mFilterTarget = null;
		}
	}

	/**
	 * Set only by Cancel and checked first in every ReadFetch; ReadSchemaEnd and getFilterList
	 * clear it before a new scan.
	 */
	private boolean mCanceled = false;
	private OlapDocument mDocument = null;
	/**
	 * The field whose values doFilterList collects; set by ReadSchemaEnd for command type 1 or by
	 * getFilterList.
	 */
	private OlapField mFilterTarget = null;
	/**
	 * 0 routes rows to doFilterList and 1 to doCalculate; any other value makes ReadFetch return 0
	 * without doing anything.
	 */
	private int mWorkType = 0;

	public final int getWorkType() {
		return this.mWorkType;
	}

	@Override
	public final String getCancelKey() {
		// The same key is passed to CacheConfigManager.IsCanceled in ReadFetch, so an external
		// cancel is matched to this command.
		return this.mDocument.COMMAND_UNIQUE_KEY;
	}

	@Override
	public final int ReadFetch(DataTable table, int rowIndex, DataRow row) throws ServiceTimeOutException {
		// The local flag is checked before the row, so after Cancel even a null row returns 1 and
		// Calculate's loop stops.
		if (this.mCanceled) {
			return 1;
		}
		if (row == null) {
			return 2;
		}
		// Only rows 0, 50000, 100000 and so on pay for the service-time check, which may throw
		// ServiceTimeOutException, and for the external cancel lookup.
		if (rowIndex % 50000 == 0) {
			this.mDocument.IsExpiredServiceTime();
			if (CacheConfigManager.IsCanceled(mDocument.COMMAND_UNIQUE_KEY)) {
				mDocument.setErrorMessage("Canceled..");
				return 1;
			}
		}
		if (this.mWorkType == 0) {
			return doFilterList(rowIndex, row);
		} else if (this.mWorkType == 1) {
			return doCalculate(rowIndex, row);
		} else {
			return 0;
		}
	}

	@Override
	public void ReadSchemaStart(DataTable table) {
		// Cached once per scan; ReadColumnFilter, HasColumnFilter and both row handlers read it,
		// so this must run before ReadSchemaEnd and the rows.
		HasFilter = mDocument.getCheckHasFilter();
	}

	@Override
	public boolean ReadColumnFilter(DataColumn column, String outst) {
		if (!HasFilter) {
			return false;
		} else if (mWorkType == 0 && Utility.StringEquals(column.Key, this.mDocument.OlapCommand.CommandParam)) {
			return false;
		} else {
			OlapField fld = (OlapField) this.mDocument.Fields.get(column.Key);
			if (fld == null) {
				return false;
			} else if (fld.FilterInfo == null || fld.FilterInfo.getHasValue() == false) {
				return false;
			} else {
				return fld.FilterInfo.CheckDimensionFilter(outst);
			}
		}
	}

	@Override
	public boolean HasColumnFilter() {
		return HasFilter;
	}

	@Override
	public int ReadSchemaEnd(DataTable table) {
		this.mDocument.DataTable = table;
		switch (this.mDocument.OlapCommand.CommandType) {
		// Command types 0, 2 and 3 start header-tree building: fields are split by area and both
		// roots get empty children and record sets.
		case 0:
		case 2:
		case 3:
			this.mDocument.DiviedFieldsByArea();
			this.mDocument.ClearHierachyInfo();
			this.mDocument.RootColumn.Childrens = new IntValueCollection();
			this.mDocument.RootRow.Childrens = new IntValueCollection();
			DataRow drRow = null;
			// Record collections are presized to the record count when rows exist. The first row
			// serves only as a sample row for the measure header cells built here.
			if (this.mDocument.DataTable != null && this.mDocument.DataTable.getRecordCount() > 0) {
				drRow = this.mDocument.DataTable.getRow(0);
				this.mDocument.RootColumn.Records = new RecordIndexCollection(this.mDocument.DataTable.getRecordCount());
				this.mDocument.RootRow.Records = new RecordIndexCollection(this.mDocument.DataTable.getRecordCount());
			} else {
				this.mDocument.RootColumn.Records = new RecordIndexCollection();
				this.mDocument.RootRow.Records = new RecordIndexCollection();
			}
			// Grand total cells are built only after both roots have been reset, because
			// getGrandTotalCell parents them on RootRow and RootColumn.
			this.mDocument.RowGrandTotalHeaderCell = getGrandTotalCell(1);
			this.mDocument.ColumnGrandTotalHeaderCell = getGrandTotalCell(2);
			// When measures sit in the row area and the only row field has CreateType 1, one
			// measure cell per data field hangs directly under RootRow, and the row grand total
			// cell is not added.
			if (this.mDocument.MeasuresFieldArea == 1 && this.mDocument.RowFields.Count() == 1
					&& ((OlapField) this.mDocument.RowFields.get(0)).CreateType == 1) {
				Iterator<KeyValueItem> datas = this.mDocument.DataFields.getIterator();
				OlapField dataField = null;
				while (datas.hasNext()) {
					dataField = (OlapField) datas.next();
					fnMakeMeasureHeaderCell(dataField, this.mDocument.RootRow, dataField, drRow, false, true, -1);
				}
			} else if (this.mDocument.getDisplayRowGrandTotal()) {
				this.mDocument.RootRow.Childrens.Add(this.mDocument.RowGrandTotalHeaderCell);
			}
			if (this.mDocument.MeasuresFieldArea == 2
					&& this.mDocument.ColumnFields.Count() == 1
					&& ((OlapField) this.mDocument.ColumnFields.get(0)).CreateType == 1) {
				Iterator<KeyValueItem> datas = this.mDocument.DataFields.getIterator();
				OlapField dataField = null;
				while (datas.hasNext()) {
					dataField = (OlapField) datas.next();
					fnMakeMeasureHeaderCell(dataField, this.mDocument.RootColumn, dataField, drRow, false, true, -1);
				}
			} else {
				// With no column fields and exactly one data field, the column grand total cell
				// takes that data field's Value.
				if (this.mDocument.ColumnFields.Count() == 0 && this.mDocument.DataFields.Count() == 1) {
					this.mDocument.ColumnGrandTotalHeaderCell.Value = ((OlapField) this.mDocument.DataFields.get(0)).Value;
				}
				if (this.mDocument.getDisplayColumnGrandTotal()) {
					this.mDocument.RootColumn.Childrens.Add(this.mDocument.ColumnGrandTotalHeaderCell);
				}
			}
			// From here on, ReadFetch sends every row to doCalculate.
			this.mWorkType = 1;
			this.mCanceled = false;
			break;
		// Command type 1 prepares a filter-list scan for the field named by CommandParam, with an
		// empty result list and the null flag cleared.
		case 1:
			this.mDocument.FilterResultList = new KeyValueCollection();
			this.mDocument.FilterResultHasNull = false;
			this.mWorkType = 0;
			this.mFilterTarget = (OlapField) this.mDocument.Fields.get(this.mDocument.OlapCommand.CommandParam);
			// The column is bound so that doFilterList can read it. A plain CreateType 0 field
			// binds its own column, CreateType 0 formula fields (SummaryType 9) bind none, and
			// CreateType 2 and 3 bind the table's first column.
			if (this.mFilterTarget.CreateType == 0) {
				if (this.mFilterTarget.SummaryType != 9) {
					this.mFilterTarget.Column = table.getColumn(this.mDocument.OlapCommand.CommandParam);
					this.mFilterTarget.DataColumnIndex = this.mFilterTarget.Column.getIndex();
				}
			} else if (this.mFilterTarget.CreateType == 2) {
				this.mFilterTarget.Column = table.getColumn(0);
				this.mFilterTarget.DataColumnIndex = this.mFilterTarget.Column.getIndex();
			} else if (this.mFilterTarget.CreateType == 3) {
				this.mFilterTarget.Column = table.getColumn(0);
				this.mFilterTarget.DataColumnIndex = this.mFilterTarget.Column.getIndex();
			}
			this.mCanceled = false;
			this.mDocument.DiviedFieldsByArea();
			break;
		default:
			break;
		}
		return 0;
	}

	@Override
	public void ReadRowsEnd(DataTable table) {
	}

	/**
	 * Only raises the flag; the scan actually stops at the next ReadFetch call.
	 */
	public final void Cancel() {
		this.mCanceled = true;
	}

	/**
	 * Rescans the document's current DataTable in filter-list mode for the given target. Unlike
	 * ReadSchemaEnd, it does not bind the target's column. Any exception is logged and an empty
	 * collection is returned, so a failure looks like an empty list.
	 */
	public final KeyValueCollection getFilterList(OlapField target) {
		try {
			this.mDocument.FilterResultList = new KeyValueCollection();
			this.mDocument.FilterResultHasNull = false;
			this.mWorkType = 0;
			this.mFilterTarget = target;
			this.mCanceled = false;
			this.mDocument.DataTable.FetchRows(this);
			return this.mDocument.FilterResultList;
		} catch (Exception ex) {
			LogManager.WriteLog("CubeCalculator.getFilterList()", ex);
			return new KeyValueCollection();
		}
	}

	/**
	 * Derives the target's value for one row from one of several sources. The value is added to
	 * FilterResultList when there is no keyword or it contains the keyword, ignoring case; null
	 * values only set FilterResultHasNull.
	 */
	public final int doFilterList(int index, DataRow drRow) {
		// CreateType 3 targets collect nothing here, and the scan continues.
		if (mFilterTarget.CreateType == 3) {
			return 0;
		}
		KeyValueCollection recordValues = new KeyValueCollection();
		// The target itself is excluded from the row check, so its own filter never hides values
		// from its list.
		if (HasFilter && CheckRowFiltered(drRow, recordValues, mFilterTarget)) {
			return 2;
		}
		String vRet = null;
		String filter = this.mDocument.OlapCommand.FilterKeyWord;
		int maxRow = this.mDocument.OlapCommand.FilterMaxRows;
		if (recordValues.ContainsKey(this.mFilterTarget.Key)) {
			vRet = Utility.ToString(recordValues.get(this.mFilterTarget.Key).Value, "(DBNull)");
			if ("(DBNull)".equals(vRet)) {
				this.mDocument.FilterResultHasNull = true;
			} else {
				if (Utility.IsNullOrEmpty(filter) == false) {
					// Both sides are lowercased, so the keyword "SEO" matches "Seoul" and "seoul".
					if (vRet.toLowerCase().indexOf(filter.toLowerCase()) >= 0) {
						this.mDocument.FilterResultList.Add(vRet);
					}
				} else {
					this.mDocument.FilterResultList.Add(vRet);
				}
			}
		} else if (this.mFilterTarget.CreateType == 2 && this.mFilterTarget.DimensionGroupInfo != null) {
			Vector<String> keyList = this.mFilterTarget.DimensionGroupInfo.getGroupTitles(drRow, null, false);
			Enumeration<String> keyLists = keyList.elements();
			while (keyLists.hasMoreElements()) {
				vRet = Utility.ToString(keyLists.nextElement(), "(DBNull)");
				if ("(DBNull)".equals(vRet)) {
					this.mDocument.FilterResultHasNull = true;
				} else {
					if (Utility.IsNullOrEmpty(filter) == false) {
						if (vRet.toLowerCase().indexOf(filter.toLowerCase()) >= 0) {
							this.mDocument.FilterResultList.Add(vRet);
						}
					} else {
						this.mDocument.FilterResultList.Add(vRet);
					}
				}
			}
		} else if (this.mFilterTarget.SummaryType == 9) {
			DataCellValue dcv;
			HeaderCellFunctionContext context = new HeaderCellFunctionContext(this.mDocument, drRow, false, false);
			// The calculator is built on the first row that needs it and is then kept on the field
			// for the rest of the scan.
			if (this.mFilterTarget.Calculator == null) {
				this.mFilterTarget.Calculator = new OlapCalculator(this.mFilterTarget, mDocument, this.mFilterTarget.Formula, true);
			}
			dcv = this.mFilterTarget.Calculator.Evaluate(context);
			vRet = Utility.ToString(dcv.getString(this.mDocument), "(DBNull)");
			if ("(DBNull)".equals(vRet)) {
				this.mDocument.FilterResultHasNull = true;
			} else {
				if (Utility.IsNullOrEmpty(filter) == false) {
					if (vRet.toLowerCase().indexOf(filter.toLowerCase()) >= 0) {
						this.mDocument.FilterResultList.Add(vRet);
					}
				} else {
					this.mDocument.FilterResultList.Add(vRet);
				}
			}
		} else {
			// Plain field: the value comes from the bound column, with "(DBNull)" standing in for
			// null.
			vRet = drRow.getString(this.mFilterTarget.Column, "(DBNull)");
			if ("(DBNull)".equals(vRet)) {
				this.mDocument.FilterResultHasNull = true;
			} else {
				if (Utility.IsNullOrEmpty(filter) == false) {
					if (vRet.toLowerCase().indexOf(filter.toLowerCase()) >= 0) {
						this.mDocument.FilterResultList.Add(vRet);
					}
				} else {
					this.mDocument.FilterResultList.Add(vRet);
				}
			}
		}
		// A positive FilterMaxRows stops the scan once the list reaches it; with a limit of 100,
		// the row that brings the count to 100 returns 1. A limit of 0 or less means no limit.
		if ((mFilterTarget.CreateType != 3) && (maxRow > 0) && (this.mDocument.FilterResultList.Count() >= maxRow)) {
			return 1;
		} else {
			return 0;
		}
	}

	public final void BeginCalculate() {
		//does nothing
	}

	/**
	 * Only command types 0, 2 and 3 build headers. Custom dimensions need the header cell lists
	 * filled during the row scan, so this must follow Calculate.
	 */
	public final void EndCalculate() throws ColumnLimitException, ServiceTimeOutException {
		switch (this.mDocument.OlapCommand.CommandType) {
		case 0:
		case 2:
		case 3:
			this.fnCalculateCustomDimensionList();
			this.mDocument.Refresh();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the schema hooks itself and walks the table's rows directly, rather than through
	 * FetchRows. It then logs the elapsed time and the row count.
	 */
	public final void Calculate() throws ServiceTimeOutException {
		Date dtFrom = new Date();
		ReadSchemaStart(this.mDocument.DataTable);
		ReadSchemaEnd(this.mDocument.DataTable);
		LogManager.WriteLog("CubeCaculator.CalculateRows(START)");
		DataRowCollection rows = this.mDocument.DataTable.getRows();
		int r = -1;
		int ret = 0;
		DataRow drRow = null;
		Iterator<DataRow> items = rows.iterator();
		while (items.hasNext()) {
			r++;
			drRow = items.next();
			// A return of 1 stops the loop; rows that return 2 are skipped, but r still counts
			// them, so row ids stay aligned with table positions.
			ret = ReadFetch(this.mDocument.DataTable, r, drRow);
			if (ret == 1)
				break;
		}
		// doCalculate adds row ids only to RootRow.Records, so after a header build both roots
		// share that one collection.
		if (this.mWorkType == 1) {
			this.mDocument.RootColumn.Records = this.mDocument.RootRow.Records;
		}
		ReadRowsEnd(this.mDocument.DataTable);
		LogManager.WriteLog("CubeCaculator.CalculateRows(END)");
		LogManager.WriteTimeLog(dtFrom, "CubeCalculator.FullScanTable:" + Utility.ToFormatString(this.mDocument.DataTable.getRecordCount(), "{0:N0}"));
	}

	private boolean HasFilter = false;

	/**
	 * For one row, walks the row fields and then the column fields in area order. parentLevalNodes
	 * holds the cells at the current depth, and each level adds or finds a child keyed by this
	 * row's value. The row id is recorded on every cell reached, then in RootRow.Records. Returns
	 * 2 if the row is filtered out.
	 */
	public final int doCalculate(int RowID, DataRow drRow) {
		KeyValueCollection recordValues = new KeyValueCollection();
		if (HasFilter && CheckRowFiltered(drRow, recordValues, null)) {
			return 2;
		}
		OlapField field = null;
		OlapField dataField = null;
		Iterator<KeyValueItem> datas = null;
		Iterator<KeyValueItem> row = this.mDocument.RowFields.getIterator();
		Iterator<KeyValueItem> column = this.mDocument.ColumnFields.getIterator();
		boolean isMultiRow = false;
		Vector<String> KeyList = new Vector<String>();
		String strKey = null;
		HeaderCellCollection parentLevalNodes = new HeaderCellCollection();
		HeaderCellCollection tmpNodes = new HeaderCellCollection();
		HeaderCellInfo hNd = null;
		int indent = 0;
		while (row.hasNext()) {
			field = (OlapField) row.next();
			isMultiRow = false;
			KeyList.clear();
			// indent is 0 only for the first field, so the walk starts from RootRow.
			if (indent == 0) {
				parentLevalNodes.clear();
				parentLevalNodes.add(this.mDocument.RootRow);
			}
			indent++;
			// A CreateType 1 level adds one measure cell per data field under each non-total
			// parent; 2 parents and 3 data fields give 6 cells at the next level.
			if (field.CreateType == 1) {
				tmpNodes = new HeaderCellCollection();
				datas = this.mDocument.DataFields.getIterator();
				while (datas.hasNext()) {
					dataField = (OlapField) datas.next();
					for (HeaderCellInfo ParentNode : parentLevalNodes) {
						hNd = ParentNode;
						// Total and grand total cells never get children from row data.
						if (hNd.IsTotal || hNd.IsGrandTotal) {
							continue;
						}
						hNd = fnMakeMeasureHeaderCell(dataField, hNd, field, drRow, false, false, RowID);
						if (hNd != null) {
							tmpNodes.add(hNd);
						}
					}
				}
				parentLevalNodes = tmpNodes;
				continue;
			}
			strKey = "";
			switch (field.CreateType) {
			// A grouped field may give several titles (isMultiRow); otherwise the key is the
			// column value, or empty when there is no column.
			case 2:
				if (field.DimensionGroupInfo != null) {
					KeyList = field.DimensionGroupInfo.getGroupTitles(drRow, field, false);
					isMultiRow = true;
				} else if (field.Column != null) {
					strKey = drRow.getString(field.Column, "");
				} else {
					strKey = "";
				}
				break;
			case 3:
				// The key comes from the hierarchy's current level column; without a current
				// level, every row gets NotAvaliableCellText.
				if (field.HierarchyGroupInfo.getCurrent() == null) {
					strKey = this.mDocument.NotAvaliableCellText;
				} else {
					strKey = drRow.getString(field.HierarchyGroupInfo.getCurrent().FieldKey, "");
				}
				break;
			default:
				// Unlike doFilterList, this expects field.Calculator to exist already; it is not
				// created here.
				if (field.SummaryType == 9) {
					HeaderCellFunctionContext context = new HeaderCellFunctionContext(this.mDocument, drRow, false, false);
					DataCellValue result = field.Calculator.Evaluate(context);
					strKey = Utility.ConvertToString(result.getString(mDocument), "");
				} else {
					strKey = drRow.getString(field.Column, "");
				}
				break;
			}
			// One key gives one child per parent, so the number of cells at this level equals the
			// number of non-total parents.
			if (isMultiRow == false) {
				tmpNodes = new HeaderCellCollection();
				for (HeaderCellInfo ParentNode : parentLevalNodes) {
					hNd = ParentNode;
					if (hNd.IsTotal || hNd.IsGrandTotal) {
						continue;
					}
					tmpNodes.add(fnMakeHeader(strKey, RowID, drRow, field, hNd));
				}
				parentLevalNodes = tmpNodes;
			} else {// 그룹크기에 따른 다른 방식
				tmpNodes = new HeaderCellCollection();
				for (HeaderCellInfo ParentNode : parentLevalNodes) {
					hNd = ParentNode;
					if (hNd.IsTotal || hNd.IsGrandTotal) {
						continue;
					}
					for (String keyValue : KeyList) {
						tmpNodes.add(fnMakeHeader(keyValue, RowID, drRow, field, hNd));
					}
				}
				parentLevalNodes = tmpNodes;
			}
		}
		// Column fields repeat the row walk, starting again from RootColumn.
		indent = 0;
		while (column.hasNext()) {
			field = (OlapField) column.next();
			isMultiRow = false;
			KeyList.clear();
			if (indent == 0) {
				parentLevalNodes.clear();
				parentLevalNodes.add(this.mDocument.RootColumn);
			}
			indent++;
			// Unlike the row side, this level does not skip total or grand total parents.
			if (field.CreateType == 1) {
				tmpNodes = new HeaderCellCollection();
				datas = this.mDocument.DataFields.getIterator();
				while (datas.hasNext()) {
					dataField = (OlapField) datas.next();
					for (HeaderCellInfo ParentNode : parentLevalNodes) {
						hNd = ParentNode;
						hNd = fnMakeMeasureHeaderCell(dataField, hNd, field, drRow, false, false, RowID);
						if (hNd != null) {
							tmpNodes.add(hNd);
						}
					}
				}
				parentLevalNodes = tmpNodes;
			} else {
				switch (field.CreateType) {
				case 2:
					if (field.DimensionGroupInfo != null) {
						KeyList = field.DimensionGroupInfo.getGroupTitles(drRow, field, false);
						isMultiRow = true;
					} else if (field.Column != null) {
						strKey = drRow.getString(field.Column, "");
					} else {
						strKey = "";
					}
					break;
				case 3:
					if (field.HierarchyGroupInfo.getCurrent() == null) {
						strKey = this.mDocument.NotAvaliableCellText;
					} else {
						strKey = drRow.getString(field.HierarchyGroupInfo.getCurrent().FieldKey, "");
					}
					break;
				default:
					if (field.SummaryType == 9) {
						HeaderCellFunctionContext context = new HeaderCellFunctionContext(this.mDocument, drRow, false, false);
						DataCellValue result = field.Calculator.Evaluate(context);
						strKey = Utility.ToString(result.getString(mDocument), "");
					} else {
						strKey = drRow.getString(field.Column, "");
					}
					break;
				}
				if (isMultiRow == false) {
					tmpNodes = new HeaderCellCollection();
					for (HeaderCellInfo ParentNode : parentLevalNodes) {
						hNd = ParentNode;
						if (hNd.IsTotal || hNd.IsGrandTotal) {
							continue;
						}
						tmpNodes.add(fnMakeHeader(strKey, RowID, drRow, field, hNd));
					}
					parentLevalNodes = tmpNodes;
				} else {// 그룹크기에 따른 다른 방식
					tmpNodes = new HeaderCellCollection();
					for (HeaderCellInfo ParentNode : parentLevalNodes) {
						hNd = ParentNode;
						if (hNd.IsTotal || hNd.IsGrandTotal) {
							continue;
						}
						for (String keyValue : KeyList) {
							tmpNodes.add(fnMakeHeader(keyValue, RowID, drRow, field, hNd));
						}
					}
					parentLevalNodes = tmpNodes;
				}
			}
		}
		KeyList = null;
		row = null;
		column = null;
		parentLevalNodes = null;
		hNd = null;
		strKey = null;
		tmpNodes = null;
		field = null;
		dataField = null;
		datas = null;
		// Marks the row as included in the result; Calculate later shares this set with
		// RootColumn.
		this.mDocument.RootRow.Records.add(RowID);
		return 0;
	}

	/**
	 * Builds one custom-dimension cell under parent. It holds the parent's records for which the
	 * formula evaluates true, or all of them when the formula is blank or "true". The evaluator is
	 * cached on the custom dimension.
	 */
	private final void fnMakeCustomDimensionHeader(HeaderCellInfo parent, OlapCustomDimension cus) {
		if (cus.Field.Strings == null) {
			cus.Field.Strings = new IndexCollection();
		}
		HeaderCellInfo nd = new HeaderCellInfo(cus.Field.Strings.Add(cus.Key), cus.Key, mDocument);
		nd.Caption = cus.Value;
		nd.Field = cus.Field;
		nd.Parent = parent;
		nd.setVisible(true);
		nd.IsTotal = false;
		nd.IsGrandTotal = false;
		nd.IsRoot = false;
		nd.Expanded = true;
		nd.IsCustomDimension = true;
		nd.CustomDimension = cus;
		int idx = -1;
		HeaderCellInfo addedNode = null;
		DataRow drRow = null;
		if (Utility.IsNullOrEmpty(cus.Formula, true) == false && !Utility.StringEquals(cus.Formula.trim(), "true")) {
			if (cus.HeaderCellCalculator == null) {
				cus.HeaderCellCalculator = new OlapCalculator(nd.Field, mDocument, cus.Formula, false);
			}
			for (Integer integer : parent.getRecords()) {
				idx = integer;
				boolean bTrue = false;
				HeaderCellFunctionContext context = new HeaderCellFunctionContext(this.mDocument, this.mDocument.DataTable.getRow(idx), false, false);
				DataCellValue dataCellValue = cus.HeaderCellCalculator.Evaluate(context);
				bTrue = dataCellValue.getBoolean();
				context = null;
				if (bTrue) {
					nd.Records.add(idx);
				}
			}
		} else {
			nd.Records = (RecordIndexCollection) parent.getRecords().clone();
		}
		// A cell matching no rows is dropped unless DisplayBlankEntry is set.
		if (!cus.DisplayBlankEntry && nd.Records.size() < 1) {
			return;
		}
		// If parent already has a child with the same intKey, that child is kept, and the measure
		// cells below attach to it.
		if (parent.Childrens.Add(nd) == false) {
			addedNode = (HeaderCellInfo) parent.Childrens.getItem(nd.intKey);
		} else {
			addedNode = nd;
		}
		// When this field shares the measures area, that area has more than one field, and the
		// measures field comes later in it, one total-flagged measure cell per data field is
		// attached, sharing this cell's records.
		if (nd.Field.Area == this.mDocument.MeasuresFieldArea) {
			boolean needCreate = false;
			if (nd.Field.Area == 1) {
				if (this.mDocument.RowFields.Count() > 1 && this.mDocument.MeasuresField.AreaIndex > nd.Field.AreaIndex) {
					needCreate = true;
				}
			} else {
				if (this.mDocument.ColumnFields.Count() > 1 && this.mDocument.MeasuresField.AreaIndex > nd.Field.AreaIndex) {
					needCreate = true;
				}
			}
			if (needCreate) {
				if (addedNode.Records != null && addedNode.Records.size() > 0 && this.mDocument.DataTable != null && this.mDocument.DataTable.getRecordCount() > 0) {
					drRow = this.mDocument.DataTable.getRow(addedNode.Records.getFirst());
				}
				Iterator<KeyValueItem> data = this.mDocument.DataFields.getIterator();
				while (data.hasNext()) {
					OlapField fld = (OlapField) data.next();
					HeaderCellInfo hcell = fnMakeMeasureHeaderCell(fld, addedNode, null, drRow, true, false, -1);
					if (hcell != null) {
						hcell.Records = addedNode.Records;
						hcell.IsTotal = true;
					}
				}
				data = null;
				return;
			}
		}
	}

	/**
	 * Returns true when the row must be excluded. It checks every document field except
	 * noCheckFld: hierarchy selections and filters, then measure filters for Category 2 fields,
	 * then dimension filters.
	 */
	public boolean CheckRowFiltered(DataRow row, KeyValueCollection recValues, OlapField noCheckFld) {
		OlapField fld = null;
		Iterator<KeyValueItem> fields = this.mDocument.Fields.getIterator();
		boolean hasvalue = false;
		String key = "";
		while (fields.hasNext()) {
			fld = (OlapField) fields.next();
			if (noCheckFld != null && Utility.StringEquals(fld.Key, noCheckFld.Key)) {
				continue;
			}
			switch (fld.CreateType) {
			// CreateType 1 and 4 fields are never checked.
			case 1:
			case 4:
				// nothing todo
				continue;
			case 3:
				if (fld.HierarchyGroupInfo == null || fld.HierarchyGroupInfo.Childrens == null) {
					break;
				} else {
					// Each hierarchy level whose column exists and that has a SelectKey must match
					// the row exactly; one mismatch excludes the row.
					for (int c = 0, len = fld.HierarchyGroupInfo.Childrens.size(); c < len; c++) {
						HierarchyGroupChild child = fld.HierarchyGroupInfo.Childrens.get(c);
						if (!this.mDocument.DataTable.HasColumn(child.FieldKey)) {
							continue;
						}
						key = row.getString(child.FieldKey, "");
						if (Utility.IsNullOrEmpty(child.SelectKey) == false && Utility.StringEquals(key, child.SelectKey) == false) {
							return true;
						}
					}
					if (fld.HierarchyGroupInfo.getHasFilter()) {
						boolean bSameValue = true;
						boolean hasSameValue = false;
						Enumeration<Vector<String>> filterElements = fld.HierarchyGroupInfo.Filter.elements();
						// The row must match at least one filter tuple, position by position, on
						// the levels whose columns exist. A tuple ["A","X"] fails a row holding A
						// and Y, and if no tuple matches, the row is excluded.
						while (filterElements.hasMoreElements()) {
							bSameValue = true;
							Vector<String> filervalue = filterElements.nextElement();
							for (int c = 0, len = filervalue.size(); c < len; c++) {
								HierarchyGroupChild child = fld.HierarchyGroupInfo.Childrens.get(c);
								if (!this.mDocument.DataTable.HasColumn(child.FieldKey)) {
									continue;
								}
								key = row.getString(child.FieldKey, "");
								if (Utility.StringEquals(key, filervalue.get(c)) == false) {
									bSameValue = false;
									break;
								}
							}
							if (bSameValue) {
								hasSameValue = true;
								break;
							}
						}
						if (hasSameValue == false) {
							return true;
						}
					}
				}
				break;
			default:
				break;
			}
			if (fld.Category == 2) {
				if (fld.SummaryType == 9) {
					if (fld.FilterInfo != null && fld.FilterInfo.getHasMeasureFilter()) {
						HeaderCellFunctionContext context = new HeaderCellFunctionContext(this.mDocument, row, false, false);
						DataCellValue result = fld.Calculator.Evaluate(context);
						// A formula measure with a filter excludes the row when the result is not
						// numeric (ValueType other than 1). A numeric NaN passes, and so does any
						// value that CheckMeasureFilter accepts.
						if (result.ValueType == 1) {
							double value = result.Number.doubleValue();
							if (Double.isNaN(value) == false && fld.FilterInfo.CheckMeasureFilter(value) == false) {
								return true;
							}
						} else {
							return true;
						}
					} else {// continue for fact field
						continue;
					}
				} else {
					if (this.mDocument.DataTable.HasColumn(fld.Key) && fld.FilterInfo != null && fld.FilterInfo.getHasMeasureFilter()) {
						// Stored measures are read as doubles; NaN skips the filter, and fields
						// without a column or a measure filter are skipped.
						double value = row.getDouble(fld.Key);
						if (Double.isNaN(value) == false && fld.FilterInfo.CheckMeasureFilter(value) == false) {
							return true;
						}
					} else {// continue for fact field
						continue;
					}
				}
			} else if (fld.FilterInfo != null && fld.FilterInfo.getHasValue()) {
				if (fld.CreateType == 2) {
					if (fld.DimensionGroupInfo == null) {
						continue;
					}
					// A grouped row is excluded only if every title is filtered. An empty title
					// list leaves hasvalue true and excludes the row, while a null list never
					// excludes it.
					Vector<String> keyList = fld.DimensionGroupInfo.getGroupTitles(row, null, true);
					hasvalue = true;
					if (keyList != null) {
						for (String s : keyList) {
							hasvalue = fld.FilterInfo.CheckDimensionFilter(s);
							if (hasvalue == false) {
								break;
							}
						}
						if (hasvalue) {
							return true;
						}
					}
				} else {
					if (fld.SummaryType == 9) {
						HeaderCellFunctionContext context = new HeaderCellFunctionContext(this.mDocument, row, false, false);
						DataCellValue result = fld.Calculator.Evaluate(context);
						key = Utility.ToString(result.getString(mDocument), "");
						hasvalue = fld.FilterInfo.CheckDimensionFilter(key);
						if (hasvalue) {
							return true;
						}
					} else {
						if (this.mDocument.DataTable.HasColumn(fld.Key)) {
							key = row.getString(fld.Column, "");
							hasvalue = fld.FilterInfo.CheckDimensionFilter(key);
							if (hasvalue) {
								return true;
							}
						} else {
							continue;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Area 1 builds the cell under RootRow and area 2 under RootColumn. The cell is visible
	 * unconditionally when its area has no fields; otherwise the document's display setting
	 * decides.
	 */
	private final HeaderCellInfo getGrandTotalCell(int area) {
		String grandTotalText = "";
		HeaderCellInfo rootCell = null;
		boolean visible = true;
		switch (area) {
		case 1:
			grandTotalText = this.mDocument.RowGrandTotalText;
			rootCell = this.mDocument.RootRow;
			if (this.mDocument.RowFields.Count() > 0) {
				visible = this.mDocument.getDisplayRowGrandTotal();
			}
			break;
		case 2:
			grandTotalText = this.mDocument.ColumnGrandTotalText;
			rootCell = this.mDocument.RootColumn;
			if (this.mDocument.ColumnFields.Count() > 0) {
				visible = this.mDocument.getDisplayColumnGrandTotal();
			}
			break;
		default:
			break;
		}
		// Every grand total cell uses the fixed intKey -300.
		HeaderCellInfo nd = new HeaderCellInfo(-300, grandTotalText, mDocument);
		nd.Field = null;
		nd.Parent = null;
		nd.setCurrentHeaderCellInfo(rootCell);
		nd.Parent = rootCell;
		nd.setVisible(visible);
		nd.IsTotal = false;
		nd.IsGrandTotal = true;
		nd.IsRoot = false;
		nd.Expanded = false;
		nd.Area = area;
		if (area == 2) {
			if (this.mDocument.ColumnFields.Count() > 0) {
				nd.Field = (OlapField) this.mDocument.ColumnFields.get(0);
			}
		} else {
			if (this.mDocument.RowFields.Count() > 0) {
				nd.Field = (OlapField) this.mDocument.RowFields.get(0);
			}
		}
		// When this area holds the measures and more than one field, measure cells are pre-built
		// under the grand total, one per data field, flagged as grand totals with the same
		// visibility.
		if (area == this.mDocument.MeasuresFieldArea) {
			boolean needCreate = false;
			if (area == 1) {
				if (this.mDocument.RowFields.Count() > 1) {
					needCreate = true;
				}
			} else {
				if (this.mDocument.ColumnFields.Count() > 1) {
					needCreate = true;
				}
			}
			if (needCreate) {
				DataRow drRow = null;
				if (this.mDocument.DataTable != null && this.mDocument.DataTable.getRecordCount() > 0) {
					drRow = this.mDocument.DataTable.getRow(0);
				}
				Iterator<KeyValueItem> data = this.mDocument.DataFields.getIterator();
				OlapField dataField = null;
				while (data.hasNext()) {
					dataField = (OlapField) data.next();
					HeaderCellInfo info = fnMakeMeasureHeaderCell(dataField, nd, null, drRow, false, true, -1);
					if (info != null) {
						info.IsGrandTotal = true;
						info.IsTotal = false;
						info.setVisible(visible);
						info.IsRoot = false;
						info.setCurrentHeaderCellInfo(rootCell);
					}
				}
				data = null;
				dataField = null;
				return nd;
			}
		}
		return nd;
	}

	/**
	 * Keys the cell by field.Key's index in MeasuresField.Strings, so the same data field under
	 * the same parent always resolves to one child. A negative RowID adds no record, which is how
	 * structural cells are built.
	 */
	private final HeaderCellInfo fnMakeMeasureHeaderCell(OlapField field, HeaderCellInfo parent, OlapField measureField, DataRow drRow, boolean isTotal, boolean isGrandTotal, int RowID) {
		if (this.mDocument.MeasuresField.Strings == null) {
			this.mDocument.MeasuresField.Strings = new IndexCollection();
		}
		HeaderCellInfo nd = new HeaderCellInfo(this.mDocument.MeasuresField.Strings.Add(field.Key), field.Key, this.mDocument);
		nd.Field = field;
		nd.Caption = field.Caption;
		nd.Parent = parent;
		nd.setVisible(true);
		nd.IsTotal = false;
		nd.IsGrandTotal = false;
		nd.IsRoot = false;
		nd.Expanded = true;

		HeaderCellInfo addedNode = null;
		if (parent.Childrens.Add(nd) == false) {
			addedNode = (HeaderCellInfo) parent.Childrens.getItem(nd.intKey);
		} else {
			addedNode = nd;
		}// 레코드인덱스
		if (RowID >= 0) {
			addedNode.Records.add(RowID);
		}
		// Registering the cell with the field of the level lets fnCalculateCustomDimensionList
		// find it later as a parent.
		if (measureField != null) {
			measureField.AddHeaderCellList(addedNode);
		}
		if (parent != null) {
			addedNode.Area = parent.Area;
		}
		return addedNode;
	}

	/**
	 * Keys the cell by strKey's index in field.AddStrings, so rows with equal values under one
	 * parent share a cell and its records accumulate. Only newly created cells are added to the
	 * field's header cell list, so each cell appears there once.
	 */
	private final HeaderCellInfo fnMakeHeader(String strKey, int RowID, DataRow drRow, OlapField field, HeaderCellInfo parent) {
		HeaderCellInfo nd = new HeaderCellInfo(field.AddStrings(strKey), strKey, mDocument);
		nd.Field = field;
		nd.Parent = parent;
		nd.setVisible(true);
		nd.IsTotal = false;
		nd.IsGrandTotal = false;
		nd.IsRoot = false;
		nd.Expanded = true;
		// The sort key is set on the candidate cell, so it comes from the first row that created
		// the cell; later rows with the same key leave it unchanged.
		if (field.SortBaseField != null && field.SortBaseField.DataColumnIndex >= 0) {
			nd.setSortKey(drRow.getObject(field.SortBaseField.DataColumnIndex));
		}
		HeaderCellInfo addedNode = null;
		if (parent.Childrens.Add(nd) == false) {
			addedNode = (HeaderCellInfo) parent.Childrens.getItem(nd.intKey);
		} else {
			addedNode = nd;
			field.AddHeaderCellList(addedNode);
		}
		// 레코드인덱스
		addedNode.Records.add(RowID);
		if (parent != null) {
			addedNode.Area = parent.Area;
		}
		// The tooltip is written on every call, so the last row reaching the cell sets it.
		if (Utility.IsNullOrEmpty(field.ToolTipField) == false) {
			addedNode.ToolTipString = drRow.getString(field.ToolTipField, "");
		}
		return addedNode;
	}

	/**
	 * For each row field and then each column field with custom dimensions: cells go under the
	 * root for the first field, otherwise under each non-total header cell of the previous field
	 * in the same area. The header cell lists filled during the scan must therefore exist.
	 */
	private final void fnCalculateCustomDimensionList() {
		Date dtLogStart = new Date();
		LogManager.Debug("CubeCaculator.fnCalculateCustomDimensionList(START)");
		OlapField currField = null;
		OlapField parentField = null;
		Iterator<KeyValueItem> fields = null;
		OlapCustomDimension customDimension = null;
		HeaderCellInfo parentHeader = null;
		int i = 0, len = 0;
		for (i = 0, len = this.mDocument.RowFields.Count(); i < len; i++) {
			currField = (OlapField) this.mDocument.RowFields.get(i);
			if (currField.CustomDimensionList == null || currField.CustomDimensionList.Count() < 1) {
				continue;
			}
			fields = currField.CustomDimensionList.getIterator();
			while (fields.hasNext()) {
				customDimension = (OlapCustomDimension) fields.next();
				// Field is set before the Hidden check, so hidden entries also point at their
				// field.
				customDimension.Field = currField;
				if (customDimension.Hidden) {
					continue;
				}
				if (i == 0) {
					fnMakeCustomDimensionHeader(this.mDocument.RootRow, customDimension);
				} else {
					// get parent row field
					parentField = (OlapField) this.mDocument.RowFields.get(i - 1);
					if (parentField.getHeaderCellList() != null) {
						Iterator<HeaderCellInfo> items = parentField.getHeaderCellList().iterator();
						while (items.hasNext()) {
							parentHeader = items.next();
							if (parentHeader.IsTotal || parentHeader.IsGrandTotal) {
								continue;
							}
							fnMakeCustomDimensionHeader(parentHeader, customDimension);
						}
					}
				}
			}
		}

		for (i = 0, len = this.mDocument.ColumnFields.Count(); i < len; i++) {
			currField = (OlapField) this.mDocument.ColumnFields.get(i);
			if (currField.CustomDimensionList == null || currField.CustomDimensionList.Count() < 1) {
				continue;
			}
			fields = currField.CustomDimensionList.getIterator();
			while (fields.hasNext()) {
				customDimension = (OlapCustomDimension) fields.next();
				customDimension.Field = currField;
				if (customDimension.Hidden) {
					continue;
				}
				if (i == 0) {
					fnMakeCustomDimensionHeader(this.mDocument.RootColumn, customDimension);
				} else {
					// get parent column field
					parentField = (OlapField) this.mDocument.ColumnFields.get(i - 1);
					if (parentField.getHeaderCellList() != null) {
						Iterator<HeaderCellInfo> items = parentField.getHeaderCellList().iterator();
						while (items.hasNext()) {
							parentHeader = items.next();
							if (parentHeader.IsTotal || parentHeader.IsGrandTotal) {
								continue;
							}
							fnMakeCustomDimensionHeader(parentHeader, customDimension);
						}
					}
				}
			}
		}
		currField = null;
		parentField = null;
		fields = null;
		customDimension = null;
		parentHeader = null;
		LogManager.Debug("CubeCaculator.fnCalculateCustomDimensionList(END)");
		LogManager.WriteTimeLog(dtLogStart, "CubeCalculator.CalculateCustomDimensions");
	}
}
