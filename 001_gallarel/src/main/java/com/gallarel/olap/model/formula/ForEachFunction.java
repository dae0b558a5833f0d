/*
 * Evaluates a measure field over the records behind the current data cell and returns one number
 * per record, or one per group of records that share the same values in the listed fields.
 * Params[0] is a semicolon list of grouping fields and params[1] is the field to compute. Each
 * record set is wrapped in a fresh DataCellInfo that copies the cell's row and column headers, and
 * the measure is recalculated on it. In a header-cell context there is one data row instead, so
 * the field's text for that row is returned. Any exception is logged and yields null.
 */
package com.gallarel.olap.model.formula;

import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.RecordIndexCollection;
import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapField;
import com.gallarel.olap.parsor.FormulaParsor;

public class ForEachFunction extends FunctionBase
{

	private OlapFunctionContext Context;
	public ForEachFunction(OlapFunctionContext ctx)
	{
		this.Context = ctx;
	}



	@Override
	public Object Evalute(Object[] params)
	{
		try
		{
			String groupFields = (String) (params[0]);
			String calcField = (String) (params[1]);
			OlapField fld = null;
			OlapField valueField = null;
			DataCellValue calcValue = null;

			// Resolved before the context check, so an unknown value field yields null in every
			// context.
			valueField = this.Context.Document.getFieldByKeyOrName(FormulaParsor.ConvertFieldName(calcField));
			if (valueField == null)
			{
				return null;
			}
			
			// HeaderCellFunctionContext must be tested first because it extends
			// DataCellFunctionContext and would otherwise take the grouping path below.
			if (this.Context instanceof HeaderCellFunctionContext)
			{
				DataRow drRow = ((HeaderCellFunctionContext) Context).DataRow;
				// summary type 9: value is computed by the field's formula
				if (valueField.SummaryType == 9)
				{
					// A new context bound to the same row, marked neither total nor grand total,
					// lets the field's own formula read values from that row.
					HeaderCellFunctionContext context = new HeaderCellFunctionContext(this.Context.Document, drRow, false, false);
					calcValue = valueField.Calculator.Evaluate(context);
					return Utility.ToString(calcValue.getString(this.Context.Document),"");
				}
				else
					return drRow.getString(valueField.Column, "");
			}

			if (!(this.Context instanceof DataCellFunctionContext))
			{
				return null;
			}

			KeyValueCollection groupByFields = new KeyValueCollection();

			// An empty list leaves groupByFields empty, which selects the one-value-per-record
			// branch below; a null list throws on split and is logged, returning null.
			if (!("".equals(groupFields)))
			{
				String[] arrTemps = groupFields.split(";");
				for (int i = 0; i < arrTemps.length; i++)
				{
					String tmp = FormulaParsor.ConvertFieldName(arrTemps[i]).trim();
					if (("*".equals(tmp)))
					{
						// "*" groups by every non-calculated row and column field
						int j = 0;
						int len = this.Context.Document.Fields.Count();
						while (j < len)
						{
							fld = (OlapField)this.Context.Document.Fields.get(j);
							if ((fld.Area == 2 || fld.Area == 1) && fld.CreateType==0)
							{
								groupByFields.Add(fld);
							}
							j++;
						}
					}
					else
					{
						fld = this.Context.Document.getFieldByKeyOrName(tmp);
						// Names that resolve to no field, and calculated fields, are dropped
						// without error, so a list of only such names behaves like an empty one.
						if (fld != null && fld.CreateType==0)
						{
							groupByFields.Add(fld);
						}
					}
				}
			}

			DataCellInfo dataCell = ((DataCellFunctionContext) this.Context).DataCellInfo;

			// Without grouping fields the array length equals the record count, and each slot
			// holds the measure computed on a single record.
			if (groupByFields.Count() == 0)
			{
				Object[] result = new Object[dataCell.Records.size()];
				int idx = 0;

				for (int r : dataCell.Records)
				{
					RecordIndexCollection records = new RecordIndexCollection();
					records.add(r);

					DataCellInfo calcCell = new DataCellInfo(this.Context.Document, dataCell.RowInfo, dataCell.ColumnInfo);
					calcCell.DataField = valueField;
					calcCell.setRecords(records);
					calcValue = calcCell.Calculate(valueField, false, true);
					// Only ValueType 1 results are read as numbers; anything else is stored as
					// integer 0, so slots can mix Double and Integer.
					if (calcValue.ValueType == 1)
					{
						result[idx] = Utility.ToDouble(calcValue.Number,0.0);
					}
					else
					{
						result[idx] = 0;
					}
					idx++;
				}
				return result;
			}

			

			// BUILD GROUPS
			// 1. FIND GROUP HEADERS
			KeyValueCollection rowList = new KeyValueCollection();

			// Records are bucketed by a key built from their values in the grouping fields.
			for (int r : dataCell.Records)
			{
				DataRow drRow = this.Context.Document.DataTable.getRow(r);
				String tmp = "";
				int len = groupByFields.Count();
				for (int i = 0; i < len; i++)
				{
					 fld  =(OlapField) groupByFields.get(i);
					// The "$" after each value keeps keys distinct when values run together, so
					// Region East and Product Bike give the key "East$Bike$".
					tmp = tmp + drRow.getString(fld.Column, "") + "$";
				}
				ChildrensItem child;
				// The first record with a new key creates the group; later records with the same
				// key join it.
				if (!rowList.ContainsKey(tmp))
				{
					child = new ChildrensItem(tmp);
					rowList.Add(child);
				}
				else
				{
					child = (ChildrensItem) rowList.get(tmp);
				}
				
				// Each group's record list becomes the record set of its own calculated cell in
				// the second pass.
				child.Records.add(r);
			}

			// 2. CALCULATE VALUES
			Object[] result = new Object[rowList.Count()];

			  int len = rowList.Count();
			for (int i = 0; i < len; i++)
			{
				ChildrensItem child = (ChildrensItem) rowList.get(i);
				// The new cell reuses the current cell's row and column headers, so only the
				// record set differs from the cell being evaluated.
				DataCellInfo calcCell = new DataCellInfo(this.Context.Document, dataCell.RowInfo,			dataCell.ColumnInfo);
				calcCell.DataField = valueField;
				calcCell.setRecords(child.Records);
				calcValue = calcCell.Calculate(valueField, false, true);
				if (calcValue.ValueType == 1)
				{
					result[i] = Utility.ToDouble(calcValue.Number,0.0);
				}
				else
				{
					result[i] = 0;
				}
			}

			return result;
		}
		catch (Exception ex)
		{
			// Errors from field lookup, row access or calculation all end here and turn the whole
			// result into null.
			LogManager.WriteLog("OLAPFunctions.ForEach()", ex);
			return null;
		}
	}
}
