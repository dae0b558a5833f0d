/*
 * Evaluates the FOR_ALL formula function, which takes a semicolon list of dimensions to drop, a
 * measure name and a filter flag. In a header-cell context it returns the measure's text for that
 * cell's data row. In a data-cell context it first groups data rows into a tree of HeaderCellInfo
 * nodes by the row and column fields that remain. It flattens the tree into leaf and total nodes
 * and keys each by its field-value path. The result is cached in the static FOR_ALL_ITEM_LIST,
 * once per parameter combination. Each data cell then builds the same kind of path key from its
 * own headers and reads the matching node's measure value, which is computed on first request and
 * kept.
 */
package com.gallarel.olap.model.formula;

import com.gallarel.olap.collection.IntValueCollection;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.HeaderCellInfo;
import com.gallarel.olap.model.OlapField;
import com.gallarel.olap.parsor.FormulaParsor;

import java.util.Iterator;
import java.util.Vector;

/// <summary>
/// Calculate all rows for each row
/// </summary>
public class ForAllFunction extends FunctionBase {

	/**
	 * Supplies the document, and its runtime type chooses between the header and data-cell
	 * branches of Evalute.
	 */
	private OlapFunctionContext Context;

	public ForAllFunction(OlapFunctionContext ctx) {
		this.Context = ctx;
	}

	/**
	 * Static, so it is shared by every instance and every document; this code only adds entries
	 * and reads them, and an entry for a key is never rebuilt here.
	 */
	public static KeyValueCollection FOR_ALL_ITEM_LIST = new KeyValueCollection();

	@Override
	public Object Evalute(Object[] params) {
		try {
			// params must hold at least three entries; a shorter array throws inside the try, is
			// logged, and null is returned.
			String dimensions = (String) params[0];
			OlapField measure = Context.Document
					.getFieldByKeyOrName(FormulaParsor
							.ConvertFieldName((String) params[1]));
			if (measure == null)
				return null;
			// A true flag scans every DataTable row; false scans only RootRow.Records.
			boolean isFilter = Utility.ToBoolean(params[2], false);

			// The cache key is built from the raw parameters, e.g. "Region;Year", "Sales", "true"
			// gives "[Region;Year][Sales][true]". Different spellings of the same field therefore
			// get separate entries.
			String forAllKey = "[" + params[0] + "][" + params[1] + "]["
					+ params[2] + "]";
			OlapField fld = null;
			DataCellValue calcValue = null;

			if (Context instanceof HeaderCellFunctionContext) {
				final DataRow drRow = ((HeaderCellFunctionContext) Context).DataRow;
				// 9 = custom dimension summary
				if (measure.SummaryType == 9) {
					// A summary-type-9 measure is evaluated through its own Calculator on a fresh
					// header context for the same row.
					HeaderCellFunctionContext context = new HeaderCellFunctionContext(
							Context.Document, drRow, false, false);
					calcValue = measure.Calculator.Evaluate(context);
					return Utility.ToString(calcValue.getString(Context.Document),
							"");
				} else {
					return drRow.getString(measure.Column, "");
				}
			} else if (Context instanceof DataCellFunctionContext) {
				KeyValueCollection remainFields = new KeyValueCollection();
				// only plain (CreateType 0) fields take part in the grouping
				for (int i = 0, len = Context.Document.RowFields.Count(); i < len; i++) {
					fld = (OlapField) Context.Document.RowFields.get(i);
					if (fld.CreateType == 0)
						remainFields.Add(fld);
				}
				for (int i = 0, len = Context.Document.ColumnFields.Count(); i < len; i++) {
					fld = (OlapField) Context.Document.ColumnFields.get(i);
					if (fld.CreateType == 0)
						remainFields.Add(fld);
				}

				// Each listed dimension is removed from the grouping. A "*" clears all of them, so
				// every row falls into the root group and every cell gets the empty path key.
				String[] arrTemps = dimensions.split(";");
				for (int i = 0, len = arrTemps.length; i < len; i++) {
					{
						String tmp = arrTemps[i].trim();
						if ("*".equals(tmp)) {
							remainFields.Clear();
							break;
						}
						tmp = FormulaParsor.ConvertFieldName(tmp);
						remainFields.RemoveKey(tmp);
					}
				}

				// The returned collection is remainFields itself. getHeaderPathKey uses the Value
				// slots of its items as scratch space, in ascending key order.
				KeyValueCollection pathInfos = getPathInfos(remainFields);
				// The key is computed before any tree is built, since Calculate rewrites the same
				// Value slots for each node it keys.
				String thisPathKey = getHeaderPathKey(pathInfos,
						((DataCellFunctionContext) Context).DataCellInfo);

				ChildrensItem forAllLeafItem = null;
				if (FOR_ALL_ITEM_LIST.ContainsKey(forAllKey)) {
					forAllLeafItem = (ChildrensItem) FOR_ALL_ITEM_LIST
							.get(forAllKey);
					if (forAllLeafItem.Childrens.ContainsKey(thisPathKey)) {
						return ((ForAllLeafItem) forAllLeafItem.Childrens
								.get(thisPathKey)).Calculate(measure);
					} else {
						// No node matches when the cell's combination of remaining values never
						// occurred among the scanned rows.
						return null;
					}
				} else {
					// On the first call for this key, the whole tree is built and cached before
					// the lookup.
					forAllLeafItem = Calculate(
							(DataCellFunctionContext) this.Context, forAllKey,
							remainFields, measure, isFilter, pathInfos);
					FOR_ALL_ITEM_LIST.Add(forAllLeafItem);
					if (forAllLeafItem.Childrens.ContainsKey(thisPathKey)) {
						return ((ForAllLeafItem) forAllLeafItem.Childrens
								.get(thisPathKey)).Calculate(measure);
					} else {
						return null;
					}
				}
			}
			return null;
		} catch (Exception ex) {
			LogManager.WriteLog("OLAPFunctions.ForAll()", ex);
			return null;
		}

	}

	/**
	 * Builds a synthetic root (intKey -1000, Depth -1, Area 1), files each scanned row under it,
	 * then collects the keyed nodes into a new ChildrensItem.
	 */
	private ChildrensItem Calculate(DataCellFunctionContext context,
			String key, KeyValueCollection remainFields, OlapField measure,
			boolean isFilter, KeyValueCollection pathInfos) {

		HeaderCellInfo root = new HeaderCellInfo(Integer.valueOf(-1000), "",
				context.Document);
		root.Parent = null;
		root.IsRoot = true;
		root.IsTotal = false;
		root.IsGrandTotal = false;
		root.Depth = -1;
		root.Area = 1;

		if (isFilter) {
			// Here the row ID is the position in getRows iteration order; the other branch uses
			// the record numbers stored in RootRow.Records.
			Iterator<DataRow> iterator = context.Document.DataTable.getRows()
					.iterator();
			int r = 0;
			while (iterator.hasNext()) {
				DataRow drRow = iterator.next();
				doCalculate(context, remainFields, drRow, root, r++);
			}
		} else {

			Iterator<Integer> iterator = context.Document.RootRow.Records
					.iterator();
			while (iterator.hasNext()) {
				int r = iterator.next();
				DataRow drRow = context.Document.DataTable.getRow(r);
				doCalculate(context, remainFields, drRow, root, r);
			}
		}

		// Collects the nodes whose paths become cache keys.
		Vector<HeaderCellInfo> leafNodes = new Vector<HeaderCellInfo>();
		fnMakeTotalHeaders(leafNodes, root);

		ChildrensItem forAllLeafItem = new ChildrensItem(key);
		String forallItemKey = "";
		KeyValueCollection forAllItems = new KeyValueCollection();
		for (HeaderCellInfo h : leafNodes) {
			forallItemKey = getHeaderPathKey(pathInfos, h);
			forAllItems.Add(new ForAllLeafItem(forallItemKey, h));
		}
		forAllLeafItem.Childrens = forAllItems;
		return forAllLeafItem;
	}

	/**
	 * Descends one tree level per remaining field, in collection order, adding the row ID to every
	 * node on the way. With fields Region and Quarter, a row East, Q1 lands in root→East→Q1.
	 */
	private void doCalculate(DataCellFunctionContext context,
			KeyValueCollection remainFields, final DataRow drRow,
			HeaderCellInfo root, int RowID) {
		int indent = 0;
		String strKey = "";

		HeaderCellInfo parent = null;

		Iterator<KeyValueItem> fields = remainFields.getIterator();
		while (fields.hasNext()) {
			OlapField field = (OlapField) fields.next();
			// The first field starts from root. With no remaining fields the loop does nothing and
			// only root records the row.
			if (indent == 0)
				parent = root;
			indent++;
			strKey = drRow.getString(field.Column, "");
			parent = fnMakeHeader(strKey, RowID, drRow, field, parent);
		}
		root.Records.add(Integer.valueOf(RowID));
	}

	/**
	 * Creates or reuses the child of parent for this field value, keyed by the integer
	 * field.AddStrings returns for the text.
	 */
	private HeaderCellInfo fnMakeHeader(String strKey, int RowID,
			final DataRow drRow, OlapField field, HeaderCellInfo parent) {

		HeaderCellInfo nd;
		HeaderCellInfo addedNode;
		nd = new HeaderCellInfo(Integer.valueOf(field.AddStrings(strKey)),
				strKey, Context.Document);
		nd.Field = field;
		nd.Parent = parent;
		nd.IsTotal = false;
		nd.IsGrandTotal = false;
		nd.IsRoot = false;

		addedNode = null;
		// Add returning false means a child with that key already exists. The existing node is
		// reused, so all rows with the same value share one node.
		if (parent.Childrens.Add(nd) == false)
			addedNode = (HeaderCellInfo) parent.Childrens
					.getItem(nd.intKey);
		else
			addedNode = nd;
		addedNode.Records.add(Integer.valueOf(RowID));

		// Area is copied down, so every node carries the root's Area of 1.
		if (parent != null)
			addedNode.Area = parent.Area;

		return addedNode;
	}

	/**
	 * Depth-first over the tree. A node without children is collected as is. A node with children
	 * contributes a total node sharing its Records, then its children are visited from last index
	 * to first.
	 */
	private void fnMakeTotalHeaders(Vector<HeaderCellInfo> leafNodes,
			HeaderCellInfo parent) {
		HeaderCellInfo hCell;
		HeaderCellInfo tCell;
		int idx = 0;

		if (parent == null) return;

		if (parent.HasChildren() == false) {
			leafNodes.addElement(parent);
			return;
		}
		tCell = fnMakeTotalHeader(parent);
		leafNodes.addElement(tCell);

		for (idx = parent.Childrens.Count() - 1; idx >= 0; idx--) {
			hCell = (HeaderCellInfo) parent.Childrens
					.Index(idx);
			fnMakeTotalHeaders(leafNodes, hCell);
		}
	}

	/**
	 * Negating intKey separates a total from its detail node, e.g. 5 becomes -5. The root's total
	 * (key 1000) becomes the grand total, parented to the root itself; other totals are added as
	 * siblings under the node's parent.
	 */
	private HeaderCellInfo fnMakeTotalHeader(HeaderCellInfo current) {
		HeaderCellInfo nd = new HeaderCellInfo(Integer.valueOf(current.intKey
				.intValue() * -1), current.Value, Context.Document);

		nd.Field = current.Field;
		if (current.IsRoot)
			nd.Parent = current;
		else
			nd.Parent = current.Parent;
		nd.IsGrandTotal = current.IsRoot;
		nd.IsTotal = nd.IsGrandTotal == false;
		nd.IsRoot = false;
		nd.setCurrentHeaderCellInfo(current);
		current.TotalHeaderCellInfo = nd;
		// Assigns the same Records object, so the total aggregates every row under the node it
		// stands for.
		nd.Records = current.Records;

		if (nd.Parent.Childrens == null)
			nd.Parent.Childrens = new IntValueCollection();
		nd.Parent.Childrens.Add(nd);
		return nd;
	}

	/**
	 * Returns remainFields itself, so path keys follow its fields in ascending key order.
	 */
	private KeyValueCollection getPathInfos(KeyValueCollection remainFields) {
		KeyValueCollection newKeyValues = new KeyValueCollection();
		Iterator<KeyValueItem> keyValueItems = remainFields.getAscendingIterator();
		while (keyValueItems.hasNext()) {
			KeyValueItem item = keyValueItems.next();
			newKeyValues.Add(item.Key);
		}
		return remainFields;
	}

	/**
	 * Blanks each slot, then walks up from the node, stopping at the root or a grand total, and
	 * writes each level's value into its field's slot. Totals write the value of the node they
	 * stand for. With Region before Quarter, a detail node gives "East&Q1&", East's total gives
	 * "East&&", and the grand total gives "&&".
	 */
	private String getHeaderPathKey(KeyValueCollection pathInfo,
			HeaderCellInfo hCell) {
		String key = "";
		HeaderCellInfo child = hCell;
		Iterator<KeyValueItem> keyValueItems = pathInfo.getAscendingIterator();
		while (keyValueItems.hasNext()) {
			KeyValueItem item = keyValueItems.next();
			item.Value = "";
		}

		while (child != null && child.IsRoot == false
				&& child.IsGrandTotal == false) {
			if (child.IsTotal) {
				if (pathInfo.ContainsKey(child.Field.Key)) {
					pathInfo
							.get(child.Field.Key).Value = child
							.getCurrentHeaderCellInfo().Value;
				}
			} else {
				if (pathInfo.ContainsKey(child.Field.Key)) {
					pathInfo
							.get(child.Field.Key).Value = child.Value;
				}
			}
			child = child.Parent;
		}
		keyValueItems = pathInfo.getAscendingIterator();
		while (keyValueItems.hasNext()) {
			KeyValueItem item = keyValueItems.next();
			key += item.Value + "&";
		}
		return key;

	}

	/**
	 * Same scheme for a data cell, walking its row header chain and then its column chain. Levels
	 * for dropped dimensions are absent from pathInfo and are skipped, so the cell maps to its
	 * coarser group.
	 */
	private String getHeaderPathKey(KeyValueCollection pathInfo,
			DataCellInfo dCell) {
		String key = "";
		Iterator<KeyValueItem> keyValueItems = pathInfo.getAscendingIterator();
		while (keyValueItems.hasNext()) {
			KeyValueItem item = keyValueItems.next();
			item.Value = "";
		}
		HeaderCellInfo child = dCell.RowInfo;

		while (child != null && child.IsRoot == false
				&& child.IsGrandTotal == false) {
			if (child.IsTotal) {
				if (pathInfo.ContainsKey(child.Field.Key)) {
					pathInfo
							.get(child.Field.Key).Value = child
							.getCurrentHeaderCellInfo().Value;
				}
			} else {
				if (pathInfo.ContainsKey(child.Field.Key)) {
					pathInfo
							.get(child.Field.Key).Value = child.Value;
				}
			}
			child = child.Parent;
		}
		child = dCell.ColumnInfo;
		while (child != null && child.IsRoot == false
				&& child.IsGrandTotal == false) {
			if (child.IsTotal) {
				if (pathInfo.ContainsKey(child.Field.Key)) {
					pathInfo
							.get(child.Field.Key).Value = child
							.getCurrentHeaderCellInfo().Value;
				}
			} else {
				if (pathInfo.ContainsKey(child.Field.Key)) {
					pathInfo
							.get(child.Field.Key).Value = child.Value;
				}
			}
			child = child.Parent;
		}

		keyValueItems = pathInfo.getAscendingIterator();
		while (keyValueItems.hasNext()) {
			KeyValueItem item = keyValueItems.next();
			key += item.Value + "&";
		}
		return key;

	}

	/**
	 * Lazily computed, memoized measure value for one node. The measure argument only matters on
	 * the first call, which is consistent because the measure name is part of the cache key.
	 */
	private class ForAllLeafItem extends KeyValueItem {
		public HeaderCellInfo HeaderCell;
		private boolean isCalculated;

		private double value;

		public ForAllLeafItem(String key, HeaderCellInfo hCell) {
			super(key);
			this.HeaderCell = hCell;
			isCalculated = false;
		}

		public double Calculate(OlapField measure) {
			if (isCalculated) {
				return value;
			} else {
				try {
					// Pairs the node with the document's RootColumn and limits the cell to the
					// node's own records, so the measure aggregates exactly that group's rows.
					DataCellInfo calcCell = new DataCellInfo(
							HeaderCell.Document, HeaderCell,
							HeaderCell.Document.RootColumn);
					calcCell.DataField = measure;
					calcCell.setRecords(HeaderCell.Records);
					DataCellValue calcValue = calcCell.Calculate(
							null, true, true);
					// 1 = numeric value
					if (calcValue.ValueType == 1) {
						value = Utility.ToDouble(
								calcValue.Number, 0.0);
					} else {
						value = 0;
					}
					isCalculated = true;
					return value;
				} catch (Exception ex) {
					// A failure is memoized as 0 as well, so it is not retried.
					isCalculated = true;
					value = 0;
					return value;
				}
			}
		}

	}

}
