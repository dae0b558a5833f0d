/*
 * Answers licence checks with fixed values and ignores both arguments, so every caller sees a
 * refusal and a negative period.
 */
package com.gallarel.portal.comm;

import java.util.Date;

/**
 * Stand-in for the portal's licence server, which is not part of this code: it refuses every
 * licence. No key, setting or date makes it accept one.
 */
public class LoginService {

    /** Always false: no licence is valid. */
    public static boolean checkLicenseAuth(String licence, Date today) {
        return false;
    }


    /** Always -1: no licence period is left. */
    public static long getLicensePeriod(String licence, Date today) {
        return -1L;
    }
}
