/*
 * Computes a data cell's rank among groups, where each group is one distinct combination of values
 * of the chosen row and column dimension fields. Evalute first resolves the dimension fields and
 * the data field from its parameters, then builds a key from them and looks for a ranking already
 * cached under that key in the static RANK_ITEMS_LIST. If none is cached, it groups the document's
 * root-row records by their dimension values and calculates the data field for each group. It then
 * sorts the group results and assigns both ascending and descending ranks, with ties sharing a
 * rank. Finally, the current cell's header values form a key that picks that cell's group out of
 * the ranking.
 */
package com.gallarel.olap.model.formula;

import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.collection.NumericSortItem;
import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapField;
import com.gallarel.olap.parsor.FormulaParsor;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

// Ranks a data cell by the value of a data field, grouped by the
// row/column dimension fields given in the first parameter ("*" for all).
public class RankFunction extends FunctionBase {

	/**
	 * Supplies the document and, when it is a DataCellFunctionContext, the cell whose rank is
	 * wanted.
	 */
	private OlapFunctionContext Context = null;

	public RankFunction(OlapFunctionContext ctx) {
		super();
		Context = ctx;
	}

	// collections for rank values
	public static KeyValueCollection RANK_ITEMS_LIST = new KeyValueCollection();

	/**
	 * params[0] is "*" or semicolon-separated dimension field names, params[1] names the ranked
	 * data field, and optional params[2] selects ascending rank (default true); returns an int
	 * rank, 0 when no usable dimension or data field remains, or null when the cell's group is
	 * absent or an exception is logged.
	 */
	@Override
	public Object Evalute(Object[] params) {

		try {

			KeyValueCollection RANK_LIST = null;
			RankItem rnk = null;
			DataCellInfo dataCell = null;
			DataCellValue calcValue = null;
			OlapField field = null;
			Vector<NumericSortItem> numberSortList = null;

			String rankUniqueKey = "";
			String rankTargetKey = "";

			// field collectinos
			KeyValueCollection dimensionFields = new KeyValueCollection();
			OlapField mField = null;

			boolean isTop = true;
			String tmp = (params[0] + "").trim();

			// "*" takes every document field with CreateType 0 placed in area 1 or 2.
			if ("*".equals(tmp)) {

				Iterator<KeyValueItem> dimensionFieldItems = Context.Document.Fields.getIterator();
				while (dimensionFieldItems.hasNext()) {
					field = (OlapField) dimensionFieldItems.next();

					if (field.CreateType != 0)
						continue;

					if (field.Area != 1
							&& field.Area != 2)
						continue;

					dimensionFields.Add(field);
				}

			} else {
				
				String[] arrTemps = tmp.split(";");
				int len = arrTemps.length;
				
				for (int i = 0; i < len; i++) {
					tmp = arrTemps[i].trim();
					// Names pass through FormulaParsor.ConvertFieldName before lookup; names that
					// resolve to no field are skipped.
					field = Context.Document.getFieldByKeyOrName(FormulaParsor.ConvertFieldName(tmp));
					if (field != null)
						dimensionFields.Add(field);
				}

			}

			// remove filter dimension field
			for (int i = (dimensionFields.Count() - 1); i >= 0; i--) {

				// Walking backwards lets RemoveAt drop named fields outside areas 1 and 2, or with
				// non-zero CreateType, without shifting entries not yet visited.
				field = (OlapField) dimensionFields.get(i);

				if (field.Area != 1
						&& field.Area != 2)
					dimensionFields.RemoveAt(i);
				else if (field.CreateType != 0)
					dimensionFields.RemoveAt(i);

			}

			mField = Context.Document
					.getFieldByKeyOrName(FormulaParsor
							.ConvertFieldName((String) params[1]));
			if (params.length > 2)
				isTop = Utility.ToBoolean(params[2], false);

			if (dimensionFields.Count() < 1) {
				return 0;
			}

			if (mField == null) {
				return 0;
			}

			// unique field key
			rankUniqueKey = "";
			// The cache key joins dimension keys in getAscendingIterator order, then the data
			// field key; dimensions Region, Year and field Sales iterated in that order give
			// "[Region][Year][Sales]".
			Iterator<KeyValueItem> dimensionFieldItems = dimensionFields
					.getAscendingIterator();
			while (dimensionFieldItems.hasNext()) {
				field = (OlapField) dimensionFieldItems.next();
				rankUniqueKey += "[" + field.Key + "]";
			}

			rankUniqueKey += "[" + mField.Key + "]";

			// RANK_ITEMS_LIST is static and nothing here removes entries, so a ranking built once
			// is reused by every later call with the same key, whichever cell or document makes
			// it.
			if (RANK_ITEMS_LIST.ContainsKey(rankUniqueKey)) {

				RankListItem rankListItem = (RankListItem) RANK_ITEMS_LIST.get(rankUniqueKey);

				if (rankListItem != null) {
					RANK_LIST = rankListItem.RankList;
				}
			}

			// target dimension key
			rankTargetKey = "";

			if (Context instanceof DataCellFunctionContext) {

				dataCell = ((DataCellFunctionContext) Context).DataCellInfo;

				// Uses the same field order and bracket form as the group keys built from data
				// rows, so a cell finds its group only when each header value's text equals the
				// row's string for that column.
				dimensionFieldItems = dimensionFields.getAscendingIterator();
				while (dimensionFieldItems.hasNext()) {

					field = (OlapField) dimensionFieldItems.next();

					if (field.Area == 1)
						rankTargetKey += "["
								+ dataCell.RowInfo.getHeaderValue(field.Key)
								+ "]";
					else if (field.Area == 2)
						rankTargetKey += "["
								+ dataCell.ColumnInfo.getHeaderValue(field.Key)
								+ "]";
				}
			}

			if (RANK_LIST == null && Context instanceof DataCellFunctionContext) {

				KeyValueCollection items = new KeyValueCollection();

				// Each ChildrensItem collects the record indexes sharing one combined dimension
				// key.
				for (int r : Context.Document.RootRow.Records) {

					DataRow drRow = Context.Document.DataTable
							.getRow(r);
					tmp = "";
					dimensionFieldItems = dimensionFields.getAscendingIterator();

					while (dimensionFieldItems.hasNext()) {
						field = (OlapField) dimensionFieldItems.next();
						tmp += "[" + drRow.getString(field.Column, "") + "]";
					}

					ChildrensItem child = null;

					if (!items.ContainsKey(tmp)) {
						child = new ChildrensItem(tmp);
						items.Add(child);
					} else {
						child = (ChildrensItem) items.get(tmp);
					}

					child.Records.add(r);
				}

				numberSortList = new Vector<NumericSortItem>();

				for (int i = 0, len = items.Count(); i < len; i++) {
					ChildrensItem child = (ChildrensItem) items.get(i);

					// Each group's value is calculated over that group's records, reusing the
					// current cell's row and column info; non-numeric results sort as
					// Double.MIN_VALUE.
					DataCellInfo calcCell = new DataCellInfo(Context.Document,
							dataCell.RowInfo, dataCell.ColumnInfo);
					calcCell.DataField = mField;
					calcCell.setRecords(child.Records);
					calcValue = calcCell.Calculate(null, true, true);
					if (calcValue.ValueType == 1) {
						numberSortList.add(new NumericSortItem(Utility.ToDouble(calcValue.Number, Double.MIN_VALUE), child));
					} else {
						numberSortList.add(new NumericSortItem(Double.MIN_VALUE, child));
					}
				}

				RANK_LIST = new KeyValueCollection();

				// ascending rank
				int i = 1 /* index */;
				// Rank jumps to the current position only when the value rises, so sorted values
				// 5, 5, 8 get ranks 1, 1, 3.
				int rank = 1 /* rank - accending */;
				double value = 0;

				Collections.sort(numberSortList);

				Iterator<NumericSortItem> nsiterator = numberSortList
						.iterator();
				while (nsiterator.hasNext()) {

					NumericSortItem sortItem = nsiterator
							.next();

					ChildrensItem child = (ChildrensItem) sortItem.Item;

					if (i == 1) {
						RANK_LIST.Add(new RankItem(child.Key, sortItem.Number.doubleValue(),
								rank));
					} else {

						if (value < sortItem.Number.doubleValue()) {
							rank = i;
						}

						RANK_LIST.Add(new RankItem(child.Key, sortItem.Number.doubleValue(),
								rank));
					}

					i++;
					value = sortItem.Number.doubleValue();
				}

				// decending rank
				i = 1;
				rank = 1 /* rank - decending */;
				value = 0;

				// Walking the sorted list from its end gives descending ranks with shared ties: 8,
				// 5, 5 get 1, 2, 2.
				for (int idx = RANK_LIST.Count() - 1; idx >= 0; idx--) {
					rnk = (RankItem) RANK_LIST.get(idx);
					if (i == 1) {
						rnk.DecendingRank = rank;
					} else {

						if (value > rnk.Value) {
							rank = i;
						}
						rnk.DecendingRank = rank;
					}
					i++;
					value = rnk.Value;
				}

				RANK_ITEMS_LIST.Add(new RankListItem(rankUniqueKey, RANK_LIST));
			}

			// isTop picks the rank from the ascending walk, otherwise the one from the reverse
			// walk.
			if (RANK_LIST.ContainsKey(rankTargetKey)) {
				if (isTop)
					return ((RankItem) RANK_LIST.get(rankTargetKey)).AscendingRank;
				else
					return ((RankItem) RANK_LIST.get(rankTargetKey)).DecendingRank;
			} else {
				return null;
			}

		} catch (Exception ex) {
			LogManager.WriteLog(OLAPFunctions.class.getSimpleName() + "."
					+ "Rank()", ex);
		}

		return null;
	}

	/**
	 * Cache entry pairing the combined field key with its list of RankItem.
	 */
	private class RankListItem extends KeyValueItem {

		public KeyValueCollection RankList;

		public RankListItem(String key, KeyValueCollection rnkList) {
			super(key);
			RankList = rnkList;
		}
	}

	/**
	 * One group's value and ranks, keyed by the group's combined dimension key; DecendingRank is
	 * set after construction.
	 */
	private class RankItem extends KeyValueItem {

		public int AscendingRank;
		public int DecendingRank;
		public double Value;

		public RankItem(String name, double value, int rank) {
			super(name);

			Value = value;
			AscendingRank = rank;
		}

	}

}
