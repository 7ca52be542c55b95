/*
 * Writes info-level messages to the Android log under one fixed tag, which the tests read back.
 */
package com.garvalio.fm.core;

import android.util.Log;

public final class FmLog {
    private static final String TAG = "fm";

    public static void i(String message) {
        Log.i(TAG, message);
    }
}
