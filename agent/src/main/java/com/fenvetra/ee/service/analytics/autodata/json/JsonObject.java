/*
 * Builds JSON object text from string keys mapped to values of the six classes in
 * JsonConstants.supportedTypes. put checks the value's class and stores the pair in a
 * LinkedHashMap. getJson walks that map and writes each entry through the matching append overload
 * into a builder that it recreates on every call. Each overload first calls
 * appendFieldSeparatorIfNecessary, which depends on the jsonObjectEmpty flag that getJson resets,
 * and then addKeyAndSeparator, so entries render as "key":value joined by a comma and a space.
 * Nested objects and arrays are rendered through their own getJson.
 */
package com.fenvetra.ee.service.analytics.autodata.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple JSON object serializer. Uses specific format for supported classes and escapes string keys and values.
 */
public class JsonObject {
    private static final String OBJECT_BEGIN = "{";
    private static final String OBJECT_END = "}";
    private static final String KEY_VALUE_SEPARATOR = ":";

    private static final String STRING_DELIMITER = "\"";

    static final String ERROR_MSG = "JsonObject does not support values of type";
    private StringBuilder builder;
    /**
     * Output follows insertion order; putting an existing key again replaces its value but keeps
     * the position it had first.
     */
    private Map<String, Object> objectElements = new LinkedHashMap<String, Object>();

    /**
     * Stays true until the first entry is written, so only later entries get the ", " prefix;
     * putting a=1 then b=2 renders {"a":1, "b":2}, with no space after either colon.
     */
    private boolean jsonObjectEmpty;

    public void put(String key, Object value) {
        // A null value throws NullPointerException from getClass, so absent values must be
        // replaced before put, as JsonUtility does with its placeholder.
        if (JsonConstants.supportedTypes.contains(value.getClass())) {
            objectElements.put(key, value);
        } else {
            throw new IllegalArgumentException(String.format("%s [%s]", ERROR_MSG, value.getClass()));
        }
    }

    private void append(String key, String value) {
        appendFieldSeparatorIfNecessary();
        addKeyAndSeparator(key);
        builder.append(STRING_DELIMITER);
        builder.append(escape(value));
        builder.append(STRING_DELIMITER);
    }

    private static String escape(String value) {
        // Values are never null here because put dereferences them, but keys can be; StringBuilder
        // then writes the text null, so a null key comes out as "null".
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': escaped.append("\\\""); break;
                case '\\': escaped.append("\\\\"); break;
                case '\n': escaped.append("\\n"); break;
                case '\r': escaped.append("\\r"); break;
                case '\t': escaped.append("\\t"); break;
                case '\b': escaped.append("\\b"); break;
                case '\f': escaped.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        escaped.append(String.format("\\u%04x", (int) c));
                    } else {
                        escaped.append(c);
                    }
            }
        }
        return escaped.toString();
    }

    private void append(String key, Integer value) {
        appendFieldSeparatorIfNecessary();
        addKeyAndSeparator(key);
        builder.append(value);
    }

    private void append(String key, Long value) {
        appendFieldSeparatorIfNecessary();
        addKeyAndSeparator(key);
        builder.append(value);
    }

    private void append(String key, Boolean value) {
        appendFieldSeparatorIfNecessary();
        addKeyAndSeparator(key);
        builder.append(value);
    }

    private void append(String key, JsonObject value) {
        appendFieldSeparatorIfNecessary();
        addKeyAndSeparator(key);
        builder.append(value.getJson());
    }

    private void append(String key, JsonArray value) {
        appendFieldSeparatorIfNecessary();
        addKeyAndSeparator(key);
        builder.append(value.getJson());
    }

    private void addKeyAndSeparator(String key) {
        builder.append(STRING_DELIMITER);
        builder.append(escape(key));
        builder.append(STRING_DELIMITER);
        builder.append(KEY_VALUE_SEPARATOR);
    }

    private void appendFieldSeparatorIfNecessary() {
        if (jsonObjectEmpty) {
            jsonObjectEmpty = false;
        } else {
            builder.append(JsonConstants.ELEMENT_SEPARATOR);
            builder.append(JsonConstants.ELEMENT_SPACER);
        }
    }


    public String getJson() {
        // A fresh builder and flag on every call mean getJson can be called repeatedly and always
        // reflects the current map; an empty map renders as {}.
        builder = new StringBuilder();
        jsonObjectEmpty = true;
        builder.append(OBJECT_BEGIN);

        for (Map.Entry<String,Object> entry : objectElements.entrySet()) {
            Object value = entry.getValue();
            Object key = entry.getKey();

            if (value instanceof String) {
                append((String) key, (String) value);
            } else if (value instanceof Integer) {
                append((String) key, (Integer) value);
            } else if (value instanceof Long) {
                append((String) key, (Long) value);
            } else if (value instanceof Boolean) {
                append((String) key, (Boolean) value);
            } else if (value instanceof JsonObject) {
                append((String) key, (JsonObject) value);
            } else if (value instanceof JsonArray) {
                append((String) key, (JsonArray) value);
            } else {
                throw new IllegalStateException(String.format("%s [%s]", ERROR_MSG, value.getClass()));
            }
        }

        builder.append(OBJECT_END);

        return builder.toString();
    }

}
