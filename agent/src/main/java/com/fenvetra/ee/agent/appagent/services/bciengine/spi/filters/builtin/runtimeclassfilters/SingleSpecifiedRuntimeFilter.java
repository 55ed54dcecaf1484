package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

/**
 * Matches the one class whose (dotted) name matches the specified pattern. The name is taken from
 * the runtime class info, since the basic class info holds the slash form. Subclasses of the
 * specified class do not match, in either mode.
 */
public class SingleSpecifiedRuntimeFilter extends ARuntimeClassFilter
{
    private final StringMatchBoot classNameMatch;

    public SingleSpecifiedRuntimeFilter(StringMatchBoot classNameMatch)
    {
        // Rejected here so matchClass, equals and hashCode need no null check.
        if (classNameMatch == null)
        {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }
        this.classNameMatch = classNameMatch;
    }

    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass)
    {
        // The helper does the name match; basicClassInfo is not used.
        return runtimeClass.getHelper().matchString(classNameMatch);
    }

    public boolean matchClassWithHierarchy(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass)
    {
        // A single class has no hierarchy to widen to.
        return matchClass(basicClassInfo, runtimeClass);
    }

    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Exact class comparison, so a subclass instance is never equal, even with the same
        // pattern.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        return classNameMatch.equals(((SingleSpecifiedRuntimeFilter) o).classNameMatch);
    }

    public int hashCode()
    {
        // Hash from the pattern alone, consistent with equals.
        return classNameMatch.hashCode();
    }

    public String toString()
    {
        return "class=" + classNameMatch;
    }
}
