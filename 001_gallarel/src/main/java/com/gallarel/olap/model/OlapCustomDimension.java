/*
 * Extends a key/value item with a formula, header and data cell calculators, style keys, display
 * flags and an OlapField. Dispose releases the calculators it holds and drops the field reference,
 * while clone copies only the plain settings.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.model.formula.OlapCalculator;

public class OlapCustomDimension extends KeyValueItem implements Cloneable
{
    public String Formula;
    public OlapCalculator HeaderCellCalculator;
    public OlapCalculator DataCellCalculator;
    public String DataCellStyleKey;
    public String HeaderCellStyleKey;
    
    public boolean DisplayBlankEntry;
    public String DataCellFormula;
    public boolean Hidden;
    
    public OlapField Field;
    
    public OlapCustomDimension()
    {
        super();
    }
    
    public OlapCustomDimension(String key, String value)
    {
        super(key, value);
    }  
    
    @Override
    public void Dispose()
    {
        super.Dispose();
        
        // Drops the reference without disposing the field itself.
        Field = null;
        
        // Each calculator is disposed before its reference is cleared.
        if(DataCellCalculator != null)
        {
            DataCellCalculator.Dispose();
            DataCellCalculator = null;
        }
        
        if(HeaderCellCalculator != null)
        {
            HeaderCellCalculator.Dispose();
            HeaderCellCalculator = null;
        }
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Copies key, value, strings and flags only; the copy's calculators and Field stay null,
        // so no calculator is shared with the original.
        OlapCustomDimension row = new OlapCustomDimension();
        
        row.Key = this.Key;
        row.Value = this.Value;
        
        row.Formula = this.Formula;
        
        row.DataCellStyleKey = this.DataCellStyleKey;
        row.HeaderCellStyleKey = this.HeaderCellStyleKey;
        
        row.DisplayBlankEntry = this.DisplayBlankEntry;
        row.DataCellFormula = this.DataCellFormula;
        row.Hidden = this.Hidden;
        
        return row;
    }
}
