/*
 * Picks the activity's theme style from the stored theme preference value.
 */
package jp.norrilor.brits.android.filer.util;

import android.app.Activity;

import jp.norrilor.brits.android.filer.app.R;

public class ThemeUtils {

    /**
     * theme is a value of theme_values: 1 is the dark theme, anything else the light one. Call it
     * before super.onCreate.
     */
    public static void applyTheme(Activity activity, int theme) {
        activity.setTheme(theme == 1 ? R.style.AppTheme_Dark : R.style.AppTheme);
    }
}
