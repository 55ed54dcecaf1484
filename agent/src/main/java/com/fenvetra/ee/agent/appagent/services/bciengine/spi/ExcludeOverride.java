package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

/**
 * Wraps a system exclude pattern, with equality based on the pattern alone.
 */
public class ExcludeOverride {

    /**
     * The exclusion definition: a String match pattern
     */
    private final StringMatchBoot excludeDefinition;


    /**
     * Create class with the supplied exclude filter
     * 
     * @param excludeDefinition
     *            the exclude filter
     */
    public ExcludeOverride(StringMatchBoot excludeDefinition) {
        // Dotted names are converted to slash-separated internal form, as in CustomExclude. The
        // argument must not be null.
        this.excludeDefinition = new StringMatchBoot(excludeDefinition.getMatchType(), excludeDefinition
                .getMatchPattern().replace(".", "/"));
    }

    /**
     * Returns the filter
     * 
     * @return a string matcher
     */
    public StringMatchBoot getExcludeDefinition() {
        return excludeDefinition;
    }

    /**
     * Exact class comparison is used here, so subclasses are never equal to this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExcludeOverride that = (ExcludeOverride) o;

        if (!excludeDefinition.equals(that.excludeDefinition)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return excludeDefinition.hashCode();
    }

    public String toString() {
        return "System Exclude Definition-" + excludeDefinition;
    }

}
