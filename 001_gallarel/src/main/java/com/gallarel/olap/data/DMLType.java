/*
 * Three int codes, 0 to 2, for the DML modes.
 */
package com.gallarel.olap.data;

public class DMLType
{
    public static final int Default = 0;
    public static final int Batch = 1;
    public static final int Merge = 2;
}
