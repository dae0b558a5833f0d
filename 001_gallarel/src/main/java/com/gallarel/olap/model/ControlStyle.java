/*
 * Holds the cell style names and cell colors for column, row and data cells at plain, total and
 * grand-total level, read from the attributes of one XML element. Read fills every field. Style
 * attributes are copied as they are, while color attributes pass through getColor, which turns
 * rgba(...) text into an #aarrggbb hex string.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.data.Utility;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ControlStyle
{
    /**
     * Style fields store the attribute text as read, so an absent attribute leaves an empty
     * string, as DOM getAttribute returns.
     */
    public String ColsCellStyle;
    public String ColsTotalCellStyle;
    public String ColsGrandTotalCellStyle;
    public String RowsCellStyle;
    public String RowsTotalCellStyle;
    public String RowsGrandTotalCellStyle;
    public String DataCellStyle;
    public String DataTotalCellStyle;
    public String DataGrandTotalCellStyle;
    /**
     * Color fields hold the #aarrggbb form from getColor, the attribute text unchanged, or an
     * empty string.
     */
    public String ColsCellColor;
    public String ColsTotalCellColor;
    public String ColsGrandTotalCellColor;
    public String RowsCellColor;
    public String RowsTotalCellColor;
    public String RowsGrandTotalCellColor;
    public String DataCellColor;
    public String DataTotalCellColor;
    public String DataGrandTotalCellColor;

    public void Read(Node node) throws Exception
    {
        // The node must be an Element, or this cast throws ClassCastException.
        Element ele = (Element) node;
        ColsCellStyle = ele.getAttribute("ColsCellStyle");
        ColsTotalCellStyle = ele.getAttribute("ColsTotalCellStyle");
        ColsGrandTotalCellStyle = ele.getAttribute("ColsGrandTotalCellStyle");
        RowsCellStyle = ele.getAttribute("RowsCellStyle");
        RowsTotalCellStyle = ele.getAttribute("RowsTotalCellStyle");
        RowsGrandTotalCellStyle = ele.getAttribute("RowsGrandTotalCellStyle");
        DataCellStyle = ele.getAttribute("DataCellStyle");
        DataTotalCellStyle = ele.getAttribute("DataTotalCellStyle");
        DataGrandTotalCellStyle = ele.getAttribute("DataGrandTotalCellStyle");
        ColsCellColor = getColor(ele.getAttribute("ColsCellColor"));
        ColsTotalCellColor = getColor(ele.getAttribute("ColsTotalCellColor"));
        ColsGrandTotalCellColor = getColor(ele.getAttribute("ColsGrandTotalCellColor"));
        RowsCellColor = getColor(ele.getAttribute("RowsCellColor"));
        RowsTotalCellColor = getColor(ele.getAttribute("RowsTotalCellColor"));
        RowsGrandTotalCellColor = getColor(ele.getAttribute("RowsGrandTotalCellColor"));
        DataCellColor = getColor(ele.getAttribute("DataCellColor"));
        DataTotalCellColor = getColor(ele.getAttribute("DataTotalCellColor"));
        DataGrandTotalCellColor = getColor(ele.getAttribute("DataGrandTotalCellColor"));
    }


    // Converts an "rgba(r,g,b[,a])" value to "#aarrggbb"; other values are returned unchanged.
    private String getColor(String text)
    {
        // Text for which Utility.IsNullOrEmpty holds yields an empty string.
        if (Utility.IsNullOrEmpty(text)) return "";
        // The original text, in its original case, is the fallback result for anything not
        // converted and for any exception.
        String color = text;
        try
        {
            text = text.toLowerCase();
            // Only text containing rgba is converted, so rgb(...) without the a is returned
            // unchanged.
            if (text.indexOf("rgba") >= 0)
            {
                int st, ed;
                st = text.indexOf("(");
                // If the closing parenthesis is missing, substring throws and the catch leaves the
                // original text.
                ed = text.indexOf(")", st);
                text = text.substring(st + 1, ed);
                String arr[] = text.split(",");
                if (arr.length == 4)
                {
                    // Alpha is a 0 to 1 fraction scaled by 255 and truncated, so
                    // rgba(255,0,128,0.5) gives 127, hex 7f, and the result #7fff0080.
                    int aa = (int) (Utility.ToDouble(arr[3], 1.0) * 255);
                    String ss = "#" + String.format("%02x", aa) + String.format("%02x%02x%02x",Utility.ToInteger(arr[0]),Utility.ToInteger(arr[1]),Utility.ToInteger(arr[2]));
                    color = ss;
                }
                else if (arr.length == 3)
                {
                    // Three parts mean fully opaque, so rgba(0,0,0) becomes #ff000000.
                    int aa = 255;
                    String ss = "#" + String.format("%02x", aa) + String.format("%02x%02x%02x",Utility.ToInteger(arr[0]),Utility.ToInteger(arr[1]),Utility.ToInteger(arr[2]));
                    color = ss;
                }
            }
        }
        catch (Exception ex)
        {
        }
        return color;
    }
}
