/*
 * Describes one column of a DataTable by name, position and SQL type. Non-numeric columns store
 * their values as integers pointing into an IndexCollection of strings, which DataRow fills
 * through AppendKeyString and reads back through IndexList. MetaDataType keeps the type given at
 * construction and drives every type check, while ColumnType may be rewritten by the constructors,
 * setDataType or DataRow.
 */
package com.gallarel.olap.data;

import com.gallarel.olap.collection.IndexCollection;
import com.gallarel.olap.collection.KeyValueItem;

import java.io.Serializable;

public class DataColumn extends KeyValueItem implements Serializable
{
    
    private static final long serialVersionUID = 8316941650405261927L;
 
    /**
     * Position of this column's value in a DataRow's data array.
     */
    private int mIndex = -1;
    /**
     * Created only for non-numeric columns; null for numeric ones.
     */
    public IndexCollection IndexList;
    public boolean HasNullText;
    /**
     * May change after construction; the Is...Type checks ignore it and read MetaDataType instead.
     */
    public int ColumnType;
    public int KeyType;
    public int DataType;
    public int SaveMode;
    public int MetaDataType;
    
    public DataColumn(String name, int columnType, int idx)
    {
        super(name, name);
        this.ColumnType = columnType;
        this.MetaDataType = columnType;
        this.mIndex = idx;
        // Non-numeric columns get a string index list created with size -1 and ColumnType 12.
        if (!IsNumericType())
        {
            this.IndexList = IndexCollection.createInstance(-1);
            this.ColumnType = 12;
        }
    }
    
    public DataColumn(String name, int columnType, int idx, int indexSize)
    {
        super(name, name);
        this.ColumnType = columnType;
        this.MetaDataType = columnType;
        this.mIndex = idx;
        if (!IsNumericType())
        {
            // Same as the other constructor, but the index list is created with the given size.
            this.IndexList = IndexCollection.createInstance(indexSize);
            this.ColumnType = 12;
        }
    }

    public int getIndex()
    {
        return mIndex;
    }
    
    /**
     * Adds the string to the index list and returns the integer DataRow stores for it; valid only
     * on non-numeric columns, since numeric ones have no IndexList.
     */
    public int AppendKeyString(String val)
    {
        return IndexList.Add(val);
    }
    
    public int AppendKeyString(int recIndex, String val, boolean isCopy)
    {
        return IndexList.Add(recIndex, val, isCopy);
    }

    public Boolean IsNumericType()
    {
        return CheckType(MetaDataType, 1);
    }

    public Boolean IsStringType()
    {
        return CheckType(MetaDataType, 0);
    }

    public Boolean IsDateTimeType()
    {
        return CheckType(MetaDataType, 2);
    }

    /**
     * Maps the type to a one-letter code; e.g. a TIMESTAMP column is neither string nor numeric,
     * so it yields D.
     */
    public String getResponseTypeName()
    {
        if (IsStringType())
            return "S";
        if (IsNumericType())
            return "N";
            if (IsDateTimeType())
                return "D";
            else
                return "S";
    }

    // checkType: 0 = string, 1 = numeric, 2 = date/time
    public static Boolean CheckType(int columnType, int checkType)
    {
        // Every case returns, so groups never fall through; any code not listed counts as a
        // string, e.g. CheckType(Types.BOOLEAN, 0) is true.
        switch (columnType)
        {
            case java.sql.Types.VARCHAR:
            case -1:
                if (checkType == 0)
                    return true;
                else
                    return false;
            case java.sql.Types.INTEGER:
            case java.sql.Types.NUMERIC:
            case java.sql.Types.BIGINT:
            case java.sql.Types.TINYINT:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.FLOAT:
            case java.sql.Types.DOUBLE:
            case java.sql.Types.REAL:
            case java.sql.Types.DECIMAL:
                if (checkType == 1)
                    return true;
                else
                    return false;
            case java.sql.Types.CHAR:
            case java.sql.Types.CLOB:
                if (checkType == 0)
                    return true;
                else
                    return false;
            case java.sql.Types.DATE:
            case java.sql.Types.TIME:
            case java.sql.Types.TIMESTAMP:
                if (checkType == 2)
                    return true;
                else
                    return false;
            case 100:
            case 101:
                if (checkType == 1)
                    return true;
                else
                    return false;
            default:
                if (checkType == 0)
                    return true;
                else
                    return false;
        }
    }

    public void setDataType(int datatype)
    {
        // Keeps the raw value in DataType and maps it to ColumnType: 0 gives 8, 5 gives 2005,
        // anything else 12. MetaDataType is untouched, so the type checks do not change.
        this.DataType = datatype;
        switch (datatype)
        {
            case 0:
                this.ColumnType = 8;
                break;
            case 5:
                this.ColumnType = 2005;
                break;
            default:
                this.ColumnType = 12;
                break;
        }
    }

}
