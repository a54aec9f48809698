// Stand-in for Firebase Realtime Database, server side: synchronous access to the same in-memory
// database for the functions stand-in (com.google.firebase.functions.Backend) and for tests.
// Values in and out are plain: Map<String,Object> (key-ordered), String, Long, Double, Boolean;
// writes take the same values as DatabaseReference.setValue (maps, lists, objects,
// ServerValue.TIMESTAMP) and tell client listeners (later, on the main thread) like any write.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ServerDatabase {
    /** Called synchronously when a client write creates a node matching the trigger's pattern. */
    public interface Trigger {
        void onCreate(String path, Object value);
    }

    private ServerDatabase() {
    }

    /** Copy of the value at path, null if absent. */
    public static Object get(String path) {
        return Store.get(path);
    }

    /** Replaces the value at path; null removes it. */
    public static void set(String path, Object value) {
        Map<List<String>, Object> updates = new LinkedHashMap<>();
        updates.put(Store.split(path), Mapper.toPlain(value, Store.now()));
        Store.write(updates, false);
    }

    /** Sets each child; keys may be relative paths of several segments, null values remove. */
    public static void update(String path, Map<String, Object> children) {
        long now = Store.now();
        Map<List<String>, Object> updates = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children.entrySet()) {
            List<String> p = new ArrayList<>(Store.split(path));
            p.addAll(Store.split(e.getKey()));
            updates.put(p, Mapper.toPlain(e.getValue(), now));
        }
        Store.write(updates, false);
    }

    /** Atomically adds delta to the number at path (absent counts as 0); returns the new value. */
    public static long increment(String path, long delta) {
        return Store.increment(path, delta);
    }

    /** A new key like DatabaseReference.push(): unique, sorting by creation time. */
    public static String pushKey() {
        return Store.pushKey();
    }

    /** Drops all data and listeners and reloads seed.json; registered triggers stay. */
    public static void reset() {
        Store.reset();
    }

    // pattern: a path whose segments may be "*" (any key), e.g. "/*/threads/*/messages/*".
    public static void addTrigger(String pattern, Trigger trigger) {
        Store.addTrigger(pattern, trigger);
    }
}
