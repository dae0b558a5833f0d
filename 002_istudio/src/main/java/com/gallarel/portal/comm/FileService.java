package com.gallarel.portal.comm;

import com.gallarel.portal.comm.util.CommUtil;

public class FileService {

    /** A unique file-name stem: the prefix and 32 upper-case hex characters. */
    public String generateFileNo(String prefix) {
        return prefix + CommUtil.generateUUID();
    }
}
