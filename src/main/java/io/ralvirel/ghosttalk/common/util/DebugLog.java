/*
 * Writes debug and error messages to logcat under one shared tag.
 */
package io.ralvirel.ghosttalk.common.util;

import android.util.Log;

/**
 * App log with one fixed tag.
 */
public class DebugLog {
    private static final String TAG = "GhostTalk";

    public static void d(String message) {
        // String.valueOf turns a null message into the text "null".
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
