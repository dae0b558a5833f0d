/*
 * Holds one record of a DataTable as an object array indexed by column position. Numeric columns
 * hold boxed numbers, while non-numeric columns hold Integer indices into the column's IndexList,
 * so strings are written through AddString and read back through getString or getObject, which
 * decode the index. Lookups by name go through the owning table; unknown names are ignored on
 * write and give null or the default on read. The row also keeps a status string, a position and a
 * loaded flag.
 */
package com.gallarel.olap.data;

import com.gallarel.olap.IDisposable;

import java.math.BigDecimal;

public class DataRow implements IDisposable {

	/**
	 * Sized to the table's column count at construction; a null cell means no value.
	 */
	private Object[] mDatas;
	private String mRowStatus;
	private int rowNumber;
	private DataTable mTable;
	private long mPosition;
	
	private boolean mLoaded;
	
	public DataRow(DataTable table, int rowNumber)
	{
		mTable = table;
		mDatas = new Object[table.getColumnCount()];
		this.rowNumber = rowNumber;
	}
	
	public void Dispose()
	{
		if (mDatas != null)
		{
			mDatas = null;
		}
		mTable = null;
		mRowStatus = null;
	}
	
	public int getRowNumber()
	{
		return rowNumber;
	}
	
	public long getPosition()
	{
		return mPosition;
	}
	
	
	/**
	 * Changing the position always clears the loaded flag.
	 */
	public void setPosition(long val)
	{
		this.mPosition = val;
		mLoaded = false;
	}
	
	public boolean getLoaded()
	{
		return mLoaded;
	}
	
	
	public void setLoaded(boolean val)
	{
		mLoaded = val;
	}
	
	public void setDataTable(DataTable table)
	{
		mTable = table;
	}
	
	
	public String getRowStatus()
	{
		return mRowStatus;
	}
	
	
	public void setRowStatus(String val)
	{
		mRowStatus = val;
	}

	public void setData(String field_name, String field_value)
	{
		DataColumn col = mTable.getColumn(field_name);
		if (col != null)
		{
			int index = col.getIndex();
			mDatas[index] = field_value;
		}
	}
	
	public void setData(int index, String field_value)
	{
		mDatas[index] = field_value;
	}

	public void setStringIndex(int eid, int sid)
	{
		mDatas[eid] = sid;
	}
	
	public void AddString(int eid, String text)
	{
		DataColumn col = mTable.getColumn(eid);
		if (col != null)
		{
			// The cell stores the index returned by the column's list, not the text itself.
			int index = col.AppendKeyString(text);
			eid = col.getIndex();
			mDatas[eid] = index;
		}
	}
	
	public void setData(String field_name, double field_value)
	{
		DataColumn col = mTable.getColumn(field_name);
		if (col != null)
		{
			int index = col.getIndex();
			mDatas[index] = field_value;
		}
	}
	
	public void setData(int index, double field_value)
	{
		mDatas[index] = field_value;
	}
	
	public void setData(String field_name, int field_value)
	{
		DataColumn col = mTable.getColumn(field_name);
		if (col != null)
		{
			int index = col.getIndex();
			mDatas[index] = field_value;
		}
	}
	
	public void setData(int index, int field_value)
	{
		mDatas[index] = field_value;
	}
	
	public void setNullData(int index)
	{
		mDatas[index] = null;
	}
	
	/**
	 * Marks the column as having null text and stores index 0 rather than null, so getIsNull
	 * reports false for this cell.
	 */
	public void setNullString(int index)
	{
		DataColumn col = mTable.getColumn(index);
		if (col != null)
		{
			col.HasNullText = true;
			index = col.getIndex();
			mDatas[index] = 0;
		}
	}
	
	public void setData(int index, DataRowValue field_value)
	{
		DataColumn col = mTable.getColumn(index);
		
		// One non-integer numeric value switches the column to ColumnType 8 for good, so later
		// values are stored as Double while earlier ones keep their Integer form. Example: on a
		// column whose ColumnType is not 8, 3 is stored as Integer 3, then 2.5 flips the column
		// and is stored as 2.5.
		if (!field_value.IsInteger() && field_value.IsNumeric())
		{
			col.ColumnType = 8;
		}
		
		if (col.ColumnType == 8)
		{
			mDatas[index] = field_value.getDouble();
		}
		else
		{
			mDatas[index] = field_value.getInteger();
		}
	} 
		
	public Object getObject(String field_name)
	{
		DataColumn col = mTable.getColumn(field_name);
		if (col != null)
		{
			int index = col.getIndex();
			if (mDatas[index] == null)
				return null;
			else if (!col.IsNumericType())
			{
				return getString(col, null);
			}
	        else
			{
				return mDatas[index];
			}
		}
		return null;
	}
	
	public Object getObject(int index)
	{
		// The null test comes before the column lookup, so a null cell returns null even when no
		// column matches.
		if (mDatas[index] == null)
		{
			return null;
		}
		DataColumn col = mTable.getColumn(index);
		if (col != null)
		{
			if (!col.IsNumericType())
			{
				return getString(col, null);
			}
			else
			{
				return mDatas[index];
			}
		}
		return null;
	}

	public boolean getIsNull(int index)
    {
		
        if(mDatas[index] == null)
        {
        	return true;
        }
        else
        {
        	return false;
        }
	}
	
	private Object getdata(String field_name)
	{
		DataColumn col = mTable.getColumn(field_name);
		if (col != null)
		{
			int index = col.getIndex();
			Object obj  = mDatas[index];
			return obj;
		}
		return null;
	}

	public double getDouble(String field_name)
	{
		Object obj = getdata(field_name);			
		// NaN is the default handed to the converter; getInteger passes 0 instead.
		return Utility.ConvertToDouble(obj, java.lang.Double.NaN, false);
	}

	public double getDouble(int field_id)
	{
		Object obj = mDatas[field_id];
		return Utility.ConvertToDouble(obj, java.lang.Double.NaN, false);
	}
	
	public int getInteger(String field_name)
	{
		Object obj = getdata(field_name);
		return Utility.ConvertToInteger(obj, 0, false);
	}
	
	public int getInteger(int field_id)
	{
		Object obj = mDatas[field_id];
		return Utility.ConvertToInteger(obj, 0, false);
	}
	
	public int getIndex(int field_id)
	{
		return getInteger(field_id);
	}

	public String getIndexString(int fieldID)
	{
		DataColumn col = mTable.getColumn(fieldID);
		if (col != null)
		{
			if (col.IndexList != null)
			{
				// getIndex reads the stored cell as an integer and the column's list turns it back
				// into text.
				return col.IndexList.getString(getIndex(fieldID));
			}
		}
		return null;
	}
	
	public String getString(String field_name) {
		return getString(field_name, null);
	}
	
	public String getString(int field_id) {
		// Unlike getString(String), this overload uses "" rather than null as its default.
		return getString(mTable.getColumn(field_id), "");
	}
	
	public String getString(String field_name, String def_value) {
		return getString(mTable.getColumn(field_name), def_value);
	}

	public String getString(int field_id, String dbNullValue) {
		// Negative ids return dbNullValue at once; otherwise the text comes from getString(int
		// field_id).
		if (field_id < 0)
			return dbNullValue;
		String text = getString(field_id);
		if (text == null)
			return dbNullValue;
		return text;
	}

	public String getString(DataColumn col, String dbNullValue)
	{
		if (col == null) return dbNullValue;
		int index = col.getIndex();
		Object obj = mDatas[index];
		
		
		if (obj == null) return dbNullValue;
		
		if (!col.IsNumericType() && col.IndexList != null)
		{
			String str = col.IndexList.getString((Integer)obj);
			// The stored text (DBNull) is treated as a null value.
			if ("(DBNull)".equals(str)) return dbNullValue;
			return str;
		}
		if (obj instanceof BigDecimal)
		{
			BigDecimal bd = (BigDecimal)obj;
			// Whole numbers print through the int overload: 5.00 gives intValue 5 equal to 5.0,
			// while 2.5, or a value past the int range such as 3e9, fails the test and prints as a
			// double.
			if (bd.intValue() == bd.doubleValue())
			{
				return Utility.getNumberToString(bd.intValue());
			}
			else
			{
				return Utility.getNumberToString(bd.doubleValue());
			}
			
		}
		else if (obj instanceof Double)
		{
			return Utility.getNumberToString((Double)obj);
		}
		else if (obj instanceof Integer)
		{
			return Utility.getNumberToString((Integer)obj);
		}
		else if (obj instanceof Number)
		{
			if (((Number)obj).intValue() == ((Number)obj).doubleValue())
			{
				return Utility.getNumberToString(((Number)obj).intValue());
			}
			else
			{
				return Utility.getNumberToString(((Number)obj).doubleValue());
			}
		}
		// Any other stored type, such as a String, yields dbNullValue.
		return dbNullValue;
	}
	
	
	 public int getIndex(DataColumn col, int nullValue)
     {
            // Returns the raw string index only for non-numeric columns with an index list;
            // numeric columns and null cells give nullValue.
            if (col == null) return nullValue;
            int index = col.getIndex();
            Object obj = mDatas[index];

            if (obj == null) return nullValue;
            if (!col.IsNumericType())
            {
                if (col.IndexList != null)
                {
                    return (Integer)obj;
                }
            }
            return nullValue;
    }

}
