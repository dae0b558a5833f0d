/*
 * Keyed style entry holding background and font colours plus font flags, size, family and
 * alignment, and rendering its font settings as a spreadsheet <font> XML fragment.
 */
package com.gallarel.olap.export;

import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.Utility;

public class BoxStyleItem extends KeyValueItem
{
	private Color mBackgroundColor;
	private Color mFontColor;
	public int FontSize;
	public boolean Bold;
	public boolean UnderLine;
	public boolean Italic;
	public String FontFamily;
	public String HorizontalAlignment;
	public String VerticalAlignment;

	public BoxStyleItem()
	{
		super();
	}

	public BoxStyleItem(String id)
	{
		super(id);
	}

	public BoxStyleItem(String id, String name)
	{
		super(id, name);
	}

	/**
	 * Alpha is kept, so (0,0,0,0) becomes (255,255,255,0); any other input is stored unchanged.
	 */
	public void setBackgroundColor(int r, int g, int b, double a)
	{
		// fully transparent black is treated as white
		if (a == 0 && r == 0 && g == 0 && b == 0)
		{
			b = 255;
			g = 255;
			r = 255;
		}
		mBackgroundColor = new Color(r, g, b, a);
	}

	public Color getBackgroundColor()
	{
		return this.mBackgroundColor;
	}

	public void setFontColor(int r, int g, int b, double a)
	{
		mFontColor = new Color(r, g, b, a);
	}

	public void setFontColor(String color)
	{
		mFontColor = new Color(color);
	}

	public Color getFontColor()
	{
		return this.mFontColor;
	}

	/**
	 * Appends the elements in a fixed order: bold, italic, underline, name, size, colour. A size
	 * of 0 or less is omitted. A non-empty fmtColor overrides mFontColor; with neither set, no
	 * colour element is written. The font name and colour are XML-escaped.
	 */
	public String getFontExcelStyle(String fmtColor)
	{
		StringBuffer sbText;
		sbText = new StringBuffer();
		sbText.append("<font>");
		if (Bold)
		{
			sbText.append("<b/>");
		}
		if (Italic)
		{
			sbText.append("<i/>");
		}
		if (UnderLine)
		{
			sbText.append("<u/>");
		}
		if (!Utility.IsNullOrEmpty(FontFamily))
		{
			sbText.append("<name val=\""
					+ Utility.getXmlEscape(FontFamily) + "\"/>");
		}
		if (FontSize > 0)
		{
			sbText.append("<sz val=\"" + this.FontSize + "\"/>");
		}
		if (!Utility.IsNullOrEmpty(fmtColor))
		{
			sbText.append("<color rgb=\"" + Utility.getXmlEscape(fmtColor)
					+ "\"/>");
		}
		else if (mFontColor != null)
		{
			sbText.append("<color rgb=\""
					+ Utility.getXmlEscape(mFontColor.toString()) + "\"/>");
		}
		sbText.append("</font>");
		return sbText.toString();
	}
}
