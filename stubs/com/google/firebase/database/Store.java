// Stand-in for Firebase Realtime Database: the one in-memory tree of this process, its listeners
// and server triggers. The tree is persistent (a write copies the maps along its path, so
// snapshots can share the rest). All access holds the Store.class lock; every listener and
// completion callback is posted to the main thread, never run inside the calling method.
// Created on first use: loads seed.json (beside this class) and calls Backend.install() once.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

final class Store {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static boolean created;
    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();
    private static final List<Trigger> triggers = new ArrayList<>();
    private static final Random random = new Random();
    private static long lastPushTime = -1;
    private static final int[] lastRandom = new int[12];

    private static final class Registration {
        final List<String> path;
        final Query.Params params;
        final Object listener;
        final boolean child;
        Object last;
        boolean told;
        volatile boolean active = true;

        Registration(Query query, Object listener, boolean child) {
            this.path = query.path;
            this.params = query.params;
            this.listener = listener;
            this.child = child;
        }
    }

    private static final class Trigger {
        final List<String> pattern;
        final ServerDatabase.Trigger trigger;

        Trigger(List<String> pattern, ServerDatabase.Trigger trigger) {
            this.pattern = pattern;
            this.trigger = trigger;
        }
    }

    private Store() {
    }

    private static void ensure() {
        if (created) return;
        created = true;
        root = loadSeed();
        com.google.firebase.functions.Backend.install();
    }

    // ---- paths ----

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    static String join(List<String> path) {
        StringBuilder sb = new StringBuilder();
        for (String s : path) sb.append(sb.length() == 0 ? "" : "/").append(s);
        return sb.toString();
    }

    private static String key(List<String> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /** 20 characters: 8 of time, 12 random (incremented within one millisecond), so keys sort by creation. */
    static synchronized String pushKey() {
        long time = now();
        if (time <= lastPushTime) {
            time = lastPushTime;
            int i = lastRandom.length - 1;
            for (; i >= 0 && lastRandom[i] == 63; i--) lastRandom[i] = 0;
            if (i >= 0) lastRandom[i]++;
        } else {
            lastPushTime = time;
            for (int i = 0; i < lastRandom.length; i++) lastRandom[i] = random.nextInt(64);
        }
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, time /= 64) id[i] = PUSH_CHARS.charAt((int) (time % 64));
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(id);
    }

    // ---- tree ----

    private static Object node(Object n, List<String> path) {
        for (String s : path) n = n instanceof Map ? ((Map<?, ?>) n).get(s) : null;
        return n;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object n, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> copy = n instanceof TreeMap ? new TreeMap<>((TreeMap<String, Object>) n) : Mapper.newMap();
        Object child = put(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i));
        else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    static synchronized Object get(String path) {
        ensure();
        return Mapper.copy(node(root, split(path)));
    }

    static synchronized void write(Map<List<String>, Object> updates, boolean client) {
        ensure();
        Object before = root;
        for (Map.Entry<List<String>, Object> e : updates.entrySet()) root = put(root, e.getKey(), 0, e.getValue());
        if (client) fireTriggers(before, root, updates.keySet());
        for (Registration r : new ArrayList<>(registrations)) {
            for (List<String> p : updates.keySet()) {
                if (r.active && related(r.path, p)) {
                    refresh(r);
                    break;
                }
            }
        }
    }

    /**
     * The completion listener always gets a null error here because no security rules are checked;
     * the real SDK can report errors such as permission denied.
     */
    static void clientWrite(Map<List<String>, Object> updates, final DatabaseReference ref,
                            final DatabaseReference.CompletionListener listener) {
        write(updates, true);
        if (listener != null) post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, ref);
            }
        });
    }

    static synchronized long increment(String path, long delta) {
        ensure();
        Object current = node(root, split(path));
        long value = (current instanceof Number ? ((Number) current).longValue() : 0) + delta;
        Map<List<String>, Object> updates = new LinkedHashMap<>();
        updates.put(split(path), value);
        write(updates, false);
        return value;
    }

    static synchronized void reset() {
        ensure();
        for (Registration r : registrations) r.active = false;
        registrations.clear();
        root = loadSeed();
    }

    // ---- triggers ----

    static synchronized void addTrigger(String pattern, ServerDatabase.Trigger trigger) {
        ensure();
        triggers.add(new Trigger(split(pattern), trigger));
    }

    private static void fireTriggers(Object before, Object after, Set<List<String>> written) {
        for (Trigger t : new ArrayList<>(triggers)) {
            Set<String> created = new LinkedHashSet<>();
            for (List<String> p : written) {
                Set<String> old = new LinkedHashSet<>();
                collect(before, t.pattern, 0, p, "", old);
                collect(after, t.pattern, 0, p, "", created);
                created.removeAll(old);
            }
            for (String path : created) t.trigger.onCreate(path, Mapper.copy(node(after, split(path))));
        }
    }

    /** Paths of existing nodes matching pattern ("*" = any key) that lie on or under the written path. */
    private static void collect(Object n, List<String> pattern, int i, List<String> written, String prefix, Set<String> out) {
        if (n == null) return;
        if (i == pattern.size()) {
            out.add(prefix);
            return;
        }
        if (!(n instanceof Map)) return;
        String want = pattern.get(i);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) n).entrySet()) {
            String k = (String) e.getKey();
            if ((want.equals("*") || want.equals(k)) && (i >= written.size() || written.get(i).equals(k)))
                collect(e.getValue(), pattern, i + 1, written, prefix + "/" + k, out);
        }
    }

    // ---- queries ----

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** Firebase child order: null, false, true, numbers, strings, objects. */
    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static Object evaluate(Object n, Query.Params p) {
        if (p.isDefault()) return n;
        boolean filtered = p.hasStart || p.hasEnd || p.first > 0 || p.last > 0;
        if (!(n instanceof Map)) return filtered ? null : n;
        final boolean byKey = p.orderBy == null || "$key".equals(p.orderBy);
        final List<String> child = byKey ? null : split(p.orderBy);
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) n).entrySet());
        if (!byKey) {
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int c = compareValues(node(a.getValue(), child), node(b.getValue(), child));
                    return c != 0 ? c : Mapper.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> e : entries) {
            Object v = byKey ? e.getKey() : node(e.getValue(), child);
            if (p.hasStart && compareBound(v, p.start, byKey) < 0) continue;
            if (p.hasEnd && compareBound(v, p.end, byKey) > 0) continue;
            kept.add(e);
        }
        if (p.first > 0 && kept.size() > p.first) kept = kept.subList(0, p.first);
        if (p.last > 0 && kept.size() > p.last) kept = kept.subList(kept.size() - p.last, kept.size());
        if (kept.isEmpty()) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kept) out.put(e.getKey(), e.getValue());
        return out;
    }

    private static int compareBound(Object v, Object bound, boolean byKey) {
        // A numeric bound under key order is compared as its decimal text, so startAt(3) compares
        // keys against "3.0"; the real SDK rejects non-string bounds with orderByKey.
        if (byKey) return Mapper.KEY_ORDER.compare((String) v, bound.toString());
        return compareValues(v, bound);
    }

    // ---- listeners ----

    static synchronized void addSingle(Query query, final ValueEventListener listener) {
        ensure();
        final DataSnapshot snapshot = new DataSnapshot(key(query.path), evaluate(node(root, query.path), query.params));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    static synchronized void addListener(Query query, Object listener, boolean child) {
        ensure();
        Registration r = new Registration(query, listener, child);
        r.last = new LinkedHashMap<String, Object>();
        registrations.add(r);
        refresh(r);
    }

    /** Matches path, listener and kind; parameters too unless removed through a plain location. */
    static synchronized void removeListener(Query query, Object listener, boolean child) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.listener == listener && r.child == child && r.path.equals(query.path)
                    && (query.params.isDefault() || r.params.id().equals(query.params.id()))) {
                r.active = false;
                it.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void refresh(final Registration r) {
        final Object result = evaluate(node(root, r.path), r.params);
        final String key = key(r.path);
        if (!r.child) {
            if (r.told && Objects.equals(result, r.last)) return;
            r.told = true;
            r.last = result;
            post(new Runnable() {
                @Override
                public void run() {
                    if (r.active) ((ValueEventListener) r.listener).onDataChange(new DataSnapshot(key, result));
                }
            });
            return;
        }
        Map<String, Object> before = (Map<String, Object>) r.last;
        Map<String, Object> now = new LinkedHashMap<>();
        if (result instanceof Map) now.putAll((Map<String, Object>) result);
        r.last = now;
        final ChildEventListener l = (ChildEventListener) r.listener;
        final List<Runnable> events = new ArrayList<>();
        for (final Map.Entry<String, Object> e : before.entrySet()) {
            if (!now.containsKey(e.getKey())) events.add(new Runnable() {
                @Override
                public void run() {
                    l.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue()));
                }
            });
        }
        String previous = null;
        for (final Map.Entry<String, Object> e : now.entrySet()) {
            final String prev = previous;
            final boolean added = !before.containsKey(e.getKey());
            // Only added, changed and removed events come from this diff, and onChildMoved is
            // never called, though the real SDK calls it when a child's position in the query
            // order changes.
            if (added || !Objects.equals(before.get(e.getKey()), e.getValue())) events.add(new Runnable() {
                @Override
                public void run() {
                    DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                    if (added) l.onChildAdded(s, prev);
                    else l.onChildChanged(s, prev);
                }
            });
            previous = e.getKey();
        }
        if (!events.isEmpty()) post(new Runnable() {
            @Override
            public void run() {
                for (Runnable event : events) {
                    if (!r.active) return;
                    event.run();
                }
            }
        });
    }

    // ---- transactions ----

    static void runTransaction(final DatabaseReference ref, final Transaction.Handler handler) {
        post(new Runnable() {
            @Override
            public void run() {
                DatabaseError error = null;
                boolean committed = false;
                Object after;
                synchronized (Store.class) {
                    ensure();
                    MutableData data = new MutableData(ref.getKey(), node(root, ref.path));
                    try {
                        // doTransaction runs exactly once here, on the main thread, with the
                        // stored value; the real SDK may run it several times on a background
                        // thread, first with a cached value that can be null.
                        Transaction.Result result = handler.doTransaction(data);
                        if (result != null && result.success) {
                            Map<List<String>, Object> updates = new LinkedHashMap<>();
                            updates.put(ref.path, result.data.value);
                            write(updates, true);
                            committed = true;
                        }
                    } catch (RuntimeException e) {
                        error = new DatabaseError("Transaction failed: " + e);
                    }
                    after = node(root, ref.path);
                }
                handler.onComplete(error, committed, new DataSnapshot(ref.getKey(), after));
            }
        });
    }

    // ---- seed and main thread ----

    private static Object loadSeed() {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("com/google/firebase/database/seed.json is not on the classpath");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Can't read seed.json", e);
        }
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL) return null;
        if (json instanceof Number) return Mapper.toPlain(json, 0);
        if (!(json instanceof JSONObject) && !(json instanceof JSONArray)) return json;
        TreeMap<String, Object> out = Mapper.newMap();
        if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                Object v = fromJson(((JSONArray) json).get(i));
                if (v != null) out.put(String.valueOf(i), v);
            }
        } else {
            for (Iterator<String> it = ((JSONObject) json).keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = fromJson(((JSONObject) json).get(k));
                if (v != null) out.put(k, v);
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
