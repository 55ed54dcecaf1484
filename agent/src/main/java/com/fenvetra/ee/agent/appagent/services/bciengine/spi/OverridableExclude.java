/*
 * Wraps a string-match exclude pattern as a value object, normalised so that dotted and slashed
 * class names give equal excludes.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

public class OverridableExclude
{
    private final StringMatchBoot excludeDefinition;

    /**
     * Builds a new StringMatchBoot with the same match type, so pattern com.acme.Foo becomes
     * com/acme/Foo; the argument and its pattern must be non-null.
     */
    public OverridableExclude(StringMatchBoot excludeDefinition)
    {
        // replace "." with "/" so there's no difference for later comparisons
        this.excludeDefinition = new StringMatchBoot(excludeDefinition.getMatchType(), excludeDefinition.getMatchPattern().replace(".", "/"));
    }

    public StringMatchBoot getExcludeDefinition()
    {
        return excludeDefinition;
    }

    
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Exact class match required, so subclasses never compare equal.
        if (o == null || getClass() != o.getClass()) return false;

        OverridableExclude that = (OverridableExclude) o;

        if (!excludeDefinition.equals(that.excludeDefinition)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return excludeDefinition.hashCode();
    }

    @Override
    public String toString() {
        return "Overridable Exclude Definition-" + excludeDefinition;
    }
}
