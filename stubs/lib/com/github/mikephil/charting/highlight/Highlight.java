// Stand-in for com.github.mikephil.charting.highlight.Highlight (MPAndroidChart 3.0.0-beta1), which no
// registry serves: which bar was selected (x value, data set index, stack index or -1 for the whole bar).
package com.github.mikephil.charting.highlight;

/**
 * Has no getters, unlike MPAndroidChart's Highlight, which offers getX and getStackIndex.
 */
public class Highlight {

    private final float mX;
    private final int mDataSetIndex;
    private final int mStackIndex;

    public Highlight(float x, int dataSetIndex, int stackIndex) {
        mX = x;
        mDataSetIndex = dataSetIndex;
        mStackIndex = stackIndex;
    }

    @Override
    public String toString() {
        return "Highlight, x: " + mX + ", dataSetIndex: " + mDataSetIndex + ", stackIndex: " + mStackIndex;
    }
}
