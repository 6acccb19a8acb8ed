// Stand-in for com.github.mikephil.charting.listener.OnChartValueSelectedListener (MPAndroidChart
// 3.0.0-beta1), which no registry serves: told which bar a tap selected, or that it hit no bar.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
