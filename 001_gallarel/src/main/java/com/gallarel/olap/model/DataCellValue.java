/*
 * Holds one typed cell value for the OLAP model: the ValueType code decides which of Text, Number,
 * DateValue or BoolValue carries the payload. The constructors pick the code from the input's Java
 * type. getString and getBoolean read the value back for display or logic. getExportValue builds a
 * new value for export, scaling numbers by the data field's unit and replacing status codes with
 * the document's texts.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.data.Utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataCellValue 
{
	 /**
	  * The default value is empty (type 0), which getString shows as the document's EmptyCellText.
	  */
	 public DataCellValue()
	{
		this.ValueType = 0;
	}
	 public DataCellValue(double val)
	{
		this.ValueType = 1;
		this.Number = val;

		// Infinite or NaN doubles become not-available (type 3) with a marker text, while Number
		// still keeps the raw value.
		if (Double.isInfinite(val))
		{
			this.ValueType = 3;
			this.Text = "Infinite";
		}
		else if (Double.isNaN(val))
		{
			this.ValueType = 3;
			this.Text = "NaN";
		}
	}
	 public DataCellValue(int val)
	{
		this.ValueType = 1;
		this.Number = val;

		if (Double.isInfinite(val))
		{
			this.ValueType = 3;
			this.Text = "Infinite";
		}
		else if (Double.isNaN(val))
		{
			this.ValueType = 3;
			this.Text = "NaN";
		}
	}
	 public DataCellValue(String val)
	{
		this.ValueType = 2;
		this.Text = val;
	}
	 public DataCellValue(Date val)
	{
		this.ValueType = 6;
		this.DateValue = val;
	}
	 public DataCellValue(Boolean val)
	{
		this.ValueType = 7;
		this.BoolValue = val;
	}
	 /**
	  * Chooses the type from the runtime class: null is empty, and Number, String and Boolean map
	  * to 1, 2 and 7. Any other class, a Date included, becomes not-available.
	  */
	 public DataCellValue(Object val)
	{
		if (val == null)
		{
			this.ValueType = 0;
			return;
		}

		else if (val instanceof Number)
		{
			this.ValueType = 1;
			this.Number = (Number)val;
	
			// An infinite number gets type 4 here, which getString shows as the division-by-zero
			// text, while NaN gets type 3.
			if (Double.isInfinite(this.Number.doubleValue()))
			{
				this.ValueType = 4;
				this.Text = "Infinite";
			}
			else if (Double.isNaN(this.Number.doubleValue()))
			{
				this.ValueType = 3;
				this.Text = "NaN";
			}
		}
		else if (val instanceof String)
		{
			this.Text =Utility.ConvertToString(val, "");
			this.ValueType = 2;
			// Strings wrapped in embed-image tags become image values with the tags stripped
			if(this.Text.startsWith("<EMBED_IMAGE>") && this.Text.endsWith("</EMBED_IMAGE>"))
			{
				this.ValueType = 9;
				// 13 and 14 are the lengths of the opening and closing tags, so
				// "<EMBED_IMAGE>abc</EMBED_IMAGE>" keeps "abc".
				this.Text =this.Text.substring(13, this.Text.length() - 14);
			}
		}
		else if (val instanceof Boolean)
		{
			this.ValueType = 7;
			this.BoolValue = (Boolean)val;
		}		 
		   
		else
			this.ValueType = 3;
	 
		
	}
	 /**
	  * Error values keep the exception message in Text, but getString shows the document's
	  * ErrorCellText instead.
	  */
	 public DataCellValue(Throwable ex)
	{
		this.ValueType = 5;
		this.Text = ex.getMessage();
	}
	 /**
	  * Builds a value of an explicit type code. Codes without a case here, such as 3, 4, 5 and 10,
	  * set only the type and keep the default empty Text and zero Number.
	  */
	 public DataCellValue(int valType, Object value)
	{
		this.ValueType = valType;

		switch (this.ValueType)
		{
			case 0:
				break;
			case 1:
				this.Number = Utility.ToDouble(value, Double.NaN);
				break;
			case 2:
			case 9:
				this.Text = value + "";
				break;
			case 6:
				this.DateValue = (Date)value;
				break;
			case 7:
				// A null value leaves BoolValue false, and any other non-Boolean object counts as
				// true.
				if (value instanceof Boolean)
				{
					this.BoolValue = (Boolean)value;
				}
				else if (value != null)
				{
					this.BoolValue = true;
				}
				break;
		}
	}
	// 0 empty, 1 number, 2 string, 3 not available, 4 division by zero, 5 error,
	// 6 date/time, 7 boolean, 9 embedded image, 10 HTML
	public int ValueType = 0;

	public String Text = "";
	public Number Number = 0;
	public Date DateValue;
	public boolean BoolValue;

	 /**
	  * Status codes are shown as the document's placeholder texts. Image (9), HTML (10) and
	  * unknown codes yield an empty string.
	  */
	 public String getString(OlapDocument doc)
	{
		switch (this.ValueType)
		{
			case 0:
				return doc.EmptyCellText;
			case 1:
				if(this.Number instanceof Integer)
					return Utility.getNumberToString(this.Number.intValue());
				else
					return Utility.getNumberToString(this.Number.doubleValue());
			case 2:
				return this.Text;
			case 3:
				return doc.NotAvaliableCellText;
			case 4:
				return doc.ZeroDivisioinCellText;
			case 5:
				return doc.ErrorCellText;
			case 6:
				return this.getDateTime();
			case 7:
				return this.BoolValue?"true":"false";
		}
		return "";
	}

	 /**
	  * Only a nonzero number, the exact string "true", a non-null date or a true boolean gives
	  * true; every other type is false.
	  */
	 public boolean getBoolean()
	{
		switch (this.ValueType)
		{
			case 0:
				return false;
			case 1:
				if (this.Number.doubleValue() != 0)
				{
					return true;
				}
				return false;
			case 2:
				return "true".equals(this.Text);
			case 9:
				return false;
			case 3:
				return false;
			case 4:
				return false;
			case 5:
				return false;
			case 6:
				return this.DateValue!=null;
			case 7:
				return this.BoolValue;
		}
		return false;
	}
	 public String getDateTime()
	{
		// A new formatter is built on each call, and the pattern uses 24-hour time, so 2:05 pm
		// prints as 14:05:00.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(this.DateValue);

	}
	 /**
	  * Returns a new value in every case except images, where this same instance is returned.
	  * Status codes become their document texts and dates become formatted strings.
	  */
	 public DataCellValue getExportValue(OlapDocument doc, DataCellInfo dataCell)
	{
		switch (this.ValueType)
		{
			case 0:
				return new DataCellValue("");
			case 1:
				// A missing data field or a zero Unit leaves the divisor at 1, so the division
				// below never divides by zero.
				double unit = 1;
				if (dataCell.DataField != null)
				{
					unit = dataCell.DataField.Unit;
					if (unit == 0)
					{
						unit = 1;
					}
				}
				// NaN exports as the integer 0 rather than as not-available.
				if (Double.isNaN(this.Number.doubleValue()))
				{
					return new DataCellValue(0);
				}
				if (this.Number instanceof Double)
				{
					if (unit != 1)
					{
						return new DataCellValue(this.Number.doubleValue() / unit);
					}
					return new DataCellValue(this.Number.doubleValue());
				}
				else if (this.Number instanceof Integer)
				{
					if (unit != 1)
					{
						// An int divided by a double yields a double, so Integer 1500 with Unit
						// 1000 exports as 1.5, not 1.
						return new DataCellValue(this.Number.intValue() / unit);
					}
					return new DataCellValue(this.Number.intValue());
				}
				else
				{
					if (unit != 1)
					{
						return new DataCellValue(this.Number.doubleValue() / unit);
					}
					return new DataCellValue(this.Number.doubleValue());
				}
			case 2:
				return new DataCellValue("" + this.Text);
			case 7:
				return new DataCellValue(this.BoolValue +"");
			case 3:
				return new DataCellValue("" + doc.NotAvaliableCellText);
			case 4:
				return new DataCellValue("" + doc.ZeroDivisioinCellText);
			case 5:
				return new DataCellValue("" + doc.ErrorCellText);
			case 6:
				return new DataCellValue("" + this.getDateTime());
			case 9:
				return this;
			case 10:
				// We don't chnage HTML values
				return new DataCellValue("" + this.Text);
		}
		return new DataCellValue("");
	}

}
