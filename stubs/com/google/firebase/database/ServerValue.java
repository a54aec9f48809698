// Stand-in for Firebase Realtime Database: placeholder values the database resolves when it stores them.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    /** Replaced by the database's current time in milliseconds wherever it appears in a written value. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
