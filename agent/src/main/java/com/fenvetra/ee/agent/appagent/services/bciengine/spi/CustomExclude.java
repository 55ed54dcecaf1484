package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.collections.HashCodeUtil;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A custom class reference exclusion that restricts us from performing
 * instrumentation on a specified class
 */
public class CustomExclude {

    /**
     * The custom exclusion definition: a String match pattern
     */
    private StringMatchBoot excludeDefinition;

    /**
     * List of StringMatchBoot associated with methods of this class we need to avoid
     */
    private List<StringMatchBoot> methodMatches;

    /**
     * Create class with the supplied exclude filter
     * 
     * @param excludeDefinition
     *            the exclude filter
     */
    public CustomExclude(StringMatchBoot excludeDefinition) {
        // Dots in the pattern become slashes so it matches internal JVM class names, for example
        // "com.a.B" becomes "com/a/B". The argument must not be null.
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
     * Equality and hashCode use only the class pattern. Method matches added later do not affect
     * either.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!EqualsUtil.compareObjectTypes(this, o)) {
            return false;
        }

        CustomExclude other = (CustomExclude) o;

        return EqualsUtil.compareObjectFields(new Object[] { excludeDefinition },
                new Object[] { other.excludeDefinition });
    }

    /**
     * The method list is created on first use. Once any method pattern is added, the exclude
     * applies only to specific methods.
     */
    public void defineMethodStringMatch(StringMatchBoot stringMatch) {
        if (methodMatches == null) {
            methodMatches = new ArrayList<StringMatchBoot>();
        }
        methodMatches.add(stringMatch);
    }

    /**
     * This is true as soon as one method pattern has been added. Before that, the whole class is
     * excluded.
     */
    public boolean isExcludingSpecificMethods() {
        return (methodMatches != null);
    }

    /**
     * Returns true on the first pattern that matches. It always returns false when no method
     * patterns are defined.
     */
    public boolean isMethodExcluded(String methodName) {
        boolean bReturn = false;
        if (methodMatches != null) {
            Iterator iterator = methodMatches.iterator();
            while (iterator.hasNext()) {
                StringMatchBoot nextMethodMatch = (StringMatchBoot) iterator.next();
                if (nextMethodMatch.matchString(methodName)) {
                    bReturn = true;
                    break;
                }
            }
        }
        return (bReturn);
    }

    public int hashCode() {
        return HashCodeUtil.calculateHashCode(excludeDefinition);
    }

    public String toString() {
        return "Custom Exclude Definition-" + excludeDefinition;
    }

}
