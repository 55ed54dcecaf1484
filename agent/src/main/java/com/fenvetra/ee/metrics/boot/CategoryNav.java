package com.fenvetra.ee.metrics.boot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The category part of a metric path, built link by link; its string ends with the separator, so a
 * metric name is appended to it directly, e.g. {@code Agent|Agent Channels|}.
 */
public class CategoryNav implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<CategoryLink> links = new ArrayList<CategoryLink>();

    /**
     * A null root gives an empty path.
     */
    public CategoryNav(String root) {
        if (root != null) {
            addMetricLink(root);
        }
    }

    /**
     * Starts with no links, so cloneNav can copy links into it without a root being added first.
     */
    private CategoryNav() {
    }

    public CategoryNav addMetricLink(String name) {
        links.add(new CategoryLink(name));
        return this;
    }

    /**
     * Adds a link carrying a value in the same level, rendered {@code name:value}.
     */
    public CategoryNav addMetricLink(String name, String value) {
        links.add(new CategoryLink(name, value));
        return this;
    }

    public CategoryNav addMetricLink(CategoryLink link) {
        links.add(link);
        return this;
    }

    /**
     * A copy to extend without changing this one.
     */
    public CategoryNav cloneNav() {
        CategoryNav copy = new CategoryNav();
        // CategoryLink has only final fields, so the copy shares the link objects. Adding to
        // either list leaves the other unchanged.
        copy.links.addAll(links);
        return copy;
    }

    public List<CategoryLink> getLinks() {
        // A copy, so changing the returned list does not change this path.
        return new ArrayList<CategoryLink>(links);
    }

    public String getStringRepresentation() {
        StringBuilder sb = new StringBuilder();
        for (CategoryLink link : links) {
            // Every link, the last one included, is followed by '|'. Root "Agent" plus "Agent
            // Channels" gives "Agent|Agent Channels|", and an empty path gives "".
            sb.append(link).append(CategoryLink.LINK_SEPARATOR);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Links are compared in order, so the same links in another order make a different path.
        return o instanceof CategoryNav && links.equals(((CategoryNav) o).links);
    }

    @Override
    public int hashCode() {
        return links.hashCode();
    }

    @Override
    public String toString() {
        return getStringRepresentation();
    }
}
