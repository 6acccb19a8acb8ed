/*
 * Hands out one lazily built instance that holds two fonts. Each font is loaded from assets on its
 * first request and reused afterwards. The lock together with the null checks means each font is
 * loaded only once, even when callers on several threads ask at the same time.
 */
package com.lanvovio.symphony.cache;

import android.graphics.Typeface;

import com.lanvovio.symphony.MyApplication;

/**
 * Caches the app fonts from assets, so each is loaded once. Called from background threads too
 * (the weather thread), so access is synchronized and fonts load through the application context.
 */
public class FontFactory {

    private static final String APP_FONT = "fonts/proximanova_reg.ttf";
    private static final String APP_FONT_SEMIBOLD = "fonts/proximanova_semibold.ttf";

    private static FontFactory instance;

    private Typeface appFont;
    private Typeface appFontSemibold;

    private FontFactory() {
    }

    public static synchronized FontFactory getInstance() {
        if (instance == null) {
            instance = new FontFactory();
        }
        return instance;
    }

    /**
     * The regular app font (fonts/proximanova_reg.ttf).
     */
    public synchronized Typeface getAppFont() {
        if (appFont == null) {
            // Needs MyApplication.onCreate to have run, since it reads the assets through the
            // application context.
            appFont = Typeface.createFromAsset(MyApplication.getAppContext().getAssets(), APP_FONT);
        }
        return appFont;
    }

    /**
     * The semibold app font (fonts/proximanova_semibold.ttf).
     */
    public synchronized Typeface getAppFontSemibold() {
        if (appFontSemibold == null) {
            appFontSemibold = Typeface.createFromAsset(MyApplication.getAppContext().getAssets(), APP_FONT_SEMIBOLD);
        }
        return appFontSemibold;
    }
}
