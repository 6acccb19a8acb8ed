/*
 * A ViewPager with a flag that, when false, makes it neither handle nor intercept touches, so
 * swiping can't change the page. Both touch overrides read the same field, and setPagingEnabled
 * can switch it at any time.
 */
package com.lanvovio.symphony.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipe paging can be switched off. AWLActivity turns it off while the progress
 * dialog shows, so the page can't change during a login.
 */
public class WFIViewPager extends ViewPager {

    /**
     * Starts true, so the pager behaves like a plain ViewPager until someone switches paging off.
     */
    private boolean pagingEnabled = true;

    public WFIViewPager(Context context) {
        super(context);
    }

    public WFIViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The && short-circuits: while paging is off the superclass never sees the event and false
        // is returned, so no drag or fling starts.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While paging is off the children still get every touch.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
