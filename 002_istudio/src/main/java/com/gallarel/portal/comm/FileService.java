/*
 * Hands unique-name generation to Utility.getUniqueKey with the caller's prefix and holds no state
 * of its own.
 */
package com.gallarel.portal.comm;

import com.gallarel.olap.data.Utility;

public class FileService {

    /** A unique file-name stem: the prefix and 32 upper-case hex characters. */
    public String generateFileNo(String prefix) {
        return Utility.getUniqueKey(prefix);
    }
}
