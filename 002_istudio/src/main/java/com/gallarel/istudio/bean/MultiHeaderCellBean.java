/*
 * Holds one header cell's row, column, row span, column span and caption. The numeric setters take
 * strings and store 0 when the text cannot be parsed as an int.
 */
package com.gallarel.istudio.bean;

/**
 * 纵横表 MULTIPLEHEADER 下 CELL 的 Bean
 * <p>
 * 实例化后被其上一层 MultiHeaderBean 添加，
 * 以方便通过 MultiHeaderBean 来间接访问 CELL
 */
public class MultiHeaderCellBean {
    private int row;
    private int col;
    private int rowSpan;
    private int colSpan;
    private String caption;

    public int getRow() {
        return row;
    }

    public void setRow(String row) {
        // The field is reset to 0 before parsing. So "2" gives 2, while null or "a" gives 0
        // instead of keeping the previous row.
        this.row = 0;
        try {
            this.row = Integer.parseInt(row);
        } catch (Exception ex) {
        }
    }

    public int getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = 0;
        try {
            this.col = Integer.parseInt(col);
        } catch (Exception ex) {
        }
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(String rowSpan) {
        // A stored span of 0 can come from blank or invalid input, not only from an explicit "0".
        this.rowSpan = 0;
        try {
            this.rowSpan = Integer.parseInt(rowSpan);
        } catch (Exception ex) {
        }
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(String colSpan) {
        this.colSpan = 0;
        try {
            this.colSpan = Integer.parseInt(colSpan);
        } catch (Exception ex) {
        }
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
