// Stand-in for com.github.mikephil.charting.components.XAxis (MPAndroidChart 3.0.0-beta1), which no
// registry serves. The stand-in chart always draws the X labels below the bars.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    /**
     * Defaults to BOTTOM and is never read; MPAndroidChart defaults to TOP.
     */
    private XAxisPosition mPosition = XAxisPosition.BOTTOM;
    private boolean mAvoidFirstLastClipping = false;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    /** When set, the first and last labels are moved inside the chart instead of being cut off. */
    public void setAvoidFirstLastClipping(boolean enabled) {
        mAvoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return mAvoidFirstLastClipping;
    }
}
