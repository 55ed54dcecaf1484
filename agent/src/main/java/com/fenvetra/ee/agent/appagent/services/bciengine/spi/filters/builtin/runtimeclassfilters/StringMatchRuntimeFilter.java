/*
 * Matches a class purely by its name: the stored StringMatchBoot is applied to the class name from
 * the basic class info, and the runtime info is ignored. Hierarchy matching forwards to plain
 * matching, so both give the same answer. Equality requires the exact same class and an equal
 * matcher, and the hash is the matcher's.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

public class StringMatchRuntimeFilter extends ARuntimeClassFilter
{
    /**
     * This field is package-private and non-final, so code in this package can replace the matcher
     * after construction.
     */
    StringMatchBoot match = null;

    public StringMatchRuntimeFilter(StringMatchBoot match)
    {
        this.match = match;
    }

    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass)
    {
        return match.matchString(basicClassInfo.getClassName());
    }

    public boolean matchClassWithHierarchy(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass)
    {
        return matchClass(basicClassInfo, runtimeClass);
    }

    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final StringMatchRuntimeFilter that = (StringMatchRuntimeFilter) o;

        if (!match.equals(that.match))
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        return match.hashCode();
    }
}
