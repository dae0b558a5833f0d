/*
 * Evaluates a calculated field's formula for one cell. It builds an OlapCalculator from the
 * field's Formula on first use and keeps it on the field. Each call then evaluates it against a
 * context wrapping this cell.
 */
package com.gallarel.olap.model.aggregator;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapField;
import com.gallarel.olap.model.formula.DataCellFunctionContext;
import com.gallarel.olap.model.formula.OlapCalculator;

public class CalculateAggregator extends Aggregator {

	public CalculateAggregator(DataCellInfo cell) {
		super(cell);
	}

	@Override
	public DataCellValue Calculate() {
		return this.Calculate(this.DataCell.DataField);	
	}

	@Override
	public DataCellValue Calculate(OlapField fld) {
		try{
			if(fld==null)
			{
				// A missing field yields a value built with code 3 and no payload instead of an
				// exception.
				return new DataCellValue(3,null);
			}
			else if(fld.Calculator==null)
			{
				// Cached on the field, so every later cell for this field reuses the calculator.
				// Changing Formula afterwards has no effect unless Calculator is cleared.
				fld.Calculator=new OlapCalculator(fld,this.DataCell.Document,fld.Formula,true);
			}
			OlapCalculator calc = fld.Calculator;
			DataCellFunctionContext funcContext = new DataCellFunctionContext(this.DataCell);
			DataCellValue value = calc.Evaluate(funcContext);
			return value;	
		}
		catch(Exception ex)
		{
			LogManager.WriteLog("CalculateAggregator.Calculate()", ex);
			return new DataCellValue(ex);
		}
	}

}
