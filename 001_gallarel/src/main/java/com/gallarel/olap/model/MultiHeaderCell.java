package com.gallarel.olap.model;

/**
 * Plain data holder. Every field is public and starts at its Java default.
 */
public class MultiHeaderCell 
{
    //셀 위치 정보
    public int ColIdx;
    public int ColSpan;
    public int RowIdx;
    public int RowSpan;
    
    //셀 정보
    public boolean Visible;
    public String HAlign;
    public String Text;
    
    //셀 스타일 정보
    public String BackColor;
}
