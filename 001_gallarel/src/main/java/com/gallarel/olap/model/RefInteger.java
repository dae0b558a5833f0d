/*
 * A counter that can be shared between methods and changed in place.
 */
package com.gallarel.olap.model;

public class RefInteger {
    private int mIntValue = 0;
    public void Increment() {
        this.mIntValue++;
    }
    public int getIntValue() {
        return this.mIntValue;
    }

}
