// Stand-in for Firebase Realtime Database: the value a transaction handler reads and replaces.
package com.google.firebase.database;

public class MutableData {
    private final String key;
    Object value; // plain value (see Mapper)

    MutableData(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return Mapper.toClient(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return Mapper.fromPlain(value, valueType);
    }

    public void setValue(Object newValue) {
        value = Mapper.toPlain(newValue, Store.now());
    }
}
