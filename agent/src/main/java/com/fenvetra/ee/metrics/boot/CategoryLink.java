/*
 * Models one level of a metric path as a name and an optional value, parses a '|'-separated path
 * into such levels, and renders each level back as name or name:value. Equality and hashing use
 * both parts, so links can serve as list elements or map keys.
 */
package com.fenvetra.ee.metrics.boot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One level of a metric path: a name, optionally with a value ("name:value"), e.g.
 * {@code Memory:Heap} or {@code Application Diagnostic Data|ERROR:12}.
 */
public class CategoryLink implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final char LINK_SEPARATOR = '|';
    public static final char VALUE_SEPARATOR = ':';

    private final String name;
    private final String value;

    public CategoryLink(String name) {
        this(name, null);
    }

    public CategoryLink(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Splits a path such as {@code Memory|Heap:Used} into its links; empty parts are skipped.
     */
    public static List<CategoryLink> parseLinks(String path) {
        List<CategoryLink> links = new ArrayList<CategoryLink>();
        if (path == null) {
            return links;
        }
        int start = 0;
        // Looping while start is at most the length lets the part after the last separator be
        // read. For "a|b", the loop reads "a" (end 1), then "b" (no separator, end 3), then start
        // 4 stops it. A trailing '|' yields an empty part that is skipped.
        while (start <= path.length()) {
            int end = path.indexOf(LINK_SEPARATOR, start);
            if (end < 0) {
                end = path.length();
            }
            String part = path.substring(start, end).trim();
            if (part.length() > 0) {
                int colon = part.indexOf(VALUE_SEPARATOR);
                // A colon splits name and value only when both sides are non-empty: "Heap:Used"
                // gives Heap and Used, while ":x" or "x:" stays a single name that keeps the
                // colon.
                if (colon > 0 && colon < part.length() - 1) {
                    links.add(new CategoryLink(part.substring(0, colon), part.substring(colon + 1)));
                } else {
                    links.add(new CategoryLink(part));
                }
            }
            start = end + 1;
        }
        return links;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CategoryLink)) {
            return false;
        }
        CategoryLink that = (CategoryLink) o;
        return eq(name, that.name) && eq(value, that.value);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: both parts feed the hash, with a null part counting as zero.
        return 31 * (name == null ? 0 : name.hashCode()) + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return value == null ? String.valueOf(name) : name + VALUE_SEPARATOR + value;
    }
}
