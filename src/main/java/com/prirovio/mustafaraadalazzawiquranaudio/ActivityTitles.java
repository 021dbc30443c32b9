/*
 * Maps a screen's index in R.array.activity_000_classes to its title string, which is looked up by
 * name at run time. An index outside the list falls back to the app name.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.content.Context;

/**
 * Screen titles by index into R.array.activity_000_classes.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the screen at index: the string named after its class with "_activity_title"
     * (Audio295632 gives R.string.Audio295632_activity_title). An index outside the list gives the
     * app's name, which a screen without a title of its own shows.
     */
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return context.getString(R.string.app_name);
        }
        // getIdentifier looks the name up at run time and gives 0 when no such string exists,
        // which getString rejects. So every listed class needs its title string.
        return context.getString(context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName()));
    }
}
