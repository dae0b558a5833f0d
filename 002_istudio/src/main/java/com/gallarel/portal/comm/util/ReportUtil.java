package com.gallarel.portal.comm.util;

/**
 * The portal name of com.gallarel.istudio.comm.util.ReportUtil, whose static writeReportFile
 * (the temporary report file) is the member the studio calls through it.
 */
public class ReportUtil extends com.gallarel.istudio.comm.util.ReportUtil {
}
