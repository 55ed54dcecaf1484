/*
 * Names one metric as a category path plus a name. The full string, the category's string followed
 * by the name, is what equals, hashCode and toString all use, so two counters built differently
 * but rendering the same text are equal.
 */
package com.fenvetra.ee.metrics.boot;

import java.io.Serializable;

/**
 * A full metric name: a category path and the metric's own name, e.g.
 * {@code Agent|Agent Channels|App Config Poll}.
 */
public class PerformanceCounter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CategoryNav category;
    private final String name;

    public PerformanceCounter(CategoryNav category, String name) {
        this.category = category;
        this.name = name;
    }

    /**
     * A counter of one percentile of a metric, e.g. {@code 95th Percentile Response Time (ms)}.
     */
    public PerformanceCounter(CategoryNav category, String name, int percentile) {
        this(category, ordinal(percentile) + " " + name);
    }

    /**
     * English ordinal suffix: 11, 12 and 13 (and 111, 112, 113) take th; otherwise the last digit
     * picks st, nd, rd or th, so 1 gives 1st, 22 gives 22nd and 95 gives 95th.
     */
    private static String ordinal(int n) {
        int lastTwo = n % 100;
        if (lastTwo >= 11 && lastTwo <= 13) {
            return n + "th";
        }
        switch (n % 10) {
            case 1:
                return n + "st";
            case 2:
                return n + "nd";
            case 3:
                return n + "rd";
            default:
                return n + "th";
        }
    }

    public CategoryNav getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getStringRepresentation() {
        // A null category leaves just the name.
        return (category == null ? "" : category.getStringRepresentation()) + name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PerformanceCounter && getStringRepresentation().equals(((PerformanceCounter) o).getStringRepresentation());
    }

    @Override
    public int hashCode() {
        return getStringRepresentation().hashCode();
    }

    @Override
    public String toString() {
        return getStringRepresentation();
    }
}
