/*
 * Builds one SQL statement from four StringBuilder sections: WITH, top, body and footer. Callers
 * append to each section separately, and getCompoundSql joins them in that order. getTop and
 * getFooter pad an empty section with one space. useWith is only a stored flag; getCompoundSql
 * adds the WITH section whether or not it is set.
 */
package com.gallarel.istudio.bean;

/*========================================================
 * 程序通过该类来实例化SQL
 *========================================================*/
public class SqlBean {
    // 是否使用With集成模式
    private boolean useWith = false;
    // WITH 带拼接作用的部分 生成 With 段的SQL文
    private StringBuilder with;
    // TOP拼接部分 BODY Sql文字符串 Footer拼接部分
    private StringBuilder top;
    private StringBuilder body;
    private StringBuilder footer;

    public SqlBean() {
        with = new StringBuilder();
        top = new StringBuilder();
        body = new StringBuilder();
        footer = new StringBuilder();
    }

    /**
     * 取得复合SQL
     */
    public String getCompoundSql() {
        // Sections are joined with no separator, so each fragment must carry its own spacing. For
        // example, WITH "", top "SELECT a", body " FROM t" and footer "" give "SELECT a FROM t".
        StringBuilder tmp = new StringBuilder();
        tmp.append(with).append(top).append(body).append(footer);
        return tmp.toString();
    }

    public StringBuilder getWith() {
        return with;
    }

    /**
     * This stores the caller's builder itself, so later appendWith calls also change that builder.
     */
    public void setWith(StringBuilder with) {
        this.with = with;
    }

    public void appendWith(String str) {
        this.with.append(str);
    }

    public void appendWith(char chr) {
        this.with.append(chr);
    }

    public StringBuilder getTop() {
        // On an empty top section this appends one space for good, so a later getCompoundSql
        // includes it. A second call then finds a length of 1 and returns the same " ".
        if (top.length() <= 0) {
            return top.append(" ");
        } else {
            return top;
        }
    }

    public void setTop(StringBuilder top) {
        this.top = top;
    }

    public void appendTop(String str) {
        this.top.append(str);
    }

    public void appendTop(char chr) {
        this.top.append(chr);
    }

    public StringBuilder getBody() {
        // Returns the live body builder, with no padding, unlike top and footer.
        return body;
    }

    public void setBody(StringBuilder body) {
        this.body = body;
    }

    public void appendBody(String str) {
        this.body.append(str);
    }

    public void appendBody(char chr) {
        this.body.append(chr);
    }

    public StringBuilder getFooter() {
        // Same padding as getTop: an empty footer gains one lasting space on the first call.
        if (footer.length() <= 0) {
            return footer.append(" ");
        } else {
            return footer;
        }
    }

    public void setFooter(StringBuilder footer) {
        this.footer = footer;
    }

    public void appendFooter(String str) {
        this.footer.append(str);
    }

    public void appendFooter(char chr) {
        this.footer.append(chr);
    }

    public boolean isUseWith() {
        return useWith;
    }

    public void setUseWith(boolean useWith) {
        this.useWith = useWith;
    }

    public static void main(String args) {
        SqlBean sqlBean = new SqlBean();
        sqlBean.appendTop('c');
    }
}
