/*
 * Holds one cell value as either a Number or a String, with flags for null, numeric and integer.
 * The static factories and setValue(Object) sort incoming objects into these forms, and turn a
 * BigDecimal that survives a round trip through int into an int. A text cell may instead keep a
 * string index in the number slot, set through setStringIndex. getString and getValue resolve that
 * index through the column's IndexList when the column is not numeric. Ordering and equality
 * compare only mName and never the stored value.
 */
package com.gallarel.olap.data;

import java.util.Comparator;

public class DataRowValue implements Comparable<DataRowValue> ,Comparator<DataRowValue>{
	private String mName;
	private boolean mIsNumeric;
	private boolean mIsInteger;
	private String mStringValue;
	private Number mNumberValue;
	private boolean mIsNull;

	public String getName() {
		return mName;
	}

	public DataRowValue() {
		mIsNull = true;
		mStringValue = null;
		mNumberValue = Double.NaN;
	}

	/**
	 * Always produces a numeric or null cell. Input that is not a Number is parsed from its string
	 * form: "3.0" becomes int 3 and "2.5" stays double 2.5. Unparseable text, and null (which
	 * parses as "null"), give a null cell.
	 */
	public static DataRowValue getNumberDataRowValue(Object columnValue) {
		if (columnValue instanceof java.math.BigDecimal) {
			java.math.BigDecimal decimal = (java.math.BigDecimal) columnValue;
			// 7.00 passes because intValue 7 equals doubleValue 7.0, while 7.5 fails and stays a
			// double; a value outside int range also fails, since intValue truncates it.
			if (decimal.intValue() == decimal.doubleValue()) {
				return new DataRowValue(decimal.intValue());
			} else {
				return new DataRowValue(decimal.doubleValue());
			}
		} else if (columnValue instanceof Double) {
			return new DataRowValue(columnValue);
		} else if (columnValue instanceof Integer) {
			return new DataRowValue(columnValue);
		} else if (columnValue instanceof Number) {
			return new DataRowValue(columnValue);
		} else {
			try {
				Number dbl = Double.parseDouble("" + columnValue);
				if (dbl.intValue() == dbl.doubleValue()) {
					return new DataRowValue(dbl.intValue());
				}
				return new DataRowValue(dbl.doubleValue());
			} catch (Exception ex) {
				return new DataRowValue();
			}
		}
	}
	
	/**
	 * Unlike getNumberDataRowValue, this keeps strings and other non-number objects as text
	 * instead of parsing them.
	 */
	public static DataRowValue getDataRowValue(Object columnValue) {
		if (columnValue == null) {
			return new DataRowValue();
		}
		if (columnValue instanceof java.math.BigDecimal) {
			java.math.BigDecimal decimal = (java.math.BigDecimal) columnValue;
			if (decimal.intValue() == decimal.doubleValue()) {
				return new DataRowValue(decimal.intValue());
			} else {
				return new DataRowValue(decimal.doubleValue());
			}
		} else if (columnValue instanceof Double) {
			return new DataRowValue((Double) columnValue);
		} else if (columnValue instanceof Integer) {
			return new DataRowValue((Integer) columnValue);
		} else if (columnValue instanceof Number) {
			return new DataRowValue(columnValue);
		} else if (columnValue instanceof String) {
			return new DataRowValue("" + columnValue);
		} else {
			return new DataRowValue(columnValue);
		}
	}

	public DataRowValue(Object val) {
		setValue(val);
	}

	/**
	 * A null argument is stored as the text "null", not as a null cell, because mIsNull keeps its
	 * default of false.
	 */
	public DataRowValue(String val) {
		mIsNumeric = false;
		mIsInteger = false;
		mStringValue = "" + val;
	}

	public DataRowValue(double val) {
		mIsInteger = false;
		mNumberValue = val;
		mIsNumeric = true;
	}

	public DataRowValue(int val) {
		mIsInteger = true;
		mNumberValue = val;
		mIsNumeric = true;
	}

	public DataRowValue(float val) {
		mIsInteger = false;
		mNumberValue = val;
		mIsNumeric = true;
	}

	public DataRowValue(Double val) {
		mIsInteger = false;
		mNumberValue = val;
		mIsNumeric = true;
	}

	public DataRowValue(Integer val) {
		mIsInteger = true;
		mNumberValue = val;
		mIsNumeric = true;
	}

	public Boolean IsNull() {
		return mIsNull;
	}

	public Boolean IsNumeric() {
		return mIsNumeric;
	}

	public Boolean IsInteger() {
		return mIsInteger;
	}

	/**
	 * In a non-numeric column with an IndexList, the number slot holds a string index, which is
	 * looked up once and cached in mStringValue. Numeric values are formatted through Utility, and
	 * NaN shows as an empty string.
	 */
	public String getString(DataColumn col) {
		if (mIsNull) {
			return null;
		}
		if (!col.IsNumericType() && col.IndexList != null) {
			if (mStringValue == null) {
				mStringValue = col.IndexList.getString(mNumberValue.intValue());
			}
			return mStringValue;
		}
		if (mIsNumeric) {
			if (Double.isNaN(mNumberValue.doubleValue())) {
				return "";
			} else if (mNumberValue instanceof Integer) {
				return Utility.getNumberToString(mNumberValue.intValue());
			} else {
				return Utility.getNumberToString(mNumberValue.doubleValue());
			}
		}
		return null;
	}

	/**
	 * Null and text cells both return NaN, so this result alone cannot tell them apart.
	 */
	public Double getDouble() {
		if (mIsNull) {
			return Double.NaN;
		}
		if (!mIsNumeric) {
			return Double.NaN;
		}
		return mNumberValue.doubleValue();
	}

	/**
	 * Returns 0 for null and text cells; a double such as 2.9 truncates to 2.
	 */
	public int getInteger() {
		if (mIsNull) {
			return 0;
		}
		if (!mIsNumeric) {
			return 0;
		}
		return mNumberValue.intValue();
	}

	/**
	 * Unlike getString, this checks the numeric flag before the index lookup and does not cache
	 * the looked-up text.
	 */
	public Object getValue(DataColumn col) {
		if (mIsNull) {
			return null;
		}
		if (mIsNumeric) {
			return mNumberValue;
		}
		if(!col.IsNumericType() && col.IndexList!=null){
			return  col.IndexList.getString(mNumberValue.intValue());
		}
		return mStringValue;
	}

	/**
	 * Sorts values the same way getDataRowValue does, but in place; a Long or Float lands in the
	 * general Number branch with mIsInteger false.
	 */
	public void setValue(Object value) {
		mIsNull = (value == null);
		if (mIsNull) {
			mStringValue = null;
			mNumberValue = Double.NaN;
			mIsInteger = false;
		} else {
			try {
				if (value instanceof java.math.BigDecimal) {
					java.math.BigDecimal decimal = (java.math.BigDecimal) value;
					if (decimal.intValue() == decimal.doubleValue()) {
						mIsInteger = true;
						mNumberValue = decimal.intValue();
						mIsNumeric = true;
					} else {
						mIsInteger = false;
						mNumberValue = decimal.doubleValue();
						mIsNumeric = true;
					}
				} else if (value instanceof Double) {
					mIsInteger = false;
					mNumberValue = (Double) value;
					mIsNumeric = true;
				} else if (value instanceof Integer) {
					mIsInteger = true;
					mNumberValue = (Integer) value;
					mIsNumeric = true;
				} else if (value instanceof Number) {
					mIsInteger = false;
					mNumberValue = (Number) value;
					mIsNumeric = true;
				} else {
					mIsNumeric = false;
					mIsInteger = false;
					mStringValue = "" + value;
				}
			} catch (Exception ex) {
				mIsNumeric = false;
				mIsInteger = false;
				mStringValue = "" + value;
			}
		}
	}

	public void setNull() {
		mIsNull = true;
		mStringValue = null;
		mNumberValue = Double.NaN;
	}

	/**
	 * Index 0 marks the cell null. Any other index stays in the number slot, and the cached text
	 * is cleared so that getString looks it up again against the column.
	 */
	public void setStringIndex(int idx) {
		mIsNull = (idx == 0);
		mIsInteger = false;
		mIsNumeric = false;
		mNumberValue = idx;
		mStringValue = null;
	}

	public int getStringIndex() {
		return mNumberValue.intValue();
	}

	/**
	 * A null string only sets the null flag; getString and getValue then return null before they
	 * read any text.
	 */
	public void setValue(String value) {
		if (value == null) {
			mIsNull = true;
		} else {
			mIsNull = false;
			mStringValue = value;
		}
		mIsNumeric = false;
		mIsInteger = false;
	}

	public void setValue(double value) {
		// NaN counts as null, so setValue(0.0 / 0.0) makes IsNull true.
		mIsNull = Double.isNaN(value);
		mIsNumeric = true;
		mIsInteger = false;
		mNumberValue = value;
	}

	public void setValue(int value) {
		mIsNull = false;
		mIsInteger = true;
		mIsNumeric = true;
		mNumberValue = value;
	}

	public void setValue(float value) {
		mIsNull = false;
		mIsInteger = false;
		mIsNumeric = true;
		mNumberValue = value;
	}

	@Override
	public int compareTo(DataRowValue o) {
		if (this.mName == null || o.getName() == null) {
			return (this.mName == null ? 0 : 1) - (o.getName() == null ? 0 : 1);
		}
		return this.mName.compareTo(o.getName());
	}
	
	@Override
	public boolean equals(Object anObject){
		if(!(anObject instanceof DataRowValue)){
			return false;
		}
			String otherName = ((DataRowValue)anObject).getName();
			return this.mName == null ? otherName == null : this.mName.equals(otherName);
	}

	@Override
	public int compare(DataRowValue o1, DataRowValue o2) {
		return o1.compareTo(o2);
	}
}
