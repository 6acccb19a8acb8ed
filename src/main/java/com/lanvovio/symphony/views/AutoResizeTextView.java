/*
 * Fits the text to the view's width by stepping the text size down from a remembered maximum.
 * Every change that can alter the fit (new text, typeface, external size or view width) calls
 * resizeText. resizeText measures each line with a copy of the paint and lowers the size one pixel
 * at a time until the widest line fits or the minimum is reached. It then applies the size through
 * super.setTextSize, and the resizing flag keeps that call from being taken as a new maximum.
 */
package com.lanvovio.symphony.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size until the text fits its width (mode strings such as "C-7" or
 * "SPD-3" in a narrow column). The size set in the layout or with setTextSize is the largest size
 * used; shorter text grows back up to it.
 */
public class AutoResizeTextView extends TextView {

    /**
     * The text never shrinks below this size, in sp.
     */
    private static final float MIN_TEXT_SIZE_SP = 8;

    /**
     * maxTextSize and minTextSize are in pixels; resizing is true only while resizeText applies
     * its own size.
     */
    private float maxTextSize;
    private float minTextSize;
    private boolean resizing;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The size from the layout attributes, already in pixels, becomes the first maximum.
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // A size set from outside becomes the new largest size.
        if (!resizing) {
            maxTextSize = getTextSize();
            resizeText();
        }
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        resizeText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change can change whether the text fits, so height-only changes skip the
        // work.
        if (w != oldw) {
            resizeText();
        }
    }

    private void resizeText() {
        // The TextView constructor sets text and typeface before init() has run.
        if (maxTextSize <= 0 || resizing) {
            return;
        }

        int availableWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (availableWidth <= 0) {
            // Not laid out yet; onSizeChanged resizes once the width is known.
            return;
        }

        CharSequence text = getText();
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);

        // Example: maximum 40 px, minimum 24 px, available width 100 px; if the text measures 110
        // at 40, 104 at 39 and 98 at 38, the loop stops at 38. Text wider than 100 even at 24 px
        // stays at 24 px.
        while (size > minTextSize && widestLine(text, paint) > availableWidth) {
            size = Math.max(minTextSize, size - 1);
            paint.setTextSize(size);
        }

        // Skipping an unchanged size avoids a needless layout pass.
        if (size != getTextSize()) {
            resizing = true;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            resizing = false;
        }
    }

    private static float widestLine(CharSequence text, TextPaint paint) {
        float widest = 0;
        if (text == null) {
            return widest;
        }
        for (String line : text.toString().split("\n")) {
            widest = Math.max(widest, paint.measureText(line));
        }
        return widest;
    }
}
