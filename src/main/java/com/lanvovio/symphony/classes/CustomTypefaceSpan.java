/*
 * Both the drawing hook and the measuring hook call the same apply, so text is measured in the
 * same font it is drawn with, and widths match what appears.
 */
package com.lanvovio.symphony.classes;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that draws and measures its text in the given Typeface (such as a font loaded from assets).
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        apply(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        // A null typeface leaves the paint as it was.
        if (typeface == null) {
            return;
        }

        // A bold or italic style already on the paint that the typeface lacks is kept by faking it.
        Typeface old = paint.getTypeface();
        int oldStyle = (old == null) ? 0 : old.getStyle();
        // Example: an old bold-italic style (3) over a plain typeface (0) gives fake 3, so both
        // bold and italic are faked. Over a bold typeface (1) it gives 2, and only italic is
        // faked.
        int fake = oldStyle & ~typeface.getStyle();

        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }
}
