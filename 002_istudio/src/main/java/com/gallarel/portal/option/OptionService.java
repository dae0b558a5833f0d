/*
 * Saves one portal option as an upsert: it updates the row for the code and inserts one only when
 * no row was updated. Both statements run on one connection, which try-with-resources closes.
 */
package com.gallarel.portal.option;

import com.gallarel.common.jco.Generator;
import com.gallarel.olap.data.LogManager;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Writes portal options to the repository table MTX_OPTION (the store PortalMap and
 * XMatrix.getOptionMap read).
 */
public class OptionService {

    /**
     * Sets the option's value, adding the option when it is new; returns the affected rows, 0 on
     * failure. MTX_OPTION holds only code and value, so arg3, arg4, group and userCode are not
     * stored.
     */
    public static int setOptionInfo(String key, String value, String arg3, String arg4, String group, String userCode) {
        try (Connection conn = new Generator().getConnectionDefault()) {
            try (PreparedStatement pstmt = conn.prepareStatement("UPDATE MTX_OPTION SET OPTION_VALUE = ? WHERE OPTION_CODE = ?")) {
                pstmt.setString(1, value);
                pstmt.setString(2, key);
                int count = pstmt.executeUpdate();
                // The count is returned as is, so duplicate codes would give more than 1; a count
                // of 0 falls through to the insert.
                if (count > 0) {
                    return count;
                }
            }
            try (PreparedStatement pstmt = conn.prepareStatement("INSERT INTO MTX_OPTION (OPTION_CODE, OPTION_VALUE) VALUES (?, ?)")) {
                pstmt.setString(1, key);
                pstmt.setString(2, value);
                return pstmt.executeUpdate();
            }
        } catch (Exception e) {
            // Any failure, including a failed insert, is logged with the key and reported as 0, so
            // callers must check the count.
            LogManager.WriteLog("OptionService.setOptionInfo() " + key, e);
            return 0;
        }
    }
}
