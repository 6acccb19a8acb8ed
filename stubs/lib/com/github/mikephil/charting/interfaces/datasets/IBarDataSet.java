// Stand-in for com.github.mikephil.charting.interfaces.datasets.IBarDataSet (MPAndroidChart
// 3.0.0-beta1), which no registry serves. BarDataSet implements it.
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet {

    int getEntryCount();

    /** The highest bar (sum of its stacked values) in the set. */
    float getYMax();
}
