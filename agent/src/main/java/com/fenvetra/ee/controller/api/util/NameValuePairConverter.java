package com.fenvetra.ee.controller.api.util;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts name/value pairs to and from one line of text in which names and values alternate,
 * separated by one separator character: "name1;value1;name2;value2" with the default converter.
 * Names and values are trimmed; a name without a value at the end gets an empty value; empty names
 * are skipped.
 */
public class NameValuePairConverter {

    /**
     * Uses ';' as the separator. It holds nothing but that final separator, so one instance can be
     * shared.
     */
    public static final NameValuePairConverter DEFAULT_CONVERTER = new NameValuePairConverter(';');

    private final char separator;

    public NameValuePairConverter(char separator) {
        this.separator = separator;
    }

    public char getSeparator() {
        return separator;
    }

    /** The pairs in the text, in order; null or blank text gives no pairs. */
    public NameValuePair[] parseNameValuePairs(String text) {
        if (text == null || text.trim().length() == 0) {
            return NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY;
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        // Runs one past the end so the text after the last separator is a part too: "a;b;" gives
        // "a", "b" and "".
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // Parts are taken in twos, so an empty name drops its value as well: " ;x;k;v" gives only
        // k=v.
        for (int i = 0; i < parts.size(); i += 2) {
            String name = parts.get(i);
            String value = i + 1 < parts.size() ? parts.get(i + 1) : "";
            if (name.length() > 0) {
                pairs.add(new NameValuePair(name, value));
            }
        }
        return pairs.toArray(new NameValuePair[pairs.size()]);
    }

    /** The text form of the pairs (a null value is written as empty); null gives "". */
    public String format(NameValuePair[] pairs) {
        StringBuilder sb = new StringBuilder();
        if (pairs != null) {
            for (NameValuePair pair : pairs) {
                if (pair == null || pair.getName() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                // Nothing is escaped. A name or value that holds the separator or has outer spaces
                // does not parse back the same.
                sb.append(pair.getName()).append(separator).append(pair.getValue() == null ? "" : pair.getValue());
            }
        }
        return sb.toString();
    }
}
