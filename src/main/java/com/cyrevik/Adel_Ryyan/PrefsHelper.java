package com.cyrevik.Adel_Ryyan;

import android.os.Environment;

public final class PrefsHelper {
    private PrefsHelper() {
    }

    /**
     * @return True if external storage is mounted for reading and writing
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The cache keeps its files on external storage, so it is enabled while that is available.
     */
    public static boolean isCacheEnabled() {
        return isStorageAvailable();
    }
}
