// Stand-in for com.github.mikephil.charting.components.YAxis (MPAndroidChart 3.0.0-beta1), which no
// registry serves: a left or right value axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
