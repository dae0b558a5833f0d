/*
 * Holds a multi-row header as a Vector of rows, each row a Vector of MultiHeaderCell, built by
 * appending rows with AddRow and read back by index.
 */
package com.gallarel.olap.model;

import java.util.Vector;

public class MultiHeaderLayout 
{
    /**
     * Set to null by Dispose, after which getRowCount and getColumnCount return 0.
     */
    private Vector<Vector<MultiHeaderCell>> Cells;

    public MultiHeaderLayout()
    {
        Cells = new Vector<Vector<MultiHeaderCell>>();
    }
    
    public void AddRow(Vector<MultiHeaderCell> row)
    {
        Cells.add(row);
    }
    
    public Vector<MultiHeaderCell> getRow(int idx)
    {
        return Cells.get(idx);
    }
    
    public int getRowCount()
    {
        if(Cells != null)
            return Cells.size();
        else
            return 0;
    }
    
    public int getColumnCount(int rowIdx)
    {
        // rowIdx must name an existing row, or Vector.get throws ArrayIndexOutOfBoundsException.
        if(Cells != null)
            return Cells.get(rowIdx).size();
        else
            return 0;
    }
    
    //Returns a new, empty layout; rows are not copied
    public MultiHeaderLayout Clone()
    {
        MultiHeaderLayout clone = new MultiHeaderLayout();
        
        return clone;
    }
    
    public void Dispose()
    {
        Cells = null;
    }
}
