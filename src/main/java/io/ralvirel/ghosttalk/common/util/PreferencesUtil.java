/*
 * Reads and writes typed values in one private preferences file opened through the application
 * context. Reads return the default when the key is absent. Writes choose the putter from the
 * value's runtime type, remove the key when the value is null, and commit at once.
 */
package io.ralvirel.ghosttalk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed preferences in the same "ghosttalk" file CommonUtil uses. The type of the default (or of
 * the saved value) picks the stored type: Long, Integer, Boolean, Float or String.
 */
public class PreferencesUtil {

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("ghosttalk", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getData(Context context, String key, T defaultValue) {
        SharedPreferences pref = getPreferences(context);
        // Without this check, a key saved under a different type could be read with the wrong
        // getter.
        if (!pref.contains(key)) {
            return defaultValue;
        }
        if (defaultValue instanceof Long) {
            return (T) Long.valueOf(pref.getLong(key, (Long) defaultValue));
        } else if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(pref.getInt(key, (Integer) defaultValue));
        } else if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(pref.getBoolean(key, (Boolean) defaultValue));
        } else if (defaultValue instanceof Float) {
            return (T) Float.valueOf(pref.getFloat(key, (Float) defaultValue));
        }
        // Any default that is not Long, Integer, Boolean or Float reaches this line. A null
        // default passes null, and any other type fails the String cast with a ClassCastException.
        return (T) pref.getString(key, (String) defaultValue);
    }

    public static void saveData(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value == null) {
            // Saving null deletes the key, so a later getData returns its default.
            editor.remove(key);
        } else {
            // Types not handled above are stored as text through toString.
            editor.putString(key, value.toString());
        }
        // commit writes synchronously on the calling thread; its success result is not used.
        editor.commit();
    }
}
