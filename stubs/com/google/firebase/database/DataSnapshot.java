// Stand-in for Firebase Realtime Database: an immutable copy of the data at a location (or the
// result of a query), children in query order (by key unless the query orders otherwise).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value; // plain value, never modified

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /** String, Long, Double, Boolean, Map<String,Object> or List<Object>; null when absent. */
    public Object getValue() {
        return Mapper.toClient(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return Mapper.fromPlain(value, valueType);
    }

    public DataSnapshot child(String path) {
        Object node = value;
        List<String> segments = Store.split(path);
        for (String segment : segments)
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        return new DataSnapshot(segments.isEmpty() ? key : segments.get(segments.size() - 1), node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
