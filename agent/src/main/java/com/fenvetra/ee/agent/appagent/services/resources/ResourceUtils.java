package com.fenvetra.ee.agent.appagent.services.resources;

/**
 * Helpers for building metric name segments from resource names
 */
public abstract class ResourceUtils {

    /**
     * ':' and '|' are replaced with '.' so a resource name cannot add extra segments to a metric
     * path. For example, "a:b|c" becomes "a.b.c". A null input throws.
     */
    public static String editMetricNameSegment(String metricNameSegment) {
        String editedName = metricNameSegment.replace(':','.');
        editedName = editedName.replace('|','.');
        return editedName;
    }
}
