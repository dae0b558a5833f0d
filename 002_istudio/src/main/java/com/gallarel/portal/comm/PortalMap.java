/*
 * Reads one option per call straight through XMatrix.getRepOption with an empty default; nothing
 * is cached in this class.
 */
package com.gallarel.portal.comm;

import com.gallarel.common.XMatrix;

/**
 * Portal options, read from the repository table MTX_OPTION on every call, so a value written by
 * OptionService is seen at once.
 */
public class PortalMap {

    /** The option's value; "" when it is absent or can't be read. */
    public static String getValue(String key) {
        return XMatrix.getRepOption(key, "");
    }
}
