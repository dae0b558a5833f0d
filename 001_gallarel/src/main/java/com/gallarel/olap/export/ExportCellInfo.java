/*
 * Holds one exported cell's field name, value, width, type, alignment, total flags, spans, style
 * names and colors. Getters supply defaults: spans below 1 read as 1, and unset colors read as
 * black text on white. Dispose drops the held references.
 */
package com.gallarel.olap.export;

import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellValue;

/***
 * 导出的单元格对象
 * 
 *
 */
public class ExportCellInfo
{
	//单元格指向的字段名称
	public String FieldName;
	
	//单元格数据
	public DataCellValue CellValue;
	
	//单元格宽度
	public double Width = -1;
	
	//单元格的类型
	public enExportCellType CellType;
	
	//单元格内容对齐方式
	public enHorizonAlignment HorizonAlignment;

	//是否是汇总值
	public boolean IsTotal;
	
	//是否是总计值
	public boolean IsGrandTotal;

	//行合并数
	private int rowSpan;

	//列合并数
	private int colSpan;

	//导出时应用的条件样式编号
	public String ConditionStyle;

	//样式编号
	public String Style;

	//字体颜色
	private String mFontColor;

	//背景颜色
	private String mBackColor;
	
	public ExportCellInfo()
	{
		 
	}

 
	public int getRowSpan()
	{
		// A new cell has rowSpan 0, and zero or negative values are reported as 1.
		return Math.max(rowSpan, 1);
	}

	public void setRowSpan(int span)
	{
		this.rowSpan = span;
	}

	public int getColSpan()
	{
		return Math.max(colSpan, 1);
	}

	public void setColSpan(int span)
	{
		this.colSpan = span;
	}

	public String getFontColor()
	{
		if (Utility.IsNullOrEmpty(mFontColor))
		{
			// An unset or empty color reads as black; the stored value is whatever Color.ToString
			// produced in the setter.
			return "#000000";
		}
		else
		{
			return mFontColor;
		}
	}

	public void setFontColor(String value)
	{
		// The raw text is normalised through Color, so getFontColor returns that converted form,
		// not the argument.
		mFontColor = (new Color(value).ToString());
	}

	public String getBackColor()
	{
		if (Utility.IsNullOrEmpty(mBackColor))
		{
			return "#FFFFFF";
		}
		else
		{
			return mBackColor;
		}
	}

	public void setBackColor(String value)
	{
		mBackColor = (new Color(value).ToString());
	}

	public void Dispose()
	{
		// Only references are cleared; numeric fields, flags and spans keep their values.
		FieldName = null;
		ConditionStyle = null;
		Style = null;
		mFontColor = null;
		mBackColor = null;
		CellValue = null;
	}
}
