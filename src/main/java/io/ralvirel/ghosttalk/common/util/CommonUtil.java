/*
 * Static helpers shared across screens: showing and hiding the soft keyboard, hiding it when a
 * touch lands on any non-text view of a layout tree, reading an int field by name through
 * reflection, and storing strings in one private SharedPreferences file named "ghosttalk". Each
 * preference method opens that same file from the application context, so a value written by
 * setPrefereceData is read back by either getPrefereceData overload and removed by
 * deletePrefereceData.
 */
package io.ralvirel.ghosttalk.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import java.lang.reflect.Field;

public class CommonUtil {

    /**
     * A null field is ignored. Otherwise a runnable is posted on the field with a 100 ms delay; it
     * gives the field focus first and then asks the input method to show the keyboard for it.
     */
    public static void showKeyboard(final Context context, EditText editText) {
        if(editText == null) return;
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                imm.showSoftInput(editText, 0);
            }
        }, 100);
    }

    /**
     * Clears the view's focus, then asks the input method manager to hide the keyboard attached to
     * the view's window. A null view, such as the result of getCurrentFocus when nothing has
     * focus, is ignored.
     */
    public static void hideKeyboard(final Context context, View view) {
        if(view == null) return;
        view.clearFocus();
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Walks the view tree depth-first and gives every view that is not an EditText or
     * AppCompatEditText a touch listener that hides the keyboard for the activity's focused view.
     * Views added after the call get no listener, and any touch listener already set on a visited
     * view is replaced.
     */
    public static void setOnClickOutside(final Activity activity, View view) {
        if (!(view instanceof EditText) && !(view instanceof AppCompatEditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity, activity.getCurrentFocus());
                    // Returning false leaves the touch unconsumed, so the view's own clicks and
                    // scrolling still work.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);

                setOnClickOutside(activity, innerView);
            }
        }
    }

    /**
     * Looks up a field declared directly on c by name and returns its int value. Any failure, such
     * as a missing name, a non-int type or no access, prints the stack trace and returns -1.
     */
    public static int getResId(String variableName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(variableName);
            // The Field object itself is passed as the target, which getInt ignores only for a
            // static field. For an instance field getInt throws, and the catch below returns -1.
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns null when the key has never been stored or has been deleted.
     */
    public static String getPrefereceData(Context context, String key) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
                "ghosttalk", Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

    public static String getPrefereceData(Context context, String key, String defaultValue) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
                "ghosttalk", Context.MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }

    /**
     * commit writes synchronously on the calling thread before returning, and its boolean result
     * is ignored.
     */
    public static void setPrefereceData(Context context, String key, String value) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
                "ghosttalk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Removing a key that is not present leaves the file unchanged.
     */
    public static void deletePrefereceData(Context context, String key) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
                "ghosttalk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.commit();
    }
}
