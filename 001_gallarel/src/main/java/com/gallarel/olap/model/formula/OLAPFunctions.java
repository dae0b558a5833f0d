/*
 * Implements the functions that cell formulas call. Each is evaluated against an
 * OlapFunctionContext, which is either a header-cell context carrying one DataRow or a data-cell
 * context carrying a DataCellInfo and its record list. The aggregate entry points take an Object
 * and branch on its type: a String naming a field goes to a private per-field method, an Object[]
 * is folded element by element, and any other value is converted as one scalar. The per-field
 * methods read the row value under a header context. Under a data-cell context they either take
 * the context's computed value for a calculated field or run the matching aggregator over the
 * cell. Every method shares the Context field and is synchronized on the instance; most catch
 * exceptions, log them through LogManager and return a default such as 0, "" or null.
 */
package com.gallarel.olap.model.formula;

import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.DataTable;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.HeaderCellInfo;
import com.gallarel.olap.model.OlapDocument;
import com.gallarel.olap.model.OlapField;
import com.gallarel.olap.model.aggregator.AverageAggregator;
import com.gallarel.olap.model.aggregator.CountAggregator;
import com.gallarel.olap.model.aggregator.DistinctCountAggregator;
import com.gallarel.olap.model.aggregator.MaxAggregator;
import com.gallarel.olap.model.aggregator.MinAggregator;
import com.gallarel.olap.model.aggregator.SumAggregator;
import com.gallarel.olap.parsor.FormulaParsor;

public class OLAPFunctions {
	/**
	 * The runtime subtype decides which branch each method takes: HeaderCellFunctionContext reads
	 * one DataRow, and DataCellFunctionContext reads the cell's records. The no-argument
	 * constructor leaves it null, so methods that dereference it inside their try blocks log the
	 * failure and return their default.
	 */
	protected OlapFunctionContext Context;

	public OLAPFunctions() {
	}

	public OLAPFunctions(OlapFunctionContext context) {
		Context = context;
	}

	/**
	 * Returns the raw value of one field for the current position, looking the field up by key or
	 * name. Under a header context the value comes from the context's DataRow, and a null row
	 * falls through to null. Any other context is cast to DataCellFunctionContext, so a context of
	 * a third type throws and is logged.
	 */
	protected synchronized Object getFieldData(String fldName) {
		try {
			OlapField fld = Context.Document.getFieldByKeyOrName(fldName);
			if (fld == null) {
				return null;
			} else if (Context instanceof HeaderCellFunctionContext) {
				DataRow drRow = ((HeaderCellFunctionContext) Context).DataRow;
				if (drRow != null) {
					return drRow.getObject(fld.Key);
				}
			} else {
				DataCellInfo dataCell = ((DataCellFunctionContext) Context).DataCellInfo;
				if (dataCell == null || dataCell.Records == null || dataCell.Records.isEmpty()) {
					return null;
				}
				// The table comes from the cell's own Document, not from Context.Document as in
				// getRecordValue(String, int).
				DataTable dtList = dataCell.Document.DataTable;
				// Only the first record is read, so a cell that groups several records yields the
				// first record's value, not an aggregate.
				return dtList.getData(dataCell.Records.getFirst(), fld.Key);
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.getFieldData(" + fldName + ")", ex);
		}
		return null;
	}

	/**
	 * 平均 parms : fieldName
	 */
	public synchronized double Average(String fieldName) {
		try {
			if (Context instanceof HeaderCellFunctionContext) {
				return Utility.ToDouble(getFieldData(fieldName), 0);
			} else if (Context instanceof DataCellFunctionContext) {
				OlapField fld = Context.Document.getFieldByKeyOrName(fieldName);
				if (fld == null) {
					return 0;
				}
				// SummaryType 9 with a non-empty Formula marks a calculated field. Its value is
				// taken from Context.getFieldValue instead of aggregating raw records; the other
				// per-field methods below repeat this test.
				if (fld.SummaryType == 9 && !Utility.IsNullOrEmpty(fld.Formula)) {
					return Context.getFieldValue(fld.Name);
				}
				AverageAggregator agg = new AverageAggregator(((DataCellFunctionContext) Context).DataCellInfo);
				DataCellValue value = agg.Calculate(fld);
				// Only a result with ValueType 1 is read as value.Number; any other type yields 0.
				if (value.ValueType == 1) {
					return Utility.ToDouble(value.Number);
				} else {
					return 0;
				}
			} else {
				return Utility.ToDouble(getFieldData(fieldName), 0);
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.Average(" + fieldName + ")", ex);
		}
		return 0;
	}

	/**
	 * 平均 parms : Object
	 */
	public synchronized double Average(Object params) {
		try {
			if (params == null) {
				return 0;
			}
			if (params instanceof String) {
				return Average((String) params);
			} else if ((params instanceof Object[]) == false) {
				return Utility.ToDouble(params);
			} else {
				Object[] arrays = (Object[]) params;
				double val = 0;
				int cnt = 0;
				int len = arrays.length;
				for (int i = 0; i < len; i++) {
					if (arrays[i] != null) {
						val += Utility.ToDouble(arrays[i], 0);
						cnt++;
					}
				}
				// An empty or all-null array would otherwise divide by zero; it returns 0 instead.
				if (cnt == 0) {
					return 0;
				} else {
					return val / cnt;
				}
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.Average(Object)", ex);
		}
		return 0;
	}

	/**
	 * 求和
	 */
	private synchronized double _Sum(OlapField fld) {
		try {
			if (Context instanceof HeaderCellFunctionContext) {
				return Utility.ToDouble(getFieldData(fld.Name), 0);
			} else if (Context instanceof DataCellFunctionContext) {
				if (fld.SummaryType == 9 && !Utility.IsNullOrEmpty(fld.Formula)) {
					return Context.getFieldValue(fld.Name);
				}
				SumAggregator agg = new SumAggregator(((DataCellFunctionContext) Context).DataCellInfo);
				DataCellValue value = agg.Calculate(fld);
				if (value.ValueType == 1) {
					return Utility.ToDouble(value.Number, 0);
				} else {
					return 0;
				}
			} else {
				return Utility.ToDouble(getFieldData(fld.Name), 0);
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.Sum()", ex);
		}
		return 0;
	}

	/**
	 * 求和
	 **/
	public synchronized double Sum(Object params) {
		try {
			if (params == null) {
				return 0;
			}
			if (params instanceof String) {
				OlapField fld = Context.Document.getFieldByKeyOrName((String) params);
				if (fld != null) {
					return _Sum(fld);
				}
			}
			// Null elements are skipped. An empty or all-null array sums to 0, for example {1.5,
			// null, 2} gives 3.5.
			if (params instanceof Object[]) {
				Object[] arrays = (Object[]) params;
				double val = 0;

				int len = arrays.length;
				for (int i = 0; i < len; i++) {
					if (arrays[i] != null) {
						val += Utility.ToDouble(arrays[i], 0);
					}
				}
				return val;
			} else {
				return Utility.ToDouble(params, Double.NaN);
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.Sum(Object)", ex);
		}
		return 0;
	}

	/**
	 * 计数
	 */
	private synchronized int _Count(OlapField fld) {
		try {
			if (Context instanceof HeaderCellFunctionContext) {
				return getFieldData(fld.Name) == null ? 0 : 1;
			} else if (Context instanceof DataCellFunctionContext) {
				if (fld.SummaryType == 9 && !Utility.IsNullOrEmpty(fld.Formula)) {
					return (int) Context.getFieldValue(fld.Name);
				}
				CountAggregator agg = new CountAggregator(((DataCellFunctionContext) Context).DataCellInfo);
				DataCellValue value = agg.Calculate(fld);
				if (value.ValueType == 1) {
					return Utility.ToInteger(value.Number);
				} else {
					return 0;
				}
			} else {
				return getFieldData(fld.Name) == null ? 0 : 1;
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.Count()", ex);
		}
		return 0;
	}

	/**
	 * 计数 parms : object
	 */
	public synchronized int Count(Object params) {
		try {
			if (params == null) {
				return 0;
			}
			if (params instanceof String) {
				OlapField fld = Context.Document.getFieldByKeyOrName((String) params);
				if (fld != null) {
					return _Count(fld);
				}
			}
			if (params instanceof Object[]) {
				Object[] arrays = (Object[]) params;
				int cnt = 0;
				int len = arrays.length;
				for (int i = 0; i < len; i++) {
					if (arrays[i] != null) {
						cnt++;
					}
				}
				return cnt;
			} else {
				return (int) Utility.ToDouble(params);
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.Count(Object)", ex);
		}
		return 0;
	}

	/**
	 * 最大值
	 */
	private synchronized double _Max(OlapField fld) {
		try {
			if (Context instanceof HeaderCellFunctionContext) {
				return Utility.ToDouble(getFieldData(fld.Name), 0);
			} else if (Context instanceof DataCellFunctionContext) {
				if (fld.SummaryType == 9 && !Utility.IsNullOrEmpty(fld.Formula)) {
					return Context.getFieldValue(fld.Name);
				}
				MaxAggregator agg = new MaxAggregator(((DataCellFunctionContext) Context).DataCellInfo);
				DataCellValue value = agg.Calculate(fld);
				if (value.ValueType == 1) {
					return Utility.ToDouble(value.Number);
				} else {
					return 0;
				}
			} else {
				return Utility.ToDouble(getFieldData(fld.Name), 0);
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.Max()", ex);
		}
		return 0;
	}

	/**
	 * 最大值
	 **/
	public synchronized double Max(Object params) {
		try {
			if (params == null) {
				return 0;
			}
			if (params instanceof String) {
				OlapField fld = Context.Document.getFieldByKeyOrName((String) params);
				if (fld != null) {
					return _Max(fld);
				}
			}
			if (params instanceof Object[]) {
				Object[] arrays = (Object[]) params;
				int idx = 0;
				double max = 0;
				int len = arrays.length;
				for (int i = 0; i < len; i++) {
					if (arrays[i] != null) {
						if (idx == 0) {
							// The default -Double.MAX_VALUE is used when an element cannot be
							// converted, so such an element never beats a converted one.
							max = Utility.ToDouble(arrays[i], -Double.MAX_VALUE);
						} else {
							max = Math.max(max, Utility.ToDouble(arrays[i], -Double.MAX_VALUE));
						}
						idx++;
					}
				}
				return max;
			} else {
				return Utility.ToDouble(params, Double.NaN);
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.Max(Object)", ex);
		}
		return 0;
	}

	/**
	 * 最小值
	 **/
	private synchronized double _Min(OlapField fld) {
		try {
			if (Context instanceof HeaderCellFunctionContext) {
				return Utility.ToDouble(getFieldData(fld.Name), 0);
			} else if (Context instanceof DataCellFunctionContext) {
				if (fld.SummaryType == 9 && !Utility.IsNullOrEmpty(fld.Formula)) {
					return Context.getFieldValue(fld.Name);
				}
				MinAggregator agg = new MinAggregator(((DataCellFunctionContext) Context).DataCellInfo);
				DataCellValue value = agg.Calculate(fld);
				if (value.ValueType == 1) {
					return Utility.ToDouble(value.Number, Double.NaN);
				} else {
					return 0;
				}
			} else {
				return Utility.ToDouble(getFieldData(fld.Name), 0);
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.Min()", ex);
		}
		return 0;
	}

	/**
	 * 最小值
	 **/
	public synchronized double Min(Object params) {
		try {
			if (params == null) {
				return 0;
			}
			if (params instanceof String) {
				OlapField fld = Context.Document.getFieldByKeyOrName((String) params);
				if (fld != null) {
					return _Min(fld);
				}
			}
			if (params instanceof Object[]) {
				Object[] arrays = (Object[]) params;
				int idx = 0;
				double min = 0;
				int len = arrays.length;
				for (int i = 0; i < len; i++) {
					if (arrays[i] != null) {
						if (idx == 0) {
							min = Utility.ToDouble(arrays[i], Double.MAX_VALUE);
						} else {
							min = Math.min(min, Utility.ToDouble(arrays[i], Double.MAX_VALUE));
						}
						idx++;
					}
				}
				return min;
			} else {
				return Utility.ToDouble(params, Double.NaN);
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.Min(Object)", ex);
		}
		return 0;
	}

	/**
	 * 最大值(文本)
	 */
	private synchronized String _MaxText(OlapField fld) {
		try {
			if (Context instanceof HeaderCellFunctionContext) {
				return getFieldData(fld.Name) + "";
			} else if (Context instanceof DataCellFunctionContext) {
				if (fld.SummaryType == 9 && !Utility.IsNullOrEmpty(fld.Formula)) {
					return Context.getFieldText(fld.Name);
				}
				MaxAggregator agg = new MaxAggregator(((DataCellFunctionContext) Context).DataCellInfo);
				DataCellValue value = agg.Calculate(fld);
				if (value.ValueType == 2) {
					return value.Text;
				} else {
					return "";
				}
			} else {
				return getFieldData(fld.Name) + "";
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.MaxText()", ex);
		}
		return "";
	}

	/**
	 * 最大值(文本)
	 */
	public synchronized String MaxText(Object params) {
		try {
			if (params == null) {
				return "";
			}
			if (params instanceof String) {
				OlapField fld = Context.Document.getFieldByKeyOrName((String) params);
				if (fld != null) {
					return _MaxText(fld);
				}
			}
			if (params instanceof Object[]) {
				Object[] arrays = (Object[]) params;
				int idx = 0;
				String max = "";
				int len = arrays.length;
				for (int i = 0; i < len; i++) {
					if (arrays[i] != null) {
						if (idx == 0) {
							max = arrays[i] + "";
						} else {
							if (max.compareTo(arrays[i] + "") < 0) {
								max = arrays[i] + "";
							}
						}
						idx++;
					}
				}
				return max;
			} else {
				throw new Exception("Unsupport type");
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.MaxText(Object)", ex);
		}
		return "";
	}

	/**
	 * 最小值（文本）
	 **/
	private synchronized String _MinText(OlapField fld) {
		try {
			if (Context instanceof HeaderCellFunctionContext) {
				return getFieldData(fld.Name) + "";
			} else if (Context instanceof DataCellFunctionContext) {
				if (fld.SummaryType == 9 && !Utility.IsNullOrEmpty(fld.Formula)) {
					return Context.getFieldText(fld.Name);
				}
				MinAggregator agg = new MinAggregator(((DataCellFunctionContext) Context).DataCellInfo);
				DataCellValue value = agg.Calculate(fld);
				if (value.ValueType == 2) {
					return value.Text;
				} else {
					return "";
				}
			} else {
				return getFieldData(fld.Name) + "";
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.MinText()", ex);
		}
		return "";
	}

	/**
	 * 最小值(文本)
	 **/
	public synchronized String MinText(Object params) {
		try {
			if (params == null) {
				return "";
			}
			if (params instanceof String) {
				OlapField fld = Context.Document.getFieldByKeyOrName((String) params);
				if (fld != null) {
					return _MinText(fld);
				}
			}
			if (params instanceof Object[]) {
				Object[] arrays = (Object[]) params;
				int idx = 0;
				String min = "";
				int len = arrays.length;
				for (int i = 0; i < len; i++) {
					if (arrays[i] != null) {
						if (idx == 0) {
							min = arrays[i] + "";
						} else {
							if (min.compareTo(arrays[i] + "") > 0) {
								min = arrays[i] + "";
							}
						}
						idx++;
					}
				}
				return min;
			} else {
				throw new Exception("Unsupport type");
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.MinText(Object)", ex);
		}
		return "";
	}

	/**
	 * 唯一值计数 parms : fieldName 唯一值计数，在一个数据单元工作
	 */
	private synchronized int _DistinctCount(OlapField fld) {
		try {
			if (Context instanceof HeaderCellFunctionContext) {
				return getFieldData(fld.Name) == null ? 0 : 1;
			} else if (Context instanceof DataCellFunctionContext) {
				if (fld.SummaryType == 9 && !Utility.IsNullOrEmpty(fld.Formula)) {
					return (int) Context.getFieldValue(fld.Name);
				}
				DistinctCountAggregator agg = new DistinctCountAggregator(((DataCellFunctionContext) Context).DataCellInfo);
				DataCellValue value = agg.Calculate(fld);
				if (value.ValueType == 1) {
					return Utility.ToInteger(value.Number, 0);
				} else {
					return 0;
				}
			} else {
				return getFieldData(fld.Name) == null ? 0 : 1;
			}
		} catch (Exception ex) {
			LogManager.WriteLog("DataCellFunctionContext.DistinctCount()", ex);
		}
		return 0;
	}

	/**
	 * 唯一值计数 parms : object 唯一值计数，在一个数据单元工作
	 */
	public synchronized int DistinctCount(Object params) {
		try {
			if (params == null) {
				return 0;
			}
			// The collection is only filled in the array branch; the String and scalar branches
			// return before using it.
			KeyValueCollection uniqueItems = new KeyValueCollection();
			if (params instanceof String) {
				OlapField fld = Context.Document.getFieldByKeyOrName((String) params);
				if (fld != null) {
					return _DistinctCount(fld);
				}
			}
			if (params instanceof Object[]) {
				Object[] arrays = (Object[]) params;
				int len = arrays.length;
				for (int i = 0; i < len; i++) {
					if (arrays[i] != null) {
						// Elements are added by their string form, so values that print the same
						// are added as the same text. The result is the collection's Count().
						uniqueItems.Add(arrays[i] + "");
					}
				}
				return uniqueItems.Count();
			} else {
				// A scalar is converted with NaN as the default, and casting NaN to int yields 0
				// in Java.
				return (int) Utility.ToDouble(params, Double.NaN);
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.DistinctCount(Object)", ex);
		}
		return 0;
	}

	/**
	 * 返回字段所在区域索引 0，1，2，3，4 隐藏，行，列，筛选，数据；字段不存在返回-1
	 */
	public synchronized int Area(String fldName) {
		try {
			OlapField fld = Context.Document.getFieldByKeyOrName(fldName);
			if (fld == null) {
				return -1;
			} else {
				return fld.Area;
			}

		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.Area(" + fldName + ")", ex);
		}
		return -1;
	}

	/**
	 * Compares the trimmed string form of the field's current value with each trimmed item using a
	 * case-sensitive equals. A field value of " A " matches item "A". A null item is compared as
	 * the text "null". A null array or a null field value gives false.
	 */
	public synchronized boolean InList(String fldName, String[] array) {
		try {
			if (array == null) {
				return false;
			}
			Object fldData = getFieldData(fldName);
			if (fldData == null) {
				return false;
			}
			String text = (fldData + "").trim();
			int len = array.length;
			for (int i = 0; i < len; i++) {
				if (text.equals((array[i] + "").trim())) {
					return true;
				}
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.InList(" + fldName + ")", ex);
		}
		return false;
	}

	/**
	 * The fixed-arity overloads, with 1 to 10 items, only pack their items into an array for
	 * InList(String, String[]).
	 */
	public synchronized boolean InList(String fldName, String item0) {
		return InList(fldName, new String[] { item0 });
	}

	public synchronized boolean InList(String fldName, String item0, String item1) {
		return InList(fldName, new String[] { item0, item1 });
	}

	public synchronized boolean InList(String fldName, String item0, String item1, String item2) {
		return InList(fldName, new String[] { item0, item1, item2 });
	}

	public synchronized boolean InList(String fldName, String item0, String item1, String item2, String item3) {
		return InList(fldName, new String[] { item0, item1, item2, item3 });
	}

	public synchronized boolean InList(String fldName, String item0, String item1, String item2, String item3,
			String item4) {
		return InList(fldName, new String[] { item0, item1, item2, item3, item4 });
	}

	public synchronized boolean InList(String fldName, String item0, String item1, String item2, String item3,
			String item4, String item5) {
		return InList(fldName, new String[] { item0, item1, item2, item3, item4, item5 });
	}

	public synchronized boolean InList(String fldName, String item0, String item1, String item2, String item3,
			String item4, String item5, String item6) {
		return InList(fldName, new String[] { item0, item1, item2, item3, item4, item5, item6 });
	}

	public synchronized boolean InList(String fldName, String item0, String item1, String item2, String item3,
			String item4, String item5, String item6, String item7) {
		return InList(fldName, new String[] { item0, item1, item2, item3, item4, item5, item6, item7 });
	}

	public synchronized boolean InList(String fldName, String item0, String item1, String item2, String item3,
			String item4, String item5, String item6, String item7, String item8) {
		return InList(fldName, new String[] { item0, item1, item2, item3, item4, item5, item6, item7, item8 });
	}

	public synchronized boolean InList(String fldName, String item0, String item1, String item2, String item3,
			String item4, String item5, String item6, String item7, String item8, String item9) {
		return InList(fldName, new String[] { item0, item1, item2, item3, item4, item5, item6, item7, item8, item9 });
	}

	/**
	 * 字段是否在行区域
	 */
	public synchronized boolean AreaIsRow(String fldName) {
		// Because Area returns -1 for an unknown field, this and the other AreaIs methods return
		// false for a name that matches no field.
		if (Area(fldName) == 1)
			return true;
		else
			return false;
	}

	/**
	 * 字段是否在列区域
	 */
	public synchronized boolean AreaIsColumn(String fldName) {
		if (Area(fldName) == 2)
			return true;
		else
			return false;
	}

	/**
	 * 字段是否在数据值区域
	 */
	public synchronized boolean AreaIsData(String fldName) {
		if (Area(fldName) == 4)
			return true;
		else
			return false;
	}

	/**
	 * 字段是否在过滤字段区域
	 */
	public synchronized boolean AreaIsFilter(String fldName) {
		if (Area(fldName) == 3)
			return true;
		else
			return false;
	}

	/**
	 * 字段是否在隐藏区域
	 */
	public synchronized boolean AreaIsHidden(String fldName) {
		if (Area(fldName) == 0)
			return true;
		else
			return false;
	}

	/**
	 * 取字段相对行或列标题相对应的值
	 */
	public synchronized String HeaderText(String fldName) {
		String result = "";
		try {
			OlapField fld = Context.Document.getFieldByKeyOrName(fldName);
			if (fld == null) {
				return "";
			}
			if (Context instanceof HeaderCellFunctionContext) {
				HeaderCellFunctionContext hContext = (HeaderCellFunctionContext) Context;
				// For a field with CreateType 2, the header's ancestors are searched, starting at
				// the parent and not the cell itself. The first ancestor bound to the same field
				// key supplies the value, which is returned directly without the final
				// null-to-empty step.
				if (fld.CreateType == 2 && hContext.HeaderCell != null) {
					HeaderCellInfo hCell = hContext.HeaderCell.Parent;
					while (hCell != null) {
						if (hCell.Field != null && hCell.Field.Key.equals(fld.Key)) {
							return hCell.Value;
						}
						hCell = hCell.Parent;
					}
				}
				DataRow drRow = ((HeaderCellFunctionContext) Context).DataRow;
				// A null DataRow throws here, and the catch returns "".
				result = drRow.getString(fld.Key, "");
			} else if (Context instanceof DataCellFunctionContext) {
				DataCellInfo dataCell = ((DataCellFunctionContext) Context).DataCellInfo;
				if (dataCell != null) {
					// Only a field in the row area (Area 1) or the column area (Area 2) is
					// resolved, from the matching header info; a field in any other area leaves
					// "".
					if (fld.Area == 1) {
						result = dataCell.RowInfo.getHeaderValue(fld.Key);
					} else if (fld.Area == 2) {
						result = dataCell.ColumnInfo.getHeaderValue(fld.Key);
					}
				}
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.HeaderText(" + fldName + ")", ex);
			return "";
		}
		if(result == null)
			return "";
		else
			return result;
	}

	/**
	 * 字段是否能模式匹配
	 */
	public synchronized boolean Match(String fldName, String pattern) {
		try {
			Object fldValue = getFieldData(fldName);
			if (fldValue == null) {
				return false;
			}
			String fldText = fldValue + "";
			if (Utility.IsNullOrEmpty(fldText)) {
				return false;
			}

			// ptn is the pattern with every '*' removed, wherever it occurs. Only a leading or
			// trailing '*' changes which comparison is used below.
			String ptn = "";
			char[] allChars = pattern.toCharArray();
			for (int i = 0; i < allChars.length; i++) {
				if (allChars[i] != '*') {
					ptn = ptn + allChars[i];
				}
			}
			if (pattern.length() > 0) {
				// "*ab*" tests contains("ab"), "*ab" tests endsWith("ab") and "ab*" tests
				// startsWith("ab"). A lone "*" reduces to contains(""), which is true for any
				// non-empty text.
				if (pattern.startsWith("*") && pattern.endsWith("*")) {
					return fldText.contains(ptn);
				} else if (pattern.startsWith("*")) {
					return fldText.endsWith(ptn);
				} else if (pattern.endsWith("*")) {
					return fldText.startsWith(ptn);
				} else {
					// Without a leading or trailing star the original pattern is compared, so
					// "a*b" must match the text "a*b" literally.
					return fldText.equals(pattern);
				}

			} else {
				return fldText.equals(pattern);
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.Match(" + fldName + ", " + pattern + ")", ex);
		}
		return false;
	}

	/**
	 * 获取当前列序号（按区域列）
	 */
	public synchronized int ColumnIndex() {
		try {
			if (Context instanceof HeaderCellFunctionContext) {
				return -1;
			} else if (Context instanceof DataCellFunctionContext) {
				DataCellInfo dataCell = ((DataCellFunctionContext) Context).DataCellInfo;
				if (dataCell == null) {
					return -1;
				} else {
					return dataCell.ColumnInfo.AreaIndex;
				}

			} else {
				return -1;
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.ColumnIndex()", ex);
			return -1;
		}
	}

	/**
	 * 获取当前行序号（按区域行）
	 */
	public synchronized int RowIndex() {
		try {
			if (Context instanceof HeaderCellFunctionContext) {
				return -1;
			} else if (Context instanceof DataCellFunctionContext) {
				DataCellInfo dataCell = ((DataCellFunctionContext) Context).DataCellInfo;
				if (dataCell == null) {
					return -1;
				} else {
					return dataCell.RowInfo.AreaIndex;
				}

			} else {
				return -1;
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.RowIndex()", ex);
			return -1;
		}
	}

	/**
	 * 通过偏移取单元值，返回正常数据，没有空值返回0
	 */
	public synchronized Object CellValueByOffsetJava(int offsetRow, int offsetColumn) {
		// Shorthand with visibleCellOnly false and no target field.
		return CellValueByOffsetJava(offsetRow, offsetColumn, false, null);
	}

	/**
	 * 通过偏移取单元值，返回正常数据，没有空值返回0
	 */
	public synchronized Object CellValueByOffsetJava(int offsetRow, int offsetColumn, boolean visibleCellOnly) {
		return CellValueByOffsetJava(offsetRow, offsetColumn, visibleCellOnly, null);
	}

	/**
	 * 通过偏移取单元值，返回正常数据，没有空值返回0
	 */
	public synchronized Object CellValueByOffsetJava(int offsetRow, int offsetColumn, boolean visibleCellOnly, String targetField) {
		try {
			if (Context instanceof HeaderCellFunctionContext) {
				return 0;
			} else if (Context instanceof DataCellFunctionContext) {
				DataCellInfo dataCell = ((DataCellFunctionContext) Context).DataCellInfo;
				if (dataCell == null) {
					return 0;
				} else {
					int row = dataCell.RowInfo.AreaIndex + offsetRow;
					int col = dataCell.ColumnInfo.AreaIndex + offsetColumn;
					if (row < 0) {
						return 0;
					}
					if (col < 0) {
						return 0;
					}
					OlapField calcField = null;
					DataCellInfo cell = Context.Document.getDataCell(row, col);
					if (cell != null) {
						// With a target field the neighbour cell is calculated for that field;
						// otherwise calcField stays null when passed to Calculate.
						if (!Utility.IsNullOrEmpty(targetField)) {
							calcField = Context.Document.getFieldByKeyOrName(targetField);
						}
						DataCellValue value = cell.Calculate(calcField,true,true);
						switch (value.ValueType) {
						case 1:
							// A NaN number is reported as 0. Otherwise an Integer keeps its int
							// type and every other Number is returned as double.
							if (Double.isNaN(value.Number.doubleValue())) {
								return 0;
							}
							if (value.Number instanceof Double) {
								return value.Number.doubleValue();
							} else if (value.Number instanceof Integer) {
								return value.Number.intValue();
							} else {
								return value.Number.doubleValue();
							}
						// Types 2, 9 and 10 return the cell's Text, 6 its date-time and 7 its
						// boolean; any other type returns 0.
						case 2:
							return value.Text;
						case 6:
							return value.getDateTime();
						case 7:
							return value.BoolValue;
						case 9:
							return value.Text;
						case 10:
							String s = value.Text;
							return s;
						default:
							return 0;
						}
					} else {
						return 0;
					}
				}
			} else {
				return 0;
			}

		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.CellValueByOffset()", ex);
			return 0;
		}
	}

	/**
	 * 取指定列字段的成员个数
	 */
	public synchronized double GetMembers(Object dimensionfield, String fineWhat) {
		GetMembersFunction func = new GetMembersFunction(Context);
		return Utility.ToDouble(func.Evalute(new Object[] { dimensionfield, fineWhat }), 0);
	}

	/**
	 * 取指定列字段的成员个数
	 */
	public synchronized double GetMembers(Object dimensionfield, String fineWhat, Object calcField) {
		GetMembersFunction func = new GetMembersFunction(Context);
		return Utility.ToDouble(func.Evalute(new Object[] { dimensionfield, fineWhat, calcField }), 0);
	}

	/**
	 * 取指定列字段的成员个数
	 **/
	public synchronized double GetMembers(Object dimensionfield, String fineWhat, Object calcField, String ignoreFields) {
		GetMembersFunction func = new GetMembersFunction(Context);
		return Utility.ToDouble(func.Evalute(new Object[] {dimensionfield, fineWhat, calcField, ignoreFields }), 0);
	}

	/**
	 * 记录数
	 **/
	public synchronized int getRecordCount() {
		try {
			if (!(Context instanceof DataCellFunctionContext)) {
				return 0;
			}
			DataCellInfo dCell = ((DataCellFunctionContext) Context).DataCellInfo;
			dCell.IntersectRecords(null);
			return dCell.Records.size();
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.getRecordCount()", ex);
		}
		return 0;
	}

	/**
	 * 按序值取记录值
	 **/
	public synchronized Object getRecordValue(String fldName, int idx) {
		try {
			if (!(Context instanceof DataCellFunctionContext)) {
				return null;
			}
			DataCellInfo dCell = ((DataCellFunctionContext) Context).DataCellInfo;
			// This reads Context.Document's table, while getFieldData reads the cell's own
			// Document table.
			DataTable dtList = Context.Document.DataTable;
			// idx is a zero-based position in the cell's record list. fldName is looked up by key
			// or name, as getFieldData does; a name that is no field is passed to the table as
			// given. An index outside the list is logged and returns null.
			OlapField fld = Context.Document.getFieldByKeyOrName(fldName);
			return dtList.getData(dCell.Records.get(idx).intValue(), fld == null ? fldName : fld.Key);
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.getRecordValue()", ex);
		}
		return null;
	}

	/**
	 * 取记录值
	 **/
	public synchronized Object getRecordValue(String fldName) {
		return getFieldData(fldName);
	}

	/**
	 * ForEach函数
	 */
	public synchronized Object ForEach(Object groupFields, Object calcField) {
		ForEachFunction func = new ForEachFunction(this.Context);
		Object ret = func.Evalute(new Object[] { groupFields, calcField });
		func = null;
		return ret;
	}

	/**
	 * Rank排序函数
	 */
	public synchronized Object Rank(Object dimensionfield, Object calcField, Object isTop) {
		RankFunction func = new RankFunction(this.Context);
		Object ret = func.Evalute(new Object[] { dimensionfield, calcField, isTop });
		func = null;
		return ret;
	}

	/**
	 * ForAll函数
	 */
	public synchronized Object ForAll(Object dimensionfield, Object calcField, Object isTop) {
		ForAllFunction func = new ForAllFunction(this.Context);
		Object ret = func.Evalute(new Object[] { dimensionfield, calcField, isTop });
		func = null;
		return ret;
	}

	/**
	 * RankIn函数
	 */
	public synchronized Object RankIn(Object measure, Object area, Object isTop) {
		RankInFunction func = new RankInFunction(this.Context);
		Object ret = func.Evalute(new Object[] { measure, area, isTop });
		func = null;
		return ret;
	}

	/**
	 * 获取行字段
	 */
	public synchronized Object GetRowFields(Object removeFields) {
		OlapDocument doc = null;
		if (Context instanceof HeaderCellFunctionContext) {
			HeaderCellFunctionContext ctx = (HeaderCellFunctionContext) Context;
			doc = ctx.Document;
		} else if (Context instanceof DataCellFunctionContext) {
			DataCellFunctionContext ctx = (DataCellFunctionContext) Context;
			doc = ctx.Document;
		}
		String result = "";
		// A null removeFields becomes the text "null", giving one entry {"null"}.
		String[] removeFlds = (removeFields + "").split(";");
		Boolean b = false;
		String tmp = "";
		if (doc != null) {
			int jLen = doc.Fields.Count();
			for (int j = 0; j < jLen; j++) {
				OlapField fld = (OlapField) doc.Fields.get(j);
				if (fld.Area == 1 && fld.CreateType == 0) {
					b = false;
					int len = removeFlds.length;
					for (int i = 0; i < len; i++) {
						tmp = FormulaParsor.ConvertFieldName(removeFlds[i]);
						if (fld.Key.equals(tmp)) {
							b = true;
							break;
						}
					}
					if (!b) {
						result += "[" + fld.Key + "];";
					}
				}
			}
			return result;
		}

		return result;
	}

	/**
	 * 获取列字段
	 */
	public synchronized Object GetColumnFields(Object removeFields) {
		OlapDocument doc = null;
		if (Context instanceof HeaderCellFunctionContext) {
			HeaderCellFunctionContext ctx = (HeaderCellFunctionContext) Context;
			doc = ctx.Document;
		} else if (Context instanceof DataCellFunctionContext) {
			DataCellFunctionContext ctx = (DataCellFunctionContext) Context;
			doc = ctx.Document;
		}
		String result = "";
		String[] removeFlds = (removeFields + "").split(";");
		Boolean b = false;
		String tmp = "";
		if (doc != null) {
			int jLen = doc.Fields.Count();
			for (int j = 0; j < jLen; j++) {
				OlapField fld = (OlapField) doc.Fields.get(j);
				if (fld.Area == 2 && fld.CreateType == 0) {
					b = false;
					int len = removeFlds.length;
					for (int i = 0; i < len; i++) {
						tmp = FormulaParsor.ConvertFieldName(removeFlds[i]);
						if (fld.Key.equals(tmp)) {
							b = true;
							break;
						}
					}
					if (!b) {
						result += "[" + fld.Key + "];";
					}
				}
			}
			return result;
		}

		return result;
	}

	/**
	 * 生成嵌入图片标记
	 */
	public synchronized String IMG(Object imgName, Object width, Object height) {
		return "<EMBED_IMAGE>{\"Image\":\"" + imgName + "\", \"Width\":" + width + ", \"Height\":" + height + "}</EMBED_IMAGE>";
	}

	/**
	 * 取字段在当前单元的值
	 */
	public synchronized Object GetVariationValue(String fldName) {
		try {
			OlapField fld = this.Context.Document.getFieldByKeyOrName(fldName);
			if (fld == null) {
				return 0d;
			} else if (Context instanceof HeaderCellFunctionContext) {
				HeaderCellFunctionContext hContext = (HeaderCellFunctionContext) Context;
				// This is the same ancestor search as in HeaderText: with CreateType 2, the
				// nearest ancestor header bound to the field supplies the value.
				if (fld.CreateType == 2 && hContext.HeaderCell != null) {
					HeaderCellInfo hCell = hContext.HeaderCell.Parent;
					while (hCell != null) {
						if (hCell.Field != null && hCell.Field.Key.equals(fld.Key)) {
							return hCell.Value;
						}
						hCell = hCell.Parent;
					}
				}
				DataRow drRow = ((HeaderCellFunctionContext) Context).DataRow;
				// The lookup uses fld.Key, as HeaderText does.
				return drRow.getString(fld.Key, "");
			} else if (this.Context instanceof DataCellFunctionContext) {
				DataCellInfo dataCell = ((DataCellFunctionContext) this.Context).DataCellInfo;
				if (dataCell == null) {
					return 0d;
				}
				// The cell is recalculated for the field and its value is returned in its own
				// type: Number for type 1, Text for types 2 and 9, DateValue for 6 and BoolValue
				// for 7.
				DataCellValue cValue = dataCell.Calculate(fld, false,true);
				switch (cValue.ValueType) {
				case 1:
					return cValue.Number;
				case 2:
					return cValue.Text;
				case 9:
					String s = cValue.Text;
					return s;
				case 6:
					return cValue.DateValue;
				case 7:
					return cValue.BoolValue;
				case 0:
				case 3:
				case 4:
				case 5:
				case 10:
				default:
					return 0d;
				}
			}
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.GetVariationValue(" + fldName + ")", ex);
		}
		return 0d;
	}
}
