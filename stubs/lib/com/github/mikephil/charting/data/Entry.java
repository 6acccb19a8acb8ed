// Stand-in for com.github.mikephil.charting.data.Entry (MPAndroidChart 3.0.0-beta1), which no registry
// serves: one chart value at position x.
package com.github.mikephil.charting.data;

public class Entry {

    private final float mX;
    private final float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
