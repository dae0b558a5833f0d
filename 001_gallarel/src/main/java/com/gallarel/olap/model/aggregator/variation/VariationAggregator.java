/*
 * Abstract base that stores the data cell a variation is computed for and declares the two
 * Calculate overloads, one using the cell's own field and one taking an explicit field.
 */
package com.gallarel.olap.model.aggregator.variation;

import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapField;

public abstract class VariationAggregator {
    
    public VariationAggregator(DataCellInfo cell) {
        this.DataCell = cell;
    }
    
    /**
     * Set by the constructor; subclasses read its field, headers and document.
     */
    public DataCellInfo DataCell;
    
    public abstract DataCellValue Calculate();
    public abstract DataCellValue Calculate(OlapField fld);
  
}
