/*
 * Calculates one band of an OlapDocument's data-cell rows on its own thread, so the rows can be
 * split among several threads. run visits rows from StartIndex up to, but not including, EndIndex,
 * and calls Calculate on each cell across all ColumnsCount columns. A failing cell gets an error
 * value, and the loop moves on.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.cache.CacheConfigManager;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.exception.warning.ServiceTimeOutException;

public class DataCellsCalculateThread extends Thread{
	
	 public DataCellsCalculateThread(OlapDocument doc,int startIndex, int endIndex)
	{
		this.Document = doc;
		this.StartIndex = startIndex;
		this.EndIndex = endIndex;
		LogManager.WriteLog("DataCellsCalculateThread.Create()",
				"From:" +this.StartIndex + ", To:" + this.EndIndex);
	}
	private OlapDocument Document =null;
	private int StartIndex =0;
	private int EndIndex =0;
	@Override 
	public void run()
	{
		for (int r = this.StartIndex; r < this.EndIndex; r++) 
       	{
    		for (int c = 0; c < this.Document.ColumnsCount; c++)
			{
    			DataCellInfo cell=null;
				try
				{
					
					cell = this.Document.getDataCell(r, c);
					cell.Calculate(null, false);
				}
				catch(Exception ex)
				{
					// getDataCell may throw before cell is assigned, so only a fetched cell gets
					// the error value in both summary fields.
					if(cell!=null)
						cell.SummaryVariationValue = cell.SummaryValue = new DataCellValue(ex); 
					LogManager.WriteLog("CalculatorThread", "CalcError R=" + r +"C=" + c + ", error:" + ex.getMessage());
				}
				
			}
    		// The check uses the absolute row index, so with StartIndex 0 it runs at rows 0, 10000
    		// and 20000. On cancel or time-out the thread returns, and later rows stay
    		// uncalculated.
    		if (r % 10000 == 0)
    		{
    			if (CacheConfigManager.IsCanceled(this.Document.COMMAND_UNIQUE_KEY))
    			{
    				this.Document.setErrorMessage("Canceled..");
    				return;
    			}
    			try {
					
    				this.Document.IsExpiredServiceTime();
				} catch (ServiceTimeOutException e) {
					this.Document.setErrorMessage("Service time out.");
    				return; 
				}
    			LogManager.Debug("DataCellsCalculateThread.Calculate()", "ROWS=" + r);
    		}
       	}
    	LogManager.WriteLog("DataCellsCalculateThread.run()", "Completed");
	}

}
