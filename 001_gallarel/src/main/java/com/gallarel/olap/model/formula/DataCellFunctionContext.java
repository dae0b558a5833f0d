package com.gallarel.olap.model.formula;

import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.DataTable;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapDocument;
import com.gallarel.olap.model.OlapField;

/// <summary>
/// DataCellInfo level Context
/// </summary>
public class DataCellFunctionContext extends OlapFunctionContext {

	/// <summary>
	/// DataCellInfo Info
	/// </summary>
	public DataCellInfo DataCellInfo;

	/// <summary>
	/// Document only context without a data cell
	/// </summary>
	public DataCellFunctionContext(OlapDocument document) {
		super(document);
	}

	/// <summary>
	/// Manual Calculate DataCellInfo value
	/// </summary>
	public DataCellFunctionContext(DataCellInfo cell) {
		super(cell.Document);
		this.DataCellInfo = cell;
		// The function helpers are bound to this instance so that formula calls read this cell.
		this.OLAP_FN = new OLAPFunctions(this);
		this.TEXT_FN=new TextFunctions(this);
		this.UTIL_FN= new UtilityFunctions(this);
		this.DATE_FN=new DateTimeFunctions(this);
		this.NUMBER_FN=new NumberFunctions(this);
	}

	/// <summary>
	/// Get Custom Field Value [Most for DataFields]
	/// </summary>
	@Override
	public synchronized double getFieldValue(String fieldName) {
		// A missing field, a non-numeric result or any exception yields 0 rather than failing. A
		// null DataCellInfo ends up here too.
		try {
			OlapField fld = Document.getFieldByKeyOrName(fieldName);
			if (fld == null)
				return 0;
			DataCellValue value = DataCellInfo.Calculate(fld, false, true);
			// 1 = numeric value
			if (value.ValueType != 1)
				return 0;
			return Utility.ConvertToDouble(value.Number);
		} catch (Exception ex) {
			LogManager.WriteLog(
					"DataCellFunctionContext.getFieldValue()", ex);
			return 0;
		}
	}

	/// <summary>
	/// Get Custom Field Text [Most for DataFields]
	/// </summary>
	@Override
	public synchronized String getFieldText(String fieldName) {
		// A missing field, no matching record or any exception yields "".
		try {
			OlapField fld = Document.getFieldByKeyOrName(fieldName);
			if (fld == null)
				return "";
			// 9 = custom dimension summary
			if (fld.SummaryType == 9) {
				DataCellValue value = DataCellInfo
						.Calculate(fld, false, true);
				// 2 = text value, 1 = numeric value
				if (value.ValueType == 2)
					return value.Text;
				else if (value.ValueType == 1)
					return value.Number+"";
				else
					return "";
			}
			// The cell's records are narrowed by this field, and text comes from the first
			// remaining record only.
			DataCellInfo.IntersectRecords(fld);
			if (DataCellInfo.Records.isEmpty())
				return "";
			DataTable table = Document.DataTable;
			DataRow drRow = table.getRow(DataCellInfo.Records.getFirst());
			return drRow.getString(fld.Column, "");
		} catch (Exception ex) {
			LogManager.WriteLog(
					"DataCellFunctionContext.getFieldText()", ex);
			return "";
		}
	}
}
