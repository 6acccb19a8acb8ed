// Stand-in for com.github.mikephil.charting.charts.BarChart (MPAndroidChart 3.0.0-beta1), which no
// registry serves. A plain View: it keeps the data and settings it is given, draws the stacked bars
// (segment colours from each data set) with the left-axis range, the left-axis labels and the X labels
// from the X axis formatter, and reports a tap on a bar to the OnChartValueSelectedListener.
// There is no zooming, scrolling, legend or value text.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;
import java.util.Locale;

public class BarChart extends View {

    private BarData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    /**
     * Never drawn here, although MPAndroidChart draws the right axis as well unless it is
     * disabled.
     */
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private String mDescription = "Description";
    /**
     * Defaults to true here, so the grey background shows unless switched off; in MPAndroidChart
     * the grid background defaults to false.
     */
    private boolean mDrawGridBackground = true;
    private boolean mScaleEnabled = true;
    private boolean mHighlightFullBarEnabled = false;
    private float mVisibleXRangeMinimum;
    private OnChartValueSelectedListener mListener;

    /** Fraction of the bar heights drawn, animated by animateY. */
    private float mPhaseY = 1f;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mContent = new RectF();
    private final RectF mBar = new RectF();

    /**
     * Only the layout-inflation constructor exists here; MPAndroidChart also offers
     * BarChart(Context) for creating the chart in code.
     */
    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarPaint.setStyle(Paint.Style.FILL);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(dp(1f));
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    public void setDescription(String description) {
        mDescription = description;
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** Kept only: the stand-in never zooms. */
    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        mHighlightFullBarEnabled = enabled;
    }

    /** Kept only: the stand-in always shows the whole X range. */
    public void setVisibleXRangeMinimum(float minXRange) {
        mVisibleXRangeMinimum = minXRange;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mListener = listener;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** The highest X value of the data plus half a bar width (0 without data). */
    public float getXChartMax() {
        return xRange()[1];
    }

    /** Grows the bars from the bottom over the given time. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    // ---- data ranges ----

    /** {min, max} of the X values, widened by half a bar on each side; {0, 0} without data. */
    private float[] xRange() {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        if (mData != null) {
            for (IBarDataSet set : mData.getDataSets()) {
                if (!(set instanceof BarDataSet)) {
                    continue;
                }
                for (BarEntry e : ((BarDataSet) set).getValues()) {
                    min = Math.min(min, e.getX());
                    max = Math.max(max, e.getX());
                }
            }
        }
        if (min > max) {
            return new float[] { 0f, 0f };
        }
        float half = mData.getBarWidth() / 2f;
        return new float[] { min - half, max + half };
    }

    /** {min, max} of the left axis: the values set on it, or 0 to the highest bar. */
    private float[] yRange() {
        float dataMax = 0f;
        if (mData != null) {
            for (IBarDataSet set : mData.getDataSets()) {
                if (set != null) {
                    dataMax = Math.max(dataMax, set.getYMax());
                }
            }
        }
        float min = mAxisLeft.getAxisMin(0f);
        float max = mAxisLeft.getAxisMax(dataMax);
        if (max <= min) {
            max = min + 1f;
        }
        return new float[] { min, max };
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Sets the content rectangle: the area inside the axis labels. */
    private void computeContent(float yMin, float yMax) {
        mTextPaint.setTextSize(dp(mAxisLeft.getTextSize()));
        float labelWidth = Math.max(mTextPaint.measureText(formatY(yMin, yMax - yMin)),
                mTextPaint.measureText(formatY(yMax, yMax - yMin)));
        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        float xLabelHeight = mTextPaint.getFontSpacing() + dp(mXAxis.getYOffset());
        mContent.set(getPaddingLeft() + labelWidth + dp(8f),
                getPaddingTop() + dp(8f),
                getWidth() - getPaddingRight() - dp(8f),
                getHeight() - getPaddingBottom() - xLabelHeight - dp(4f));
    }

    private float pixelX(float x, float xMin, float xMax) {
        float span = xMax - xMin;
        if (span <= 0f) {
            return mContent.centerX();
        }
        return mContent.left + (x - xMin) / span * mContent.width();
    }

    private float pixelY(float y, float yMin, float yMax) {
        return mContent.bottom - (y - yMin) / (yMax - yMin) * mContent.height();
    }

    private String formatY(float value, float range) {
        AxisValueFormatter formatter = mAxisLeft.getValueFormatter();
        if (formatter != null) {
            return formatter.getFormattedValue(value, mAxisLeft);
        }
        int labelCount = Math.max(2, mAxisLeft.getLabelCount());
        return String.format(Locale.getDefault(), range / (labelCount - 1) >= 1f ? "%.0f" : "%.1f", value);
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data set, the axes and the description are still drawn over an empty area;
        // MPAndroidChart instead shows its no-data text until setData is called.
        float[] xr = xRange();
        float[] yr = yRange();
        float xMin = xr[0];
        float xMax = xr[1];
        float yMin = yr[0];
        float yMax = yr[1];
        computeContent(yMin, yMax);
        if (mContent.width() <= 0f || mContent.height() <= 0f) {
            return;
        }

        if (mDrawGridBackground) {
            mBarPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mBarPaint);
        }

        drawYAxis(canvas, yMin, yMax);
        drawXAxis(canvas, xMin, xMax);
        drawBars(canvas, xMin, xMax, yMin, yMax);

        if (mDescription != null && mDescription.length() > 0) {
            mTextPaint.setTextSize(dp(8f));
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, mContent.right, mContent.bottom - dp(4f), mTextPaint);
        }
    }

    /**
     * The labels are labelCount evenly spaced values from the exact minimum to the exact maximum,
     * so with the defaults 0 and a top of 50 give 0, 10, 20, 30, 40, 50; MPAndroidChart rounds its
     * label interval to readable steps and leaves space above the highest bar.
     */
    private void drawYAxis(Canvas canvas, float yMin, float yMax) {
        int labelCount = Math.max(2, mAxisLeft.getLabelCount());
        float step = (yMax - yMin) / (labelCount - 1);
        mTextPaint.setTextSize(dp(mAxisLeft.getTextSize()));
        mTextPaint.setColor(mAxisLeft.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        mLinePaint.setColor(Color.LTGRAY);
        for (int i = 0; i < labelCount; i++) {
            float value = yMin + i * step;
            float y = pixelY(value, yMin, yMax);
            if (mAxisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(mContent.left, y, mContent.right, y, mLinePaint);
            }
            canvas.drawText(formatY(value, yMax - yMin), mContent.left - dp(4f), y + mTextPaint.getTextSize() / 3f, mTextPaint);
        }
        if (mAxisLeft.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(Color.GRAY);
            canvas.drawLine(mContent.left, mContent.top, mContent.left, mContent.bottom, mLinePaint);
        }
    }

    private void drawXAxis(Canvas canvas, float xMin, float xMax) {
        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        mTextPaint.setColor(mXAxis.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(Color.LTGRAY);
        float baseline = mContent.bottom + dp(mXAxis.getYOffset()) + mTextPaint.getTextSize();

        float range = xMax - xMin;
        if (range > 0f) {
            // Labels sit on multiples of an interval that is a multiple of the granularity and
            // gives at most about labelCount labels.
            float granularity = mXAxis.getGranularity();
            float rough = range / Math.max(1, mXAxis.getLabelCount());
            float interval = granularity > 0f ? (float) Math.ceil(rough / granularity) * granularity : rough;
            if (interval <= 0f) {
                interval = granularity > 0f ? granularity : range;
            }
            AxisValueFormatter formatter = mXAxis.getValueFormatter();
            for (double v = Math.ceil(xMin / interval) * interval; v <= xMax; v += interval) {
                float value = (float) v;
                float x = pixelX(value, xMin, xMax);
                if (mXAxis.isDrawGridLinesEnabled()) {
                    canvas.drawLine(x, mContent.top, x, mContent.bottom, mLinePaint);
                }
                String text = formatter != null ? formatter.getFormattedValue(value, mXAxis)
                        : String.format(Locale.getDefault(), "%.0f", value);
                if (text == null) {
                    continue;
                }
                if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                    float half = mTextPaint.measureText(text) / 2f;
                    x = Math.max(half, Math.min(getWidth() - half, x));
                }
                canvas.drawText(text, x, baseline, mTextPaint);
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(Color.GRAY);
            canvas.drawLine(mContent.left, mContent.bottom, mContent.right, mContent.bottom, mLinePaint);
        }
    }

    private void drawBars(Canvas canvas, float xMin, float xMax, float yMin, float yMax) {
        if (mData == null) {
            return;
        }
        float half = mData.getBarWidth() / 2f;
        canvas.save();
        canvas.clipRect(mContent);
        for (IBarDataSet set : mData.getDataSets()) {
            if (!(set instanceof BarDataSet)) {
                continue;
            }
            BarDataSet barSet = (BarDataSet) set;
            for (BarEntry e : barSet.getValues()) {
                float[] values = e.getYVals();
                if (values == null) {
                    continue;
                }
                float left = pixelX(e.getX() - half, xMin, xMax);
                float right = pixelX(e.getX() + half, xMin, xMax);
                float base = 0f;
                for (int i = 0; i < values.length; i++) {
                    float top = base + values[i];
                    mBar.set(left, pixelY(Math.max(yMin, top * mPhaseY), yMin, yMax),
                            right, pixelY(Math.max(yMin, base * mPhaseY), yMin, yMax));
                    mBarPaint.setColor(barSet.getColor(i));
                    canvas.drawRect(mBar, mBarPaint);
                    base = top;
                }
            }
        }
        canvas.restore();
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                // A tap only notifies the listener here; MPAndroidChart also draws a highlight
                // over the selected bar, and a second tap on the same bar reports nothing
                // selected.
                selectAt(event.getX(), event.getY());
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Finds the bar whose column (its width, the whole height of the chart area) holds the point and
     * reports it; a point beside every bar reports nothing selected.
     */
    private void selectAt(float px, float py) {
        if (mListener == null) {
            return;
        }
        float[] xr = xRange();
        float[] yr = yRange();
        computeContent(yr[0], yr[1]);
        if (mData != null && mContent.contains(px, py)) {
            float half = mData.getBarWidth() / 2f;
            List<IBarDataSet> sets = mData.getDataSets();
            for (int s = 0; s < sets.size(); s++) {
                if (!(sets.get(s) instanceof BarDataSet)) {
                    continue;
                }
                for (BarEntry e : ((BarDataSet) sets.get(s)).getValues()) {
                    float left = pixelX(e.getX() - half, xr[0], xr[1]);
                    float right = pixelX(e.getX() + half, xr[0], xr[1]);
                    if (px >= left && px <= right) {
                        int stackIndex = mHighlightFullBarEnabled ? -1 : stackIndexAt(e, py, yr[0], yr[1]);
                        mListener.onValueSelected(e, new Highlight(e.getX(), s, stackIndex));
                        return;
                    }
                }
            }
        }
        mListener.onNothingSelected();
    }

    /** The stack segment at height py, or -1 above the bar. */
    private int stackIndexAt(BarEntry e, float py, float yMin, float yMax) {
        float[] values = e.getYVals();
        if (values == null) {
            return -1;
        }
        float base = 0f;
        for (int i = 0; i < values.length; i++) {
            float top = base + values[i];
            if (py >= pixelY(top, yMin, yMax) && py <= pixelY(base, yMin, yMax)) {
                return i;
            }
            base = top;
        }
        return -1;
    }
}
