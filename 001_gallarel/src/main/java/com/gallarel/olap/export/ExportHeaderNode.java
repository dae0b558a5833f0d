/*
 * Wraps one ExportCellInfo as a header node whose spans can be grown one step at a time. The
 * Handled and SpanUpdate flags start false for callers to track. Dispose drops the wrapped cell.
 */
package com.gallarel.olap.export;

import com.gallarel.olap.IDisposable;
import com.gallarel.olap.data.LogManager;

/***
 * 导出的Header所代表的字段
 * 
 *
 */
public class ExportHeaderNode implements IDisposable
{
	 /**
	  * 导出的网格对象
	  * 
	 */
	private ExportCellInfo mExportCell;

	/***
	 * 在更新过行列合并之后，
	 * 是否已经将跨列数属性跟下层节点同步
	 */
	public boolean SpanUpdate;
	
	/**
	 * 是否已经处理过
	 */
	public boolean Handled;

	/**
	 * 节点维度深度
	 */
	public int Depth;

	public ExportHeaderNode(ExportCellInfo exportCell)
	{
		this.mExportCell = exportCell;
		this.Handled = false;
		this.SpanUpdate = false;
	}

	@Override
	public void Dispose()
	{
		try
		{
			this.mExportCell = null;
		}
		catch (Exception ex)
		{
			LogManager.WriteLog("OlapDExportHeaderNodeocument.Dispose()", ex);
		}
	}
	

	public void IncrementRowSpan()
	{
		// The increment goes through getRowSpan, so an unset span (0, read as 1) becomes 2. Both
		// increments need the cell, so call them before Dispose.
		this.mExportCell.setRowSpan(mExportCell.getRowSpan() + 1);
	}

	public void IncrementColumnSpan()
	{
		// Same rule as rows: an unset column span ends up at 2.
		this.mExportCell.setColSpan(mExportCell.getColSpan() + 1);
	}

	public ExportCellInfo getExportCell()
	{
		return mExportCell;
	}
}
