// Stand-in for the faba5 Android utils library's RadioGroupUtils: the members this app calls.
package com.faba5.android.utils.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.faba5.android.utils.common.StringUtils;

/** Null-safe view helpers: every method ignores a null view. */
public class RadioGroupUtils {

    public static void setText(TextView v, String text) {
        if (v != null) v.setText(text);
    }

    public static String getText(TextView v) {
        if (v == null) return null;
        CharSequence text = v.getText();
        return text != null ? text.toString() : null;
    }

    /** Trimmed text, or null when nothing is left. */
    public static String normalize(String s) {
        return StringUtils.normalize(s);
    }

    public static void showView(View v, boolean animate) {
        if (v != null) v.setVisibility(View.VISIBLE);
    }

    public static void hideView(View v, boolean collapse) {
        if (v != null) v.setVisibility(collapse ? View.GONE : View.INVISIBLE);
    }

    public static void setCheckedState(CompoundButton b, boolean checked) {
        if (b != null) b.setChecked(checked);
    }

    public static void setEnabledState(View v, boolean enabled) {
        if (v != null) v.setEnabled(enabled);
    }

    public static void setEnabled(View v, boolean enabled) {
        setEnabledState(v, enabled);
    }

    /** Enables or disables each direct child. */
    public static void setChildrenEnabled(ViewGroup g, boolean enabled) {
        if (g == null) return;
        for (int i = 0; i < g.getChildCount(); i++) {
            setEnabledState(g.getChildAt(i), enabled);
        }
    }
}
