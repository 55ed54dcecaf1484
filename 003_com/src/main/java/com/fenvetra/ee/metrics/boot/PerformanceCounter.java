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

    public CategoryNav getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getStringRepresentation() {
        String prefix = category == null ? "" : category.getStringRepresentation();
        return prefix.length() == 0 ? String.valueOf(name) : prefix + CategoryLink.LINK_SEPARATOR + name;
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
