/*
 * Static helpers that read theme attributes through a Context. Colours come from
 * obtainStyledAttributes on a one-attribute array, and theme ids come from Theme.resolveAttribute.
 * resolveTheme wraps a context so that later lookups also see the overlay theme. The getters
 * expect a context that is already themed, such as one from resolveTheme.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from a context's theme attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour that the theme attribute attr holds, or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        // The TypedArray goes back to its shared pool here and must not be read afterwards.
        a.recycle();
        return color;
    }

    /**
     * The resource id of the theme that the theme attribute attr names, or 0 when it names none.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context with the theme themeResId laid over its own theme.
     */
    static Context resolveTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour (android:textColorPrimary, its default state).
     */
    static int getTextPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour faded by the theme's android:disabledAlpha, for controls that are switched off.
     */
    static int getTintedColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // When the theme lacks the attribute the factor is 1, which leaves the colour unchanged.
        float alpha = a.getFloat(0, 1f);
        a.recycle();
        // The RGB bits are kept and only the alpha byte is scaled: 0xFF336699 with a factor of 0.5
        // gives round(255 × 0.5) = 128, so the result is 0x80336699.
        return (color & 0x00ffffff) | (Math.round(Color.alpha(color) * alpha) << 24);
    }
}
