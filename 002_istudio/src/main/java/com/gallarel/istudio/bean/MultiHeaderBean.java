/*
 * Describes a multi-row table header in two forms: a list of cells with position, spans and
 * caption built by addCell, and a fixed caption grid filled by addHeader. Which form is ready
 * depends on the constructor: the no-argument one creates only the cell list, and the sized one
 * creates only the grid.
 */
package com.gallarel.istudio.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 纵横表 MULTIPLEHEADER 的 Bean
 */
public class MultiHeaderBean {
    private int maxRow = 0;
    private int maxColumn = 0;
    private List<MultiHeaderCellBean> Cells;
    private String[][] headers = null;

    /**
     * headers stays null here, so addHeader does nothing on an instance built this way.
     */
    public MultiHeaderBean() {
        Cells = new ArrayList<MultiHeaderCellBean>();
    }

    /**
     * Allocates a p_maxRow by p_maxCol grid of nulls. For example, (3, 4) accepts rows 0 to 2 and
     * columns 0 to 3. This constructor does not create the cell list.
     */
    public MultiHeaderBean(int p_maxRow, int p_maxCol) {
        maxRow = p_maxRow;
        maxColumn = p_maxCol;
        headers = new String[maxRow][maxColumn];
    }

    public int getMaxRow() {
        return maxRow;
    }

    /**
     * A value that cannot be parsed keeps the previous maxRow. Changing it does not resize an
     * existing headers grid.
     */
    public void setMaxRow(String maxRow) {
        try {
            this.maxRow = Integer.parseInt(maxRow);
        } catch (Exception ex) {

        }
    }

    public int getMaxColumn() {
        return maxColumn;
    }

    /**
     * Same rule as setMaxRow: bad input keeps the old value, and the grid is not resized.
     */
    public void setMaxColumn(String maxColumn) {
        try {
            this.maxColumn = Integer.parseInt(maxColumn);
        } catch (Exception ex) {

        }
    }

    public List<MultiHeaderCellBean> getCells() {
        return Cells;
    }

    public void setCells(List<MultiHeaderCellBean> cells) {
        Cells = cells;
    }

    public void addCell(String sRow, String sCol, String sRowSpan, String sColSpan, String sCaption) {
        MultiHeaderCellBean cell = new MultiHeaderCellBean();
        cell.setRow(sRow);
        cell.setCol(sCol);
        cell.setRowSpan(sRowSpan);
        cell.setColSpan(sColSpan);
        cell.setCaption(sCaption);
        Cells.add(cell);
    }

    public void addHeader(String sRow, String sCol, String sCaption) {
        if (headers != null) {
            // Indices are zero-based. Non-numeric strings throw NumberFormatException, and indices
            // beyond the grid size throw ArrayIndexOutOfBoundsException.
            int rowNo = Integer.parseInt(sRow);
            int colNo = Integer.parseInt(sCol);
            headers[rowNo][colNo] = sCaption;
        }
    }

    public String[][] getHeaders() {
        return headers;
    }
}
