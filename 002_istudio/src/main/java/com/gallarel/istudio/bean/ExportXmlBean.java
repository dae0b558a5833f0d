/*
 * Mutable holder for one export request. The controls list is stored and returned as the same
 * object, so changes through either reference are shared.
 */
package com.gallarel.istudio.bean;

import java.util.List;

/**
 * Grid export request: report code and the controls to export.
 */
public class ExportXmlBean {
    private String reportCode;
    private List<ExportXmlControlBean> controls;

    public ExportXmlBean() {
    }

    public String getReportCode() {
        return reportCode;
    }

    public void setReportCode(String reportCode) {
        this.reportCode = reportCode;
    }

    public List<ExportXmlControlBean> getControls() {
        return controls;
    }

    /**
     * A null list is accepted as given.
     */
    public void setControls(List<ExportXmlControlBean> controls) {
        this.controls = controls;
    }
}
