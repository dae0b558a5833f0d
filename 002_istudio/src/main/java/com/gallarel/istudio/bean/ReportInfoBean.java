/*
 * Mutable holder for one report's codes, names, paths, author data and file size. String fields
 * stay null until set; reportSize starts at 0.
 */
package com.gallarel.istudio.bean;

/**
 * ReportInfo node of a report document (one MTX_REPORT row).
 */
public class ReportInfoBean {
    private String reportCode;
    private String folderCode;
    private String savePath;
    private String reportName;
    private String reportDesc;
    private String moduleCode;
    /**
     * Author and date values are kept as plain text, with no date format applied or checked.
     */
    private String writer;
    private String writeDate;
    private String editor;
    private String editDate;
    private String userCode;
    // size in bytes of the saved report file
    private long reportSize;

    public ReportInfoBean() {
    }

    public String getReportCode() {
        return reportCode;
    }

    public void setReportCode(String reportCode) {
        this.reportCode = reportCode;
    }

    public String getFolderCode() {
        return folderCode;
    }

    public void setFolderCode(String folderCode) {
        this.folderCode = folderCode;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReportDesc() {
        return reportDesc;
    }

    public void setReportDesc(String reportDesc) {
        this.reportDesc = reportDesc;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }

    public void setWriteDate(String writeDate) {
        this.writeDate = writeDate;
    }

    public void setEditor(String editor) {
        this.editor = editor;
    }

    public void setEditDate(String editDate) {
        this.editDate = editDate;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public long getReportSize() {
        return reportSize;
    }

    /**
     * A negative size is accepted as given.
     */
    public void setReportSize(long reportSize) {
        this.reportSize = reportSize;
    }
}
