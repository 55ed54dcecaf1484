/*
 * Collects values of six accepted types and renders them as JSON array text. add checks each value
 * against the shared JsonConstants.supportedTypes set and stores it in insertion order. getJson
 * then walks the stored list, picks the append overload that matches each element's runtime type,
 * and writes into a builder that it recreates on every call. Each append overload first calls
 * appendFieldSeparatorIfNecessary, which reads and clears the jsonArrayEmpty flag that getJson
 * resets, so the overloads work only while getJson is running. Nested JsonObject and JsonArray
 * values are rendered by calling their own getJson at that point.
 */
package com.fenvetra.ee.service.analytics.autodata.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple JSON array serializer.
 */
public class JsonArray
{

    private static final String STRING_DELIMITER = "\"";
    private static final String ARRAY_BEGIN = "[";
    private static final String ARRAY_END = "]";

    static final String ERROR_MSG = "JsonArray does not support values of type";

    /**
     * A new builder is made on every getJson call, so rendering the same array twice gives the
     * same text instead of adding to earlier output.
     */
    private StringBuilder builder;
    private List<Object> arrayElements = new ArrayList<Object>();

    /**
     * Stays true until the first element is written, so the separator goes only between elements:
     * values 1 and 2 render as [1, 2] with no leading comma.
     */
    private boolean jsonArrayEmpty;

    public void add(Object value)
    {
        // contains matches the exact class, so a subclass of JsonObject or JsonArray is rejected,
        // and a null value fails here with NullPointerException from getClass.
        if (JsonConstants.supportedTypes.contains(value.getClass()))
            arrayElements.add(value);
        else
            throw new IllegalArgumentException(String.format("%s [%s]", ERROR_MSG, value.getClass()));
    }

    private void append(String value)
    {
        appendFieldSeparatorIfNecessary();
        builder.append(STRING_DELIMITER);
        builder.append(escape(value));
        builder.append(STRING_DELIMITER);
    }

    private static String escape(String value)
    {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '"': escaped.append("\\\""); break;
                case '\\': escaped.append("\\\\"); break;
                case '\n': escaped.append("\\n"); break;
                case '\r': escaped.append("\\r"); break;
                case '\t': escaped.append("\\t"); break;
                case '\b': escaped.append("\\b"); break;
                case '\f': escaped.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029')
                        escaped.append(String.format("\\u%04x", (int) c));
                    else
                        escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private void append(Integer value)
    {
        appendFieldSeparatorIfNecessary();
        builder.append(value);
    }

    private void append(Long value)
    {
        appendFieldSeparatorIfNecessary();
        builder.append(value);
    }

    private void append(Boolean value)
    {
        appendFieldSeparatorIfNecessary();
        builder.append(value);
    }

    private void append(JsonObject value)
    {
        appendFieldSeparatorIfNecessary();
        builder.append(value.getJson());
    }

    private void append(JsonArray value)
    {
        appendFieldSeparatorIfNecessary();
        builder.append(value.getJson());
    }

    private void appendFieldSeparatorIfNecessary()
    {
        if (jsonArrayEmpty)
            jsonArrayEmpty = false;
        else
        {
            builder.append(JsonConstants.ELEMENT_SEPARATOR);
            builder.append(JsonConstants.ELEMENT_SPACER);
        }
    }


    public String getJson()
    {
        // Resetting the flag before the loop is what lets the first element skip the separator; an
        // empty list renders as just [].
        builder = new StringBuilder();
        jsonArrayEmpty = true;
        builder.append(ARRAY_BEGIN);

        for (Object object : arrayElements)
        {
            if (object instanceof String)
                append((String)object);
            else if (object instanceof Integer)
                append((Integer)object);
            else if (object instanceof Long)
                append((Long)object);
            else if (object instanceof Boolean)
                append((Boolean)object);
            else if (object instanceof JsonObject)
                append((JsonObject)object);
            else if (object instanceof JsonArray)
                append((JsonArray)object);
            else
                throw new IllegalStateException(String.format("%s [%s]", ERROR_MSG, object.getClass()));
        }

        builder.append(ARRAY_END);

        return builder.toString();
    }

}
