/*
 * Turns whatever constraints the parent gives into one exact square spec and measures the
 * RelativeLayout with it, so children are laid out inside a square. The side comes from the
 * bounded dimension or dimensions. Only when both are unbounded is the content measured first.
 */
package com.lanvovio.symphony.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that is always measured square (the rings of the main screen, the device list
 * and the vacation screen). The side is the smaller of the width and height it may take.
 */
public class SquareLayout extends RelativeLayout {

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int size;
        if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
            // No limit either way: the content decides, squared to its larger side.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {
            // Only the height is bounded, so the side follows it; for example, an unspecified
            // width with height 300 gives 300 x 300.
            size = height;
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            size = width;
        } else {
            // AT_MOST and EXACTLY are treated alike: width 320 and height 500 give a 320 x 320
            // square.
            size = Math.min(width, height);
        }

        int squareSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        super.onMeasure(squareSpec, squareSpec);
    }
}
