/*
 * get() lazily creates one shared instance on its first call; @MainThread marks it for use only on
 * the UI thread.
 */
package io.ralvirel.ghosttalk.database;

import androidx.annotation.MainThread;

public class CommonDatabase {

    private static CommonDatabase instance;

    @MainThread
    public static CommonDatabase get() {
        if (instance == null) {
            instance = new CommonDatabase();
        }

        return instance;
    }

    public CommonDatabase() {

    }

}
