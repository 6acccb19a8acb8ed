// Stand-in for com.github.mikephil.charting.components.AxisBase (MPAndroidChart 3.0.0-beta1), which no
// registry serves: the settings shared by the X and Y axes. BarChart reads them when it draws.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.AxisValueFormatter;

public abstract class AxisBase {

    int mTextColor = Color.BLACK;
    int mLabelCount = 6;
    /** In dp. */
    float mTextSize = 10f;
    /** In dp. */
    float mYOffset = 5f;
    AxisValueFormatter mValueFormatter;
    float mGranularity = 1f;
    boolean mDrawGridLines = true;
    boolean mDrawAxisLine = true;
    boolean mCenterAxisLabels = false;
    boolean mCustomAxisMax = false;
    float mAxisMaxValue;
    boolean mCustomAxisMin = false;
    float mAxisMinValue;

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setLabelCount(int count) {
        // Stored unchecked here; MPAndroidChart clamps the count to the range 2 to 25.
        mLabelCount = count;
    }

    public void setTextSize(float size) {
        // Stored in dp without limits; MPAndroidChart clamps the size to 6 to 24 and keeps it in
        // pixels.
        mTextSize = size;
    }

    public void setYOffset(float offset) {
        mYOffset = offset;
    }

    public void setValueFormatter(AxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    /** Kept only; the stand-in chart draws labels at their values. */
    public void setCenterAxisLabels(boolean enabled) {
        mCenterAxisLabels = enabled;
    }

    public void setAxisMaxValue(float max) {
        mCustomAxisMax = true;
        mAxisMaxValue = max;
    }

    public void setAxisMinValue(float min) {
        mCustomAxisMin = true;
        mAxisMinValue = min;
    }

    // Read by BarChart (another package).

    public int getTextColor() {
        return mTextColor;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public float getYOffset() {
        return mYOffset;
    }

    public AxisValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public float getGranularity() {
        return mGranularity;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    /** The axis maximum that was set, or dataMax when none was. */
    public float getAxisMax(float dataMax) {
        return mCustomAxisMax ? mAxisMaxValue : dataMax;
    }

    /** The axis minimum that was set, or dataMin when none was. */
    public float getAxisMin(float dataMin) {
        return mCustomAxisMin ? mAxisMinValue : dataMin;
    }
}
