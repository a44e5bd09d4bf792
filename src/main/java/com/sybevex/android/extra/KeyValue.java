package com.sybevex.android.extra;

/**
 * A key and a value, carried as an intent extra by Notify.notify.
 */
public class KeyValue {
    private final String key;
    private final Object value;

    private KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public static KeyValue create(String key, Object value) {
        return new KeyValue(key, value);
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
