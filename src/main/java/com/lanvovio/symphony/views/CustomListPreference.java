/*
 * Adds no behaviour to ListPreference and exists only as a separate type. It provides just the
 * plain constructor and the (Context, AttributeSet) constructor that XML inflation needs.
 */
package com.lanvovio.symphony.views;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * ListPreference used in the preference XML. SettingsFragment recognises it by exact class and
 * restyles its entries (font and colour); entry values are left unchanged.
 */
public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context) {
        super(context);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
