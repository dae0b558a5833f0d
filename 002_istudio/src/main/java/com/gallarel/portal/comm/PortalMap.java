package com.gallarel.portal.comm;

import com.gallarel.common.jco.Generator;
import com.gallarel.olap.data.LogManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Portal options, read from the repository table MTX_OPTION on every call, so a value written by
 * OptionService is seen at once.
 */
public class PortalMap {

    /** The option's value; "" when it is absent or can't be read. */
    public static String getValue(String key) {
        try (Connection conn = new Generator().getConnectionDefault();
             PreparedStatement pstmt = conn.prepareStatement("SELECT OPTION_VALUE FROM MTX_OPTION WHERE OPTION_CODE = ?")) {
            pstmt.setString(1, key);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next() && rs.getString(1) != null) {
                    return rs.getString(1);
                }
            }
        } catch (Exception e) {
            LogManager.WriteLog("PortalMap.getValue() " + key, e);
        }
        return "";
    }
}
