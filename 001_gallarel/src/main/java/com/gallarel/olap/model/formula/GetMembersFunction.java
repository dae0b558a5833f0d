/*
 * Returns a measure's value at another member of a row or column dimension, keeping the rest of
 * the current cell's header path fixed. Params are the dimension, the member caption, an optional
 * measure and an optional list of fields to leave out of the match. getCurrentPathInfo collects
 * the current header path as field-to-caption pairs. The member replaces the dimension's own entry
 * and checkPath tests header chains against that path. The first leaf header that matches names
 * the data cell to calculate. Every failure, including exceptions, returns 0d, and outside a
 * data-cell context the result is also 0d.
 */
package com.gallarel.olap.model.formula;

import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.HeaderCellInfo;
import com.gallarel.olap.model.OlapField;

import java.util.Iterator;
import java.util.Vector;

public class GetMembersFunction extends FunctionBase
{
	private OlapFunctionContext Context;
	public GetMembersFunction(OlapFunctionContext ctx)
	{
		this.Context = ctx;
	}



	@Override
	public Object Evalute(Object[] params)
	{
		try
		{
			// Fewer than two params throws here and is caught below, so the caller still gets 0d.
			if (params == null || params.length < 2)
			{
				throw (new Exception("Parameters is not valid"));
			}
			if (this.Context instanceof DataCellFunctionContext)
			{
				OlapField findDimension = this.Context.Document.getFieldByKeyOrName(params[0] + "");
				if (findDimension == null)
				{
					return 0d;
				}

				String findWhat = params[1] + "";
				DataCellInfo thisCell = ((DataCellFunctionContext) Context).DataCellInfo;
				OlapField thisField = thisCell.DataField;
				OlapField measure = null;
				// An explicit measure wins; otherwise the measure comes from the nearest measure
				// header above the current cell on the side that MeasuresFieldArea selects.
				if (params.length > 2)
				{
					measure = this.Context.Document.getFieldByKeyOrName(params[2] + "");
				}
				else
				{
					// With no data fields in the document there is no measure to find, so 0d is
					// returned before any header is walked.
					if (this.Context.Document.DataFields.Count() == 0)
					{
						return 0d;
					}
					if (this.Context.Document.MeasuresFieldArea == 1)
					{
						HeaderCellInfo hCell = thisCell.RowInfo;
						while (hCell != null)
						{
							if (hCell.IsMeasureHeader())
							{
								measure = hCell.Field;
								break;
							}
							hCell = hCell.Parent;
						}
					}
					else if (this.Context.Document.MeasuresFieldArea == 2)
					{
						HeaderCellInfo hCell = thisCell.ColumnInfo;
						while (hCell != null) {
							
							if (hCell.IsMeasureHeader()) {
								measure = hCell.Field;
								break;
							}
							hCell = hCell.Parent;
						}
					}
				}

				KeyValueCollection ignoreFields = new KeyValueCollection();
				// Commas take priority as separators: "A,B;C" splits into "A" and "B;C", and only
				// a list without any comma is split on semicolons.
				if (params.length > 3 && params[3] != null) {
					String tmp = params[3].toString();
					String[] arrtext;
					if (tmp.indexOf(",")>=0) {
						arrtext = params[3].toString().split(",");
					} else {
						arrtext = params[3].toString().split(";");
					}
					
					for (int i = 0; i < arrtext.length; i++) {
						if (!(Utility.IsNullOrEmpty(arrtext[i])))
							ignoreFields.Add(arrtext[i]);
					}
				}

				// A measure equal to the cell's own data field gives 0d outside a custom-dimension
				// context.
				if (measure == null) {
					return 0d;
				}
				else if (Utility.StringEquals(measure.Key, thisField.Key)
						&& !(this.Context instanceof CustomDimensionFunctionContext)) {
					return 0d;
				}
				
				KeyValueCollection findPath = null;
				Vector<DataCellInfo> dataCells = new Vector<DataCellInfo>();

				// Area 1 walks the row headers and scans RootRow leaves; area 2 mirrors this with
				// columns; any other area returns 0d.
				if (findDimension.Area == 1) {
					findPath = getCurrentPathInfo(thisCell.RowInfo,
							findDimension);

					// The dimension's own entry was skipped while the path was collected, so this
					// adds the sought member in its place: row path Region=East > Product=Bike
					// with dimension Region and member West gives {Product=Bike, Region=West}.
					findPath.Add(findDimension.Key, findWhat);

					// remove ignore fields
					int i = 0;
					int len = ignoreFields.Count();

					// Ignored fields are removed after the member is added, so naming the searched
					// dimension itself there drops its condition too.
					for ( i= 0; i < len; i++) {
						findPath.Remove(ignoreFields.get(i));
					}

					
					// If the current row already matches, the current cell is calculated directly
					// and no leaves are scanned.
					if (checkPath(thisCell.RowInfo, findPath)) {
						DataCellValue dCellValue = ((DataCellFunctionContext) this.Context).DataCellInfo.Calculate(measure, false,true);
						if (dCellValue.ValueType == 1) {
							return dCellValue.Number.doubleValue();
						} else {
							return 0d;
						}
					}
					
					// The column index stays fixed while row leaves are scanned; the leaf index i
					// becomes the row coordinate of getDataCell.
					int x = thisCell.ColumnInfo.AreaIndex;
					i = 0;
					len = this.Context.Document.RootRow.LeafNodes.size();
					for (;i<len;i++) {
						if (checkPath(
								this.Context.Document.RootRow.LeafNodes.get(i),
								findPath)) {
							DataCellInfo dCell = this.Context.Document
									.getDataCell(i, x);
							dataCells.add(dCell);
							// Only the first matching leaf is used, even if later leaves also
							// match.
							break;
						}
					}

				} else if (findDimension.Area == 2) {
					
					findPath = getCurrentPathInfo(thisCell.ColumnInfo,
							findDimension);
					findPath.Add(findDimension.Key, findWhat);
					// remove ignore fields
					int i = 0;
					int len = ignoreFields.Count();

					for (i = 0; i < len; i++) {
						findPath.Remove(ignoreFields.get(i));
					}

					// calculate the current column
					
					if (checkPath(thisCell.ColumnInfo, findPath)) {
						DataCellValue dCellValue = ((DataCellFunctionContext) this.Context).DataCellInfo.Calculate(measure, false,true);
						if (dCellValue.ValueType == 1) {
							return dCellValue.Number.doubleValue();
						} else {
							return 0d;
						}
						
					}
					
					// The row index stays fixed here, and the matching column leaf index becomes
					// the second coordinate.
					int x = thisCell.RowInfo.AreaIndex;
					i = 0;
					len = this.Context.Document.RootColumn.LeafNodes.size();
					for (;i<len;i++) {
						if (checkPath(
								this.Context.Document.RootColumn.LeafNodes.get(i),
								findPath)) {
							DataCellInfo dCell = this.Context.Document
									.getDataCell(x,i);
							dataCells.add(dCell);
							break;
						}
					}
				} else {
					return 0d;
				}

				// No matching leaf gives 0d rather than an error.
				if (dataCells.size() == 0) {
					return 0d;
				}
				DataCellValue dCellValue= dataCells.get(0).Calculate(measure,false,true);
				
				if (dCellValue.ValueType == 1) {
					return dCellValue.Number.doubleValue();
				} else {
					return 0d;
				}
			}

			return 0d;
		}
		catch (Exception ex)
		{
			LogManager.WriteLog("GetMembersFunction.Evalute(#2)", ex);
			return 0d;
		}

	}

	/**
	 * Builds field key to caption pairs from the header up to its root, leaving out the given
	 * dimension.
	 */
	private KeyValueCollection getCurrentPathInfo(HeaderCellInfo header,
			OlapField dimension) {
		KeyValueCollection paths = new KeyValueCollection();
		// The walk stops at the root and at grand-total headers, though a grand total that is also
		// a measure header is passed through.
		while (header != null && !header.IsRoot && (!header.IsGrandTotal || header.IsMeasureHeader())) {
			if (header.IsTotal) {
				// A total header is replaced by the header that getCurrentHeaderCellInfo returns,
				// and that header's caption is recorded; if it returns null the walk ends.
				header = header.getCurrentHeaderCellInfo();
				if (header != null) {
					if (!dimension.Key.equals(header.Field.Key)) {
						paths.Add(header.Field.Key, header.Caption);
					}
					header = header.Parent;
				}
			} else {
				// Measure headers add nothing to the path, so a match does not depend on which
				// measure a leaf shows.
				if (header.IsMeasureHeader()) {
					header = header.Parent;
					continue;
				}
				
				if (!dimension.Key.equals(header.Field.Key)) {
					paths.Add(header.Field.Key, header.Caption);
				}
				header = header.Parent;
			}
		}

		return paths;
	}

	/**
	 * True when every pair in findPaths appears with an equal caption in the header's chain; extra
	 * fields in the chain are ignored, and an empty findPaths always matches.
	 */
	private boolean checkPath(HeaderCellInfo header,
			KeyValueCollection findPaths) {
		KeyValueCollection paths = new KeyValueCollection();

		// Uses the same walk as getCurrentPathInfo but keeps every field, so the searched
		// dimension can be compared too.
		while (header != null && !header.IsRoot && (!header.IsGrandTotal || header.IsMeasureHeader())) {
			if (header.IsTotal) {
				header = header.getCurrentHeaderCellInfo();
				if (header != null) {
					paths.Add(header.Field.Key, header.Caption);
					header = header.Parent;
				}
			} else {
				if (header.IsMeasureHeader()) {
					header = header.Parent;
					continue;
				}
				paths.Add(header.Field.Key, header.Caption);
				header = header.Parent;
			}
		}

		Iterator<KeyValueItem> items = findPaths.getIterator();
		while (items.hasNext()) {
			KeyValueItem item = items.next();

			// A field missing from the chain fails the match at once.
			KeyValueItem item2 = paths.get(item.Key);
			if (item2 == null)
				return false;
			if (!Utility.StringEquals(item.Value, item2.Value)) {
				return false;
			}
		}

		return true;
	}
}
