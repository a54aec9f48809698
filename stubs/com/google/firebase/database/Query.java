// Stand-in for Firebase Realtime Database: a location plus ordering/range/limit parameters, and
// the listener registration calls. Parameters combine in any order; each call returns a new Query.
package com.google.firebase.database;

import java.util.List;

public class Query {
    final List<String> path;
    final Params params;

    Query(List<String> path, Params params) {
        this.path = path;
        this.params = params;
    }

    /** Query parameters; orderBy is null (by key, the default), "$key", or a child path. */
    static final class Params implements Cloneable {
        String orderBy;
        boolean hasStart, hasEnd;
        Object start, end;
        int first, last;

        boolean isDefault() {
            return orderBy == null && !hasStart && !hasEnd && first == 0 && last == 0;
        }

        String id() {
            return orderBy + "|" + (hasStart ? start : "") + "|" + (hasEnd ? end : "") + "|" + first + "|" + last;
        }

        Params copy() {
            try {
                return (Params) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Query with(Params p) {
        return new Query(path, p);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public void keepSynced(boolean keepSynced) {
        // everything is in memory: nothing to keep
    }

    /**
     * Calling an orderBy method again here just replaces the earlier order, whereas the real SDK
     * throws IllegalArgumentException when a query combines two orderBy calls.
     */
    public Query orderByChild(String childPath) {
        Params p = params.copy();
        p.orderBy = Store.join(Store.split(childPath));
        return with(p);
    }

    public Query orderByKey() {
        Params p = params.copy();
        p.orderBy = "$key";
        return with(p);
    }

    public Query startAt(String value) {
        return bound(value, true, false);
    }

    public Query startAt(double value) {
        return bound(value, true, false);
    }

    public Query endAt(String value) {
        return bound(value, false, true);
    }

    public Query endAt(double value) {
        return bound(value, false, true);
    }

    public Query equalTo(String value) {
        return bound(value, true, true);
    }

    public Query equalTo(double value) {
        return bound(value, true, true);
    }

    private Query bound(Object value, boolean start, boolean end) {
        Params p = params.copy();
        if (start) {
            p.hasStart = true;
            p.start = value;
        }
        if (end) {
            p.hasEnd = true;
            p.end = value;
        }
        return with(p);
    }

    /**
     * Limits are stored unchecked, and zero or less means no limit; the real SDK throws for a
     * limit that is not positive or when a second limit is set.
     */
    public Query limitToFirst(int limit) {
        Params p = params.copy();
        p.first = limit;
        return with(p);
    }

    public Query limitToLast(int limit) {
        Params p = params.copy();
        p.last = limit;
        return with(p);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Store.addSingle(this, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Store.addListener(this, listener, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Store.addListener(this, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Store.removeListener(this, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        Store.removeListener(this, listener, true);
    }
}
