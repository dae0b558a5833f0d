/*
 * Turns a '|'-separated spec of up to three sections (positive, negative, zero) into Excel
 * number-format text and colors. Each section is "format;color". The format part goes through
 * convertXlsFmt, the color part through getColor, and getFormat2 derives a second format per
 * section. The constructor does all parsing once. getDoubleFormat and getIntegerFormat then join
 * the stored sections with ';'. The index fields are plain storage that callers set after
 * construction.
 */
package com.gallarel.olap.export;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;

public class ExcelFormat
{
	/**
	 * Converted format for each section, or null when that section is missing or converts to
	 * nothing.
	 */
	private String mPlusFormat = null;
	private String mMinusFormat = null;
	private String mZeroFormat = null;

	/**
	 * Same three formats after getFormat2 drops a decimal part made only of '#' placeholders;
	 * these are read by getIntegerFormat.
	 */
	private String mPlusFormat2 = null;
	private String mMinusFormat2 = null;
	private String mZeroFormat2 = null;

	public ExcelFormat(final String fmt)
	{
		// Empty input leaves every format and color null, so both format getters return null.
		if (Utility.IsNullOrEmpty(fmt))
		{
			return;
		}

		// String.split drops trailing empty strings, so "N2||" gives one section; an empty middle
		// section as in "N2||N0" yields "" and a null format.
		String[] formats = fmt.split("\\|");
		if (formats.length >= 1)// + 的时候
		{

			// Only the first two ';' parts are used; an empty section splits to [""], and
			// convertXlsFmt("") returns the null default.
			String[] fmts = formats[0].split(";");
			this.mPlusFormat = convertXlsFmt(fmts[0], null);
			if (fmts.length > 1)
			{
				// The color is optional; a missing or unrecognised color leaves PlusColor null.
				this.PlusColor = getColor(fmts[1]);
			}

			this.mPlusFormat2 = getFormat2(this.mPlusFormat);
		}

		// Without a second section mMinusFormat stays null, and getDoubleFormat then emits the
		// positive section alone.
		if (formats.length >= 2)// - 的时候
		{
			String[] fmts = formats[1].split(";");
			this.mMinusFormat = convertXlsFmt(fmts[0], null);

			if (fmts.length > 1)
			{
				this.MinusColor = getColor(fmts[1]);
			}
			this.mMinusFormat2 = getFormat2(this.mMinusFormat);
		}

		if (formats.length >= 3)// 0的时候
		{
			String[] fmts = formats[2].split(";");
			this.mZeroFormat = convertXlsFmt(fmts[0], null);
			if (fmts.length > 1)
			{
				this.ZeroColor = getColor(fmts[1]);
			}

			this.mZeroFormat2 = getFormat2(this.mZeroFormat);
		}
	}
	
	/** 
	 将Olap的数字格式转化为Excel的格式
	*/
	private String convertXlsFmt(String fmt, final String defaultFmt)
	{
		try
		{
			// Every failure path returns defaultFmt (null from the constructor): null input, an
			// unparsable digit count, an empty result, or any exception, which is also logged.
			if (fmt == null)
			{
				return defaultFmt;
			}
			StringBuffer buffer = new StringBuffer();
			String head = "";
			String tail = "";
			// Text before "{0:" becomes head and text after the next '}' becomes tail. For
			// example, "Total {0:N1} pcs" gives head "Total ", spec "N1" and tail " pcs"; with no
			// '}' the whole remainder is the spec.
			if (fmt.indexOf("{0:") >= 0)
			{
				head = fmt.substring(0, fmt.indexOf("{0:"));
				fmt = fmt.substring(fmt.indexOf("{0:") + 3);
				if (fmt.indexOf("}") > 0)
				{
					tail = fmt.substring(fmt.indexOf("}") + 1);
					fmt = fmt.substring(0, fmt.indexOf("}"));
				}
			}
			// N with a digit count: "N2" gives "#,##0.00" and "N0" gives "#,##0"; a negative count
			// also gives "#,##0" because neither the '.' nor the loop runs.
			if (fmt.startsWith("N"))
			{
				final String tmp = fmt.substring(1);
				int len;
				try
				{
					// "N" alone or "Nx" makes parseInt throw, so the whole spec falls back to
					// defaultFmt rather than being passed through.
					len = Integer.parseInt(tmp.trim());
					buffer.append("#,##0");
					if (len > 0)
					{
						buffer.append(".");
					}
					for (int i = 0; i < len; i++)
					{
						buffer.append("0");
					}
				}
				catch (Exception ex)
				{
					return defaultFmt;
				}
			}
			else if (fmt.startsWith("C"))
			{
				final String tmp = fmt.substring(1);
				int len;
				try
				{
					len = Integer.parseInt(tmp.trim());
					// Same digit rule as N, but a quoted literal prefix and a space come before
					// the grouped number.
					buffer.append("\"\\\" #,##0");
					if (len > 0)
					{
						buffer.append(".");
					}
					for (int i = 0; i < len; i++)
					{
						buffer.append("0");
					}
				}
				catch (Exception ex)
				{
					return defaultFmt;
				}
			}
			else if (fmt.startsWith("P"))
			{
				final String tmp = fmt.substring(1);
				int len;
				try
				{
					len = Integer.parseInt(tmp.trim());
					buffer.append("#,##0");

					if (len > 0)
					{
						buffer.append(".");
					}
					for (int i = 0; i < len; i++)
					{
						buffer.append("0");
					}

					// The percent sign follows the decimals, so "P1" gives "#,##0.0%".
					buffer.append("%");
				}
				catch (Exception ex)
				{
					return defaultFmt;
				}
			}
			else if (fmt.startsWith("E"))
			{
				final String tmp = fmt.substring(1);
				int len;
				try
				{
					len = Integer.parseInt(tmp.trim());
					// There is no thousands grouping here and an exponent suffix is appended: "E2"
					// gives "##0.00E+0".
					buffer.append("##0");
					if (len > 0)
					{
						buffer.append(".");
					}
					for (int i = 0; i < len; i++)
					{
						buffer.append("0");
					}

					buffer.append("E+0");
				}
				catch (Exception ex)
				{
					return defaultFmt;
				}
			}
			else
			{
				// Any other spec, such as "0.00", is copied unchanged as Excel format text.
				buffer.append(fmt);
			}

			// Head and tail are wrapped in double quotes so Excel prints them literally, e.g.
			// "\"Total \"#,##0.0\" pcs\"". An empty spec returns the default even when head or
			// tail has text.
			if (buffer.length() > 0)
			{
				if (head.length() > 0)
				{
					head = "\"" + head + "\"";
				}
				if (tail.length() > 0)
				{
					tail = "\"" + tail + "\"";
				}
				return head + buffer.toString() + tail;
			}
			else
			{
				return defaultFmt;
			}
		}
		catch (Exception ex)
		{
			LogManager.WriteLog("ExcelExporter.convertXlsFmt(" + fmt + ")",
					ex);
			return defaultFmt;
		}
	}

	/**
	 * Returns eight upper-case hex digits or null. Input is upper-cased first, so matching ignores
	 * case. Six-digit hex gets "FF" prepended, eight-digit hex is kept, and known names are looked
	 * up.
	 */
	private String getColor(String color)
	{
		if (Utility.IsNullOrEmpty(color, true))
		{
			return null;
		}
		color = color.toUpperCase();

		// After '#', only exactly 6 or 8 valid characters succeed; "#f00" becomes "F00" of length
		// 3 and returns null.
		if (color.startsWith("#"))
		{
			color = color.substring(1);
			if (color.length() == 8)
			{
				if (IsValidateColorText(color))
				{
					return color;
				}
			}
			else if (color.length() == 6)
			{
				if (IsValidateColorText(color))
				{
					return "FF" + color;
				}
			}
		}
		else
		{

			//颜色名称
			if ("ALICEBLUE".equals(color))
			{
				return "FFF0F8FF";
			}
			if ("ANTIQUEWHITE".equals(color))
			{
				return "FFFAEBD7";
			}

			if ("AQUA".equals(color))
			{
				return "FF00FFFF";
			}

			if ("AQUAMARINE".equals(color))
			{
				return "FF7FFFD4";
			}

			if ("AZURE".equals(color))
			{
				return "FFF0FFFF";
			}

			if ("BEIGE".equals(color))
			{
				return "FFF5F5DC";
			}

			if ("BISQUE".equals(color))
			{
				return "FFFFE4C4";
			}

			if ("BLACK".equals(color))
			{
				return "FF000000";
			}

			if ("BLANCHEDALMOND".equals(color))
			{
				return "FFFFEBCD";
			}

			if ("BLUE".equals(color))
			{
				return "FF0000FF";
			}

			if ("BLUEVIOLET".equals(color))
			{
				return "FF8A2BE2";
			}

			if ("BROWN".equals(color))
			{
				return "FFA52A2A";
			}

			if ("BURLYWOOD".equals(color))
			{
				return "FFDEB887";
			}

			if ("CADETBLUE".equals(color))
			{
				return "FF5F9EA0";
			}

			if ("CHARTREUSE".equals(color))
			{
				return "FF7FFF00";
			}

			if ("CHOCOLATE".equals(color))
			{
				return "FFD2691E";
			}

			if ("CORAL".equals(color))
			{
				return "FFFF7F50";
			}

			if ("CORNFLOWERBLUE".equals(color))
			{
				return "FF6495ED";
			}

			if ("CORNSILK".equals(color))
			{
				return "FFFFF8DC";
			}

			if ("CRIMSON".equals(color))
			{
				return "FFDC143C";
			}

			if ("CYAN".equals(color))
			{
				return "FF00FFFF";
			}

			if ("DARKBLUE".equals(color))
			{
				return "FF00008B";
			}

			if ("DARKCYAN".equals(color))
			{
				return "FF008B8B";
			}

			if ("DARKGOLDENROD".equals(color))
			{
				return "FFB8860B";
			}

			if ("DARKGRAY".equals(color))
			{
				return "FFA9A9A9";
			}

			if ("DARKGREEN".equals(color))
			{
				return "FF006400";
			}

			if ("DARKKHAKI".equals(color))
			{
				return "FFBDB76B";
			}

			if ("DARKMAGENTA".equals(color))
			{
				return "FF8B008B";
			}

			if ("DARKOLIVEGREEN".equals(color))
			{
				return "FF556B2F";
			}

			if ("DARKORANGE".equals(color))
			{
				return "FFFF8C00";
			}

			if ("DARKORCHID".equals(color))
			{
				return "FF9932CC";
			}

			if ("DARKRED".equals(color))
			{
				return "FF8B0000";
			}

			if ("DARKSALMON".equals(color))
			{
				return "FFE9967A";
			}

			if ("DARKSEAGREEN".equals(color))
			{
				return "FF8FBC8F";
			}

			if ("DARKSLATEBLUE".equals(color))
			{
				return "FF483D8B";
			}

			if ("DARKSLATEGRAY".equals(color))
			{
				return "FF2F4F4F";
			}

			if ("DARKTURQUOISE".equals(color))
			{
				return "FF00CED1";
			}

			if ("DARKVIOLET".equals(color))
			{
				return "FF9400D3";
			}

			if ("DEEPPINK".equals(color))
			{
				return "FFFF1493";
			}

			if ("DEEPSKYBLUE".equals(color))
			{
				return "FF00BFFF";
			}

			if ("DIMGRAY".equals(color))
			{
				return "FF696969";
			}

			if ("DODGERBLUE".equals(color))
			{
				return "FF1E90FF";
			}

			if ("FIREBRICK".equals(color))
			{
				return "FFB22222";
			}

			if ("FLORALWHITE".equals(color))
			{
				return "FFFFFAF0";
			}

			if ("FORESTGREEN".equals(color))
			{
				return "FF228B22";
			}

			if ("FUCHSIA".equals(color))
			{
				return "FFFF00FF";
			}

			if ("GAINSBORO".equals(color))
			{
				return "FFDCDCDC";
			}

			if ("GHOSTWHITE".equals(color))
			{
				return "FFF8F8FF";
			}

			if ("GOLD".equals(color))
			{
				return "FFFFD700";
			}

			if ("GOLDENROD".equals(color))
			{
				return "FFDAA520";
			}

			if ("GRAY".equals(color))
			{
				return "FF808080";
			}

			if ("GREEN".equals(color))
			{
				return "FF008000";
			}

			if ("GREENYELLOW".equals(color))
			{
				return "FFADFF2F";
			}

			if ("HONEYDEW".equals(color))
			{
				return "FFF0FFF0";
			}

			if ("HOTPINK".equals(color))
			{
				return "FFFF69B4";
			}

			if ("INDIANRED".equals(color))
			{
				return "FFCD5C5C";
			}

			if ("INDIGO".equals(color))
			{
				return "FF4B0082";
			}

			if ("IVORY".equals(color))
			{
				return "FFFFFFF0";
			}

			if ("KHAKI".equals(color))
			{
				return "FFF0E68C";
			}

			if ("LAVENDER".equals(color))
			{
				return "FFE6E6FA";
			}

			if ("LAVENDERBLUSH".equals(color))
			{
				return "FFFFF0F5";
			}

			if ("LAWNGREEN".equals(color))
			{
				return "FF7CFC00";
			}

			if ("LEMONCHIFFON".equals(color))
			{
				return "FFFFFACD";
			}

			if ("LIGHTBLUE".equals(color))
			{
				return "FFADD8E6";
			}

			if ("LIGHTCORAL".equals(color))
			{
				return "FFF08080";
			}

			if ("LIGHTCYAN".equals(color))
			{
				return "FFE0FFFF";
			}

			if ("LIGHTGOLDENRODYELLOW".equals(color))
			{
				return "FFFAFAD2";
			}

			if ("LIGHTGRAY".equals(color))
			{
				return "FFD3D3D3";
			}

			if ("LIGHTGREEN".equals(color))
			{
				return "FF90EE90";
			}

			if ("LIGHTPINK".equals(color))
			{
				return "FFFFB6C1";
			}

			if ("LIGHTSALMON".equals(color))
			{
				return "FFFFA07A";
			}

			if ("LIGHTSEAGREEN".equals(color))
			{
				return "FF20B2AA";
			}

			if ("LIGHTSKYBLUE".equals(color))
			{
				return "FF87CEFA";
			}

			if ("LIGHTSLATEGRAY".equals(color))
			{
				return "FF778899";
			}

			if ("LIGHTSTEELBLUE".equals(color))
			{
				return "FFB0C4DE";
			}

			if ("LIGHTYELLOW".equals(color))
			{
				return "FFFFFFE0";
			}

			if ("LIME".equals(color))
			{
				return "FF00FF00";
			}

			if ("LIMEGREEN".equals(color))
			{
				return "FF32CD32";
			}

			if ("LINEN".equals(color))
			{
				return "FFFAF0E6";
			}

			if ("MAGENTA".equals(color))
			{
				return "FFFF00FF";
			}

			if ("MAROON".equals(color))
			{
				return "FF800000";
			}

			if ("MEDIUMAQUAMARINE".equals(color))
			{
				return "FF66CDAA";
			}

			if ("MEDIUMBLUE".equals(color))
			{
				return "FF0000CD";
			}

			if ("MEDIUMORCHID".equals(color))
			{
				return "FFBA55D3";
			}

			if ("MEDIUMPURPLE".equals(color))
			{
				return "FF9370DB";
			}

			if ("MEDIUMSEAGREEN".equals(color))
			{
				return "FF3CB371";
			}

			if ("MEDIUMSLATEBLUE".equals(color))
			{
				return "FF7B68EE";
			}

			if ("MEDIUMSPRINGGREEN".equals(color))
			{
				return "FF00FA9A";
			}

			if ("MEDIUMTURQUOISE".equals(color))
			{
				return "FF48D1CC";
			}

			if ("MEDIUMVIOLETRED".equals(color))
			{
				return "FFC71585";
			}

			if ("MIDNIGHTBLUE".equals(color))
			{
				return "FF191970";
			}

			if ("MINTCREAM".equals(color))
			{
				return "FFF5FFFA";
			}

			if ("MISTYROSE".equals(color))
			{
				return "FFFFE4E1";
			}

			if ("MOCCASIN".equals(color))
			{
				return "FFFFE4B5";
			}

			if ("NAVAJOWHITE".equals(color))
			{
				return "FFFFDEAD";
			}

			if ("NAVY".equals(color))
			{
				return "FF000080";
			}

			if ("OLDLACE".equals(color))
			{
				return "FFFDF5E6";
			}

			if ("OLIVE".equals(color))
			{
				return "FF808000";
			}

			if ("OLIVEDRAB".equals(color))
			{
				return "FF6B8E23";
			}

			if ("ORANGE".equals(color))
			{
				return "FFFFA500";
			}

			if ("ORANGERED".equals(color))
			{
				return "FFFF4500";
			}

			if ("ORCHID".equals(color))
			{
				return "FFDA70D6";
			}

			if ("PALEGOLDENROD".equals(color))
			{
				return "FFEEE8AA";
			}

			if ("PALEGREEN".equals(color))
			{
				return "FF98FB98";
			}

			if ("PALETURQUOISE".equals(color))
			{
				return "FFAFEEEE";
			}

			if ("PALEVIOLETRED".equals(color))
			{
				return "FFDB7093";
			}

			if ("PAPAYAWHIP".equals(color))
			{
				return "FFFFEFD5";
			}

			if ("PEACHPUFF".equals(color))
			{
				return "FFFFDAB9";
			}

			if ("PERU".equals(color))
			{
				return "FFCD853F";
			}

			if ("PINK".equals(color))
			{
				return "FFFFC0CB";
			}

			if ("PLUM".equals(color))
			{
				return "FFDDA0DD";
			}

			if ("POWDERBLUE".equals(color))
			{
				return "FFB0E0E6";
			}

			if ("PURPLE".equals(color))
			{
				return "FF800080";
			}

			if ("RED".equals(color))
			{
				return "FFFF0000";
			}

			if ("ROSYBROWN".equals(color))
			{
				return "FFBC8F8F";
			}

			if ("ROYALBLUE".equals(color))
			{
				return "FF4169E1";
			}

			if ("SADDLEBROWN".equals(color))
			{
				return "FF8B4513";
			}

			if ("SALMON".equals(color))
			{
				return "FFFA8072";
			}

			if ("SANDYBROWN".equals(color))
			{
				return "FFF4A460";
			}

			if ("SEAGREEN".equals(color))
			{
				return "FF2E8B57";
			}

			if ("SEASHELL".equals(color))
			{
				return "FFFFF5EE";
			}

			if ("SIENNA".equals(color))
			{
				return "FFA0522D";
			}

			if ("SILVER".equals(color))
			{
				return "FFC0C0C0";
			}

			if ("SKYBLUE".equals(color))
			{
				return "FF87CEEB";
			}

			if ("SLATEBLUE".equals(color))
			{
				return "FF6A5ACD";
			}

			if ("SLATEGRAY".equals(color))
			{
				return "FF708090";
			}

			if ("SNOW".equals(color))
			{
				return "FFFFFAFA";
			}

			if ("SPRINGGREEN".equals(color))
			{
				return "FF00FF7F";
			}

			if ("STEELBLUE".equals(color))
			{
				return "FF4682B4";
			}

			if ("TAN".equals(color))
			{
				return "FFD2B48C";
			}

			if ("TEAL".equals(color))
			{
				return "FF008080";
			}

			if ("THISTLE".equals(color))
			{
				return "FFD8BFD8";
			}

			if ("TOMATO".equals(color))
			{
				return "FFFF6347";
			}

			if ("TRANSPARENT".equals(color))
			{
				return "00FFFFFF";
			}

			if ("TURQUOISE".equals(color))
			{
				return "FF40E0D0";
			}

			if ("VIOLET".equals(color))
			{
				return "FFEE82EE";
			}

			if ("WHEAT".equals(color))
			{
				return "FFF5DEB3";
			}

			if ("WHITE".equals(color))
			{
				return "FFFFFFFF";
			}

			if ("WHITESMOKE".equals(color))
			{
				return "FFF5F5F5";
			}

			if ("YELLOW".equals(color))
			{
				return "FFFFFF00";
			}

			if ("YELLOWGREEN".equals(color))
			{
				return "FF9ACD32";
			}

			// Text that matches no name is still accepted as bare hex without '#', e.g. "00ff00"
			// gives "FF00FF00".
			if (color.length() == 8)
			{
				if (IsValidateColorText(color))
				{
					return color;
				}
			}
			else if (color.length() == 6)
			{
				if (IsValidateColorText(color))
				{
					return "FF" + color;
				}
			}
		}
		// Unknown names fall through to null, so the matching color field silently stays unset.
		return null;
	}

	private String getFormat2(String format)
	{
		if (Utility.IsNullOrEmpty(format))
		{
			return format;
		}
		// Only the first '.' counts. If the text after it starts with '#', the dot and every '#'
		// after it are removed. "#,##0.##" gives "#,##0" and "0.#%" gives "0%", but "#,##0.00" is
		// returned as is. The N, C, P and E conversions never put '#' after the dot, so they come
		// back unchanged.
		int idxOfComma = format.indexOf('.');
		if (idxOfComma >= 0)
		{
			String before = format.substring(0, idxOfComma);
			String after = format.substring(idxOfComma + 1);
			if (after.startsWith("#"))
			{
				after = after.replaceAll("#", "");
				return before + after;
			}
			else
			{
				return format;
			}
		}
		else
		{
			return format;
		}
	}

	/**
	 * Accepts only '0'-'9', 'A'-'F' and '#'. Lower-case letters pass only because getColor
	 * upper-cases first. An empty string returns true, but callers check the length beforehand.
	 */
	private boolean IsValidateColorText(String text)
	{
		for (char ch : text.toCharArray())
		{
			switch (ch)
			{
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
				case 'A':
				case 'B':
				case 'C':
				case 'D':
				case 'E':
				case 'F':
				case '#':
					break;
				default:
					return false;
			}
		}
		return true;
	}

	
	/**
	 * Joins sections in order with ';'. A later section is added only when every earlier one is
	 * non-empty. For example, plus "#,##0", minus null and zero "0" give just "#,##0". The result
	 * is null when the positive format is empty.
	 */
	public String getDoubleFormat()
	{
		String result = null;
		if (!Utility.IsNullOrEmpty(this.mPlusFormat))
		{
			result = this.mPlusFormat;
			if (!Utility.IsNullOrEmpty(this.mMinusFormat))
			{
				result = result + ";" + this.mMinusFormat;

				if (!Utility.IsNullOrEmpty(this.mZeroFormat))
				{
					result = result + ";" + this.mZeroFormat;
				}
			}
		}
		else
		{
			result = null;
		}
		return result;
	}

	
	/**
	 * Same chaining as getDoubleFormat, but over the getFormat2 results.
	 */
	public String getIntegerFormat()
	{
		String result = null;
		if (!Utility.IsNullOrEmpty(this.mPlusFormat2))
		{
			result = this.mPlusFormat2;
			if (!Utility.IsNullOrEmpty(this.mMinusFormat2))
			{
				result = result + ";" + this.mMinusFormat2;

				if (!Utility.IsNullOrEmpty(this.mZeroFormat2))
				{
					result = result + ";" + this.mZeroFormat2;
				}
			}
		}
		else
		{
			result = null;
		}
		return result;
	}

	/**
	 * Starts at -1 and changes only through setFormatIndex; nothing else in this class reads it.
	 */
	private int mFormatIndex = -1;

	public int getFormatIndex()
	{
		return mFormatIndex;
	}

	public void setFormatIndex(int value)
	{
		mFormatIndex = value;
	}

	/**
	 * Kept separately from mFormatIndex, also -1 until set.
	 */
	private int mFormatIndex2 = -1;

	public int getFormatIndex2()
	{
		return mFormatIndex2;
	}

	public void setFormatIndex2(int value)
	{
		mFormatIndex2 = value;
	}

	/**
	 * Filled by the constructor from getColor and null when the section has no color or an
	 * unrecognised one.
	 */
	public String PlusColor = null;

	public String MinusColor = null;

	public String ZeroColor = null;

	/**
	 * These start at -1 and are never assigned in this class.
	 */
	public int MinusColorIndex = -1;

	public int PlusColorIndex = -1;

	public int ZeroColorIndex = -1;

}
