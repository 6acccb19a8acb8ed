// Stand-in for com.github.mikephil.charting.formatter.AxisValueFormatter (MPAndroidChart 3.0.0-beta1),
// which no registry serves: turns an axis position into its label text.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface AxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);

    int getDecimalDigits();
}
