// Stand-in for com.github.mikephil.charting.data.BarEntry (MPAndroidChart 3.0.0-beta1), which no
// registry serves: a stacked bar at x; its y is the sum of the stacked values.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    private final float[] mYVals;

    public BarEntry(float x, float[] yVals) {
        super(x, sum(yVals));
        mYVals = yVals;
    }

    /** The stacked values, bottom first. */
    public float[] getYVals() {
        return mYVals;
    }

    private static float sum(float[] values) {
        float sum = 0f;
        if (values != null) {
            for (float v : values) {
                sum += v;
            }
        }
        return sum;
    }
}
