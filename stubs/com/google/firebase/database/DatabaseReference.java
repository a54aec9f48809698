// Stand-in for Firebase Realtime Database: a location in the in-memory tree, with writes.
// Writes apply at once; completion callbacks come later on the main thread.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each reference is a segment path; child appends the split segments, and every write becomes a
 * map of absolute path to plain value handed to Store.clientWrite.
 */
public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path, new Params());
    }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(Store.split(pathString));
        return new DatabaseReference(p);
    }

    public DatabaseReference push() {
        return child(Store.pushKey());
    }

    /** Last path segment; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(new ArrayList<>(path.subList(0, path.size() - 1)));
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(new ArrayList<String>());
    }

    public Task<Void> setValue(Object value) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        setValue(value, new CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                // The task succeeds even when error is non-null, unlike Firebase, whose task fails
                // with that error.
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    public void setValue(Object value, CompletionListener listener) {
        Map<List<String>, Object> updates = new LinkedHashMap<>();
        updates.put(path, Mapper.toPlain(value, Store.now()));
        Store.clientWrite(updates, this, listener);
    }

    /** Each key may be a relative path of several segments; a null value removes that child. */
    public void updateChildren(Map<String, Object> children, CompletionListener listener) {
        long now = Store.now();
        Map<List<String>, Object> updates = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children.entrySet()) {
            List<String> p = new ArrayList<>(path);
            p.addAll(Store.split(e.getKey()));
            updates.put(p, Mapper.toPlain(e.getValue(), now));
        }
        Store.clientWrite(updates, this, listener);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    public void runTransaction(Transaction.Handler handler) {
        Store.runTransaction(this, handler);
    }

    @Override
    public String toString() {
        return "/" + Store.join(path);
    }
}
