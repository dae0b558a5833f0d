/*
 * Picks the aggregator objects that compute a pivot cell's value. getAggregator chooses the base
 * calculation from numeric summary codes, the hybrid flag and whether the cell is a total.
 * getVariationAggregator separately chooses how that base value is then varied. For variation
 * codes 5 and 6 it also looks at the document's row and column field counts. Neither method keeps
 * state, so each call builds a fresh aggregator bound to the given cell.
 */
package com.gallarel.olap.model.aggregator;

import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.aggregator.total.TotalAverageAggregator;
import com.gallarel.olap.model.aggregator.total.TotalCountAggregator;
import com.gallarel.olap.model.aggregator.total.TotalMaxAggregator;
import com.gallarel.olap.model.aggregator.total.TotalMinAggregator;
import com.gallarel.olap.model.aggregator.total.TotalSumAggregator;
import com.gallarel.olap.model.aggregator.variation.AbsoluteVariation;
import com.gallarel.olap.model.aggregator.variation.NoneVariation;
import com.gallarel.olap.model.aggregator.variation.PercentOfColumnVariation;
import com.gallarel.olap.model.aggregator.variation.PercentOfRowVariation;
import com.gallarel.olap.model.aggregator.variation.PercentOfSubColumnVariation;
import com.gallarel.olap.model.aggregator.variation.PercentOfSubRowVariation;
import com.gallarel.olap.model.aggregator.variation.PercentVariation;
import com.gallarel.olap.model.aggregator.variation.PeriodIncreasePercentVariation;
import com.gallarel.olap.model.aggregator.variation.PeriodIncreaseVariation;
import com.gallarel.olap.model.aggregator.variation.RunningAverageVariation;
import com.gallarel.olap.model.aggregator.variation.RunningCountVariation;
import com.gallarel.olap.model.aggregator.variation.RunningMaxVariation;
import com.gallarel.olap.model.aggregator.variation.RunningMinVariation;
import com.gallarel.olap.model.aggregator.variation.RunningProductVariation;
import com.gallarel.olap.model.aggregator.variation.RunningSumVariation;
import com.gallarel.olap.model.aggregator.variation.VariationAggregator;

public class AggregatorFactory {

	/**
	 * Total and grand-total cells are checked first. Any code not matched here drops to the
	 * summaryType switch and, failing that, to the sum fallback.
	 */
	public static Aggregator getAggregator(DataCellInfo cell,int summaryType,int summaryVariation,boolean useHybrid,int totalSummaryType)
	{
		if(cell.IsTotal()||cell.IsGrandTotal())
		{
			// Codes 1 to 5 map to the Total* aggregators. There is no default, so a total cell
			// with another totalSummaryType is handled like an ordinary cell below.
			switch (totalSummaryType) {
			case 1:
				return new TotalSumAggregator(cell);
			case 2:
				return new TotalMinAggregator(cell);
			case 3:
				return new TotalMaxAggregator(cell);
			case 4:
				return new TotalAverageAggregator(cell);
			case 5:
				return new TotalCountAggregator(cell);				
			}
		}
		
		// The hybrid and non-hybrid tables map the same codes, except for 0 and 5.
		if(useHybrid)
		{
			switch (summaryType) {
			case 0:
			case 1:
				return new SumAggregator(cell);
			case 4:
				return new AverageAggregator(cell);
			case 5:
				// In hybrid mode, code 5 yields a count only when the data field exists and its
				// GroupByType is 7. Otherwise it yields a sum.
				if(cell.DataField!=null&&cell.DataField.GroupByType==7)
				{
					return new CountAggregator(cell);
				}
				return new SumAggregator(cell);
			case 2:
				return new MinAggregator(cell);
			case 3:
				return new MaxAggregator(cell);
			case 14:
				return new TextAggregator(cell);
			case 13:
				return new DistinctCountAggregator(cell);
			case 9:
				return new CalculateAggregator(cell);
			}
		}
		else
		{
			switch (summaryType) {
			case 0:
				// Requires a non-null DataField. Code 0 sums when DataType is 0 and counts for
				// every other DataType.
				if(cell.DataField.DataType==0)
				{
					return new SumAggregator(cell);
				}
				return new CountAggregator(cell);
			case 1:
				return new SumAggregator(cell);
			case 4:
				return new AverageAggregator(cell);
			case 5:
				return new CountAggregator(cell);
			case 2:
				return new MinAggregator(cell);
			case 3:
				return new MaxAggregator(cell);
			case 14:
				return new TextAggregator(cell);
			case 13:
				return new DistinctCountAggregator(cell);
			case 9:
				return new CalculateAggregator(cell);
			}
		}
		// Fallback for any unmatched code. Example: a plain cell with summaryType 6 gets a
		// SumAggregator. So does a total cell with totalSummaryType 0 and summaryType 7.
		return new SumAggregator(cell);
	}
	
	/**
	 * Maps a variation code to a VariationAggregator. Unknown codes, like 0, 15 and 16, give
	 * NoneVariation.
	 */
	public static VariationAggregator getVariationAggregator(DataCellInfo cell,int summaryVariation,boolean useHybrid)
	{
		switch (summaryVariation) {
		case 0:
		case 15:
		case 16:
			return new NoneVariation(cell);
		case 1:
			return new AbsoluteVariation(cell);
		case 2:
			return new PercentVariation(cell);
		case 3:			
			return new PercentOfColumnVariation(cell);
		case 4:
			return new PercentOfRowVariation(cell);
		case 5:
			// With at most one column field there is no sub-column level, so percent of column is
			// used. Two column fields with MeasuresFieldArea 2 are treated the same way. Example:
			// three column fields give PercentOfSubColumnVariation.
			if(cell.Document.ColumnFields.Count()<=1)
			{
				return new PercentOfColumnVariation(cell);
			}
			else if(cell.Document.ColumnFields.Count()==2&&cell.Document.MeasuresFieldArea==2)
			{
				return new PercentOfColumnVariation(cell);
			}
			else
			{
				return new PercentOfSubColumnVariation(cell);
			}
			
		case 6:
			// Mirrors code 5 for rows, using RowFields and MeasuresFieldArea 1. Example: two row
			// fields with MeasuresFieldArea 2 give PercentOfSubRowVariation.
			if(cell.Document.RowFields.Count()<=1)
			{
				return new PercentOfRowVariation(cell);
			}
			else if(cell.Document.RowFields.Count()==2&&cell.Document.MeasuresFieldArea==1)
			{
				return new PercentOfRowVariation(cell);
			}
			else
			{
				return new PercentOfSubRowVariation(cell);
			}
		case 17:
			return new PeriodIncreaseVariation(cell);
		case 18:
			return new PeriodIncreasePercentVariation(cell);
		case 7:
			return new RunningAverageVariation(cell);
		case 8:
			return new RunningCountVariation(cell);
		case 9:
			return new RunningMaxVariation(cell);
		case 10:
			return new RunningMinVariation(cell);
		case 11:
			return new RunningProductVariation(cell);
		case 12:
			return new RunningSumVariation(cell);
		default:
			return new NoneVariation(cell);
		}
				
	}
	
	
}
