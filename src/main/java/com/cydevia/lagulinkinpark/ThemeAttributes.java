/*
 * Static helpers that read one attribute from a context's theme, wrap a context in another theme,
 * and derive active and inactive text colours, the inactive one from the active.
 */
package com.cydevia.lagulinkinpark;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads values of the current theme. */
final class ThemeAttributes {
    private ThemeAttributes() {}

    static int getColor(Context context, int attr) {
        // A one-entry TypedArray, recycled at once because it is pooled and must not be read after
        // recycle().
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // 0, fully transparent, when the theme lacks the attribute.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // 0 when unset, which is never a valid resource id.
        int id = values.getResourceId(0, 0);
        values.recycle();
        return id;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    static int getActiveColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour at half its opacity. */
    static int getInactiveColor(Context context, int activeColor) {
        // Integer division halves alpha: opaque 255 becomes 127, and the colour channels are kept.
        return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
