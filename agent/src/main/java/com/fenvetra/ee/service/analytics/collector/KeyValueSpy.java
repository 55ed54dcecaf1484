package com.fenvetra.ee.service.analytics.collector;

import com.fenvetra.ee.service.analytics.collector.limiter.CharSequenceSizeLimiter;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;
import java.util.Map;

/**
 * Base class for classes which compute snapshots or data points which can be boiled down
 * to key / value pairs.  The general format of the JSON generate is <br/>
 * <br/>
 * <tt>
 * {"metricKey":{"key1":value1,"key2":value2,...,"keyN":valueN}}
 * </tt>
 * <br/>
 *
 */
public abstract class KeyValueSpy extends DynamicFieldSpy {

    final Map<String, Object> accumulatedData;

    final Object nullValueMarker;

    public KeyValueSpy(Map<String, Object> accumulatedData, Object nullValueMarker, CharSequenceSizeLimiter charSequenceSizeLimiter) {
        super(charSequenceSizeLimiter);
        this.accumulatedData = accumulatedData;
        this.nullValueMarker = nullValueMarker;
    }

    void populateAccumulatedData(String key, Object val) {
        // A repeated key turns into a list: the first repeat wraps the old and new values into a
        // new list, later repeats append to it, so three puts of "a" give ["a1","a2","a3"].
        Object previous = accumulatedData.put(key, val);
        if (previous != null) {
            // A value that is itself an ArrayList is taken as an earlier accumulation and gets
            // appended to, not wrapped.
            if (CollectionHelper.IsArrayListInstance(previous)) {
                @SuppressWarnings({"unchecked" })
                ArrayList<Object> list = (ArrayList)previous;
                list.add(val);

                // Put it back into the map to follow the general case
                accumulatedData.put(key, previous);
            } else {
                // Create a list of the new and previous and add those to a list
                ArrayList<Object> list = new ArrayList<Object>(4);
                list.add(previous);
                list.add(val);
                accumulatedData.put(key, list);
            }
        }
    }

    /**
     * Serialize an element to string representation and append it to the StringBuilder.
     *
     * @param sb StringBuilder to which the data will be appended
     */
    void spyElement(StringBuilder sb, int deep, String key, Object val) {
        //   ,"key":"value"
        if(deep > 0) sb.append(','); //In order to generate comma separated elements, we must use and index.
        appendNullable(sb, key);
        sb.append(':');
        appendValue(sb, val);
    }

    void buildJson(StringBuilder sb, String rootKey) {
        // An empty map writes nothing at all, not even an empty root object.
        if(accumulatedData.size() == 0) return;

        //GENERATED OUTPUT EXAMPLE:::
        //
        // Append a new array element into the sb
        // ,{"sqlData":{"key":"value", "number":10, "another":"keyvalue"}}
        appendArrayElement(sb);
        sb.append("\"" + rootKey + "\":{\n");
        SpyHelper.iterateAccumulatedData(this, sb, accumulatedData);
        sb.append("\n}");
    }

    private void appendValue(StringBuilder sb, Object val) {
        // The marker is compared by identity, so only the exact instance passed to the constructor
        // is written as JSON null.
        if (val == nullValueMarker) {
            // Append the null value
            appendSizeLimitedNullable(sb, null);
        } else if (CollectionHelper.IsArrayListInstance(val)) {
            @SuppressWarnings({"unchecked" })
            ArrayList<Object> list = (ArrayList)val;
            int length = list.size();
            sb.append('[');
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    sb.append(',');
                }

                // Clean up memory while using it
                Object v = list.get(i);
                // Each list slot is nulled once written, so the list cannot be serialized a second
                // time.
                list.set(i, null);

                // For instances of the null marker, append a null value
                appendSizeLimitedNullable(sb, v == nullValueMarker ? null : v);
            }
            sb.append(']');
        } else {
            appendSizeLimitedNullable(sb, val);
        }
    }

    /**
     * Empties the map that was passed in, which the caller also holds.
     */
    void clear() {
        accumulatedData.clear();
    }
}
