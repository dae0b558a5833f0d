/*
 * A text holder that can be changed in place, for sharing between methods.
 */
package com.gallarel.olap.model;

public class RefString {
    private String mText;
    public RefString() {

    }
    public RefString(String text) {
        this.mText = text;
    }
    /**
     * Starting from null, Append just stores the text, so no "null" text is added in front.
     */
    public void Append(String text) {
        if (this.mText == null) {
            this.mText = text;
        } else {
            this.mText = this.mText + text;
        }
    }
    public void Clear() {
        this.mText = null;
    }
    /**
     * Both sides become text before the comparison, so two nulls are equal.
     */
    public boolean Equals(String text) {
        return ("" + this.mText).equals("" + text);
    }
    public boolean isNull() {
        return this.mText == null;
    }
}
