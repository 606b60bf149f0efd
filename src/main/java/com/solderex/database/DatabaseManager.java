/*
 * Holds one process-wide DatabaseHelper from ORMLite's OpenHelperManager. init releases any
 * current helper before getting a new one, and getHelper returns null before init and after
 * release.
 */
package com.solderex.database;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class DatabaseManager {

    private static DatabaseHelper helper;

    public static DatabaseHelper getHelper() {
        return helper;
    }

    public static void init(Context context) {
        if (helper != null) {
            release();
        }
        helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }

    public static void release() {
        OpenHelperManager.releaseHelper();
        helper = null;
    }
}
