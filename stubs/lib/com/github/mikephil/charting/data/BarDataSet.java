// Stand-in for com.github.mikephil.charting.data.BarDataSet (MPAndroidChart 3.0.0-beta1), which no
// registry serves: a labelled list of stacked bars with the colours of their stack segments.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet implements IBarDataSet {

    private final List<BarEntry> mValues;
    private final String mLabel;
    private int[] mColors = new int[] { Color.rgb(140, 234, 255) };
    private int mValueTextColor = Color.BLACK;

    public BarDataSet(List<BarEntry> values, String label) {
        mValues = values;
        mLabel = label;
    }

    /** The list given to the constructor (not a copy). */
    public List<BarEntry> getValues() {
        return mValues;
    }

    /** Colour of each stack segment, by the segment's position in the entry's values. */
    public void setColors(int[] colors) {
        mColors = colors;
    }

    /** The chart draws no value labels; the colour is kept. */
    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    /** The colour of stack segment index (repeating when there are more segments than colours). */
    public int getColor(int index) {
        if (mColors == null || mColors.length == 0) {
            return Color.GRAY;
        }
        return mColors[index % mColors.length];
    }

    @Override
    public int getEntryCount() {
        return mValues == null ? 0 : mValues.size();
    }

    @Override
    public float getYMax() {
        // An empty set gives 0 here, whereas MPAndroidChart leaves the maximum at
        // -Float.MAX_VALUE.
        float max = 0f;
        boolean first = true;
        for (int i = 0; i < getEntryCount(); i++) {
            float y = mValues.get(i).getY();
            if (first || y > max) {
                max = y;
                first = false;
            }
        }
        return max;
    }

    @Override
    public String toString() {
        return mLabel;
    }
}
