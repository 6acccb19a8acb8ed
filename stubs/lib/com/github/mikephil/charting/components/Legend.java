// Stand-in for com.github.mikephil.charting.components.Legend (MPAndroidChart 3.0.0-beta1), which no
// registry serves. The settings are kept; the stand-in chart draws no legend.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class Legend {

    public enum LegendPosition {
        /**
         * This is the only value here; MPAndroidChart's enum also has other positions, such as
         * BELOW_CHART_LEFT.
         */
        LEFT_OF_CHART
    }

    private LegendPosition mPosition = LegendPosition.LEFT_OF_CHART;
    private int mTextColor = Color.BLACK;
    private int[] mCustomColors;
    private String[] mCustomLabels;

    public void setPosition(LegendPosition position) {
        mPosition = position;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setCustom(int[] colors, String[] labels) {
        mCustomColors = colors;
        mCustomLabels = labels;
    }
}
