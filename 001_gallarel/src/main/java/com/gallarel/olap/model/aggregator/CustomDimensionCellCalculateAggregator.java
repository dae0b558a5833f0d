/*
 * Computes a data cell that belongs to a custom dimension. If the dimension has no cell formula,
 * it uses the cell's own calculation. Otherwise it evaluates the dimension's formula through a
 * calculator cached on the dimension.
 */
package com.gallarel.olap.model.aggregator;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapCustomDimension;
import com.gallarel.olap.model.OlapField;
import com.gallarel.olap.model.formula.CustomDimensionFunctionContext;
import com.gallarel.olap.model.formula.OlapCalculator;

public class CustomDimensionCellCalculateAggregator extends Aggregator {
	/**
	 * Calculate dereferences this field, so the one-argument constructor leaves an instance whose
	 * Calculate fails. That failure is logged and returned as an error value.
	 */
	private OlapCustomDimension CustomDimension;
	
	public CustomDimensionCellCalculateAggregator(DataCellInfo cell) {
		super(cell);
	}
	
	public CustomDimensionCellCalculateAggregator(DataCellInfo cell,OlapCustomDimension dim) {
		super(cell);
		this.CustomDimension=dim;
	}

	@Override
	public DataCellValue Calculate() {
		return Calculate(this.DataCell.DataField);
	}

	@Override
	public DataCellValue Calculate(OlapField fld) {
		try{
			if(Utility.IsNullOrEmpty(this.CustomDimension.DataCellFormula))
			{
				// No formula on the dimension means the cell computes itself, with these fixed
				// arguments.
				return this.DataCell.Calculate(null, true);
			}
			else
			{
				if(this.CustomDimension.DataCellCalculator==null)
				{
					// Built once per dimension, using the DataField of the first cell that reaches
					// here. The calculator is shared by later cells of the same dimension,
					// whatever their own field.
					this.CustomDimension.DataCellCalculator=new OlapCalculator(this.DataCell.DataField,this.DataCell.Document,this.CustomDimension.DataCellFormula,false);
				}
				CustomDimensionFunctionContext funcContext=new CustomDimensionFunctionContext(this.DataCell);	
				DataCellValue ret = this.CustomDimension.DataCellCalculator.Evaluate(funcContext);				
				return ret;
			}
		}
		catch(Exception e)
		{
			LogManager.WriteLog("CustomDimensionCellCalculateAggregator.Calculate()", e);
			return new DataCellValue(e);
		}
	}

}
