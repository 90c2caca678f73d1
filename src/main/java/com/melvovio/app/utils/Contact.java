package com.melvovio.app.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of string values, such as a contact, a note or an appearance entry. A key whose value is
 * absent or null counts as missing.
 */
public class Contact {
    private final Map<String, String> properties = new LinkedHashMap<>();

    public Map<String, String> getProperties() {
        return properties;
    }

    public Map<String, String> getFields() {
        return properties;
    }

    public Map<String, String> getAttributes() {
        return properties;
    }

    public boolean has(String key) {
        return properties.get(key) != null;
    }

    public boolean hasField(String key) {
        return has(key);
    }

    public String get(String key) {
        return properties.get(key);
    }

    public String get(String key, String defaultValue) {
        String value = properties.get(key);
        return value == null ? defaultValue : value;
    }

    public String getString(String key) {
        return get(key);
    }

    public String getString(String key, boolean escaped) {
        return get(key);
    }

    public String getString(String key, String defaultValue, boolean escaped) {
        return get(key, defaultValue);
    }

    public void put(String key, String value) {
        properties.put(key, value);
    }
}
