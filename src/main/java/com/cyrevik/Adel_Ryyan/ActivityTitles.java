package com.cyrevik.Adel_Ryyan;

import android.content.Context;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * @param index Position of the activity in activity_000_classes
     * @return The activity's <Class>_activity_title string, or "" when there is none
     */
    public static String get(Context c, int index) {
        String[] classes = c.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) return "";

        int id = c.getResources().getIdentifier(classes[index] + "_activity_title", "string", c.getPackageName());
        return id != 0 ? c.getString(id) : "";
    }
}
