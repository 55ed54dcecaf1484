/*
 * Matches a class when the runtime helper reports that it extends from a superclass matching the
 * stored StringMatchBoot. Plain matching forwards to hierarchy matching, so both modes give
 * identical results and a change to one affects the other. Equality, hash and toString depend only
 * on the matcher.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

/**
 *  This filter checks whether the SUPER class of the POTENTIAL BT class matches specified SUPER class.
 */
public class ImmediateSubClassRuntimeFilter extends ARuntimeClassFilter
{

    private final StringMatchBoot superClassFilter;

    public ImmediateSubClassRuntimeFilter(StringMatchBoot superClassFilter)
    {
        this.superClassFilter = superClassFilter;
    }

    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass)
    {
        // Only the runtime class info is read; the basic info argument is unused in both modes.
        return matchClassWithHierarchy(basicClassInfo, runtimeClass);
    }

    public boolean matchClassWithHierarchy(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass)
    {
        return runtimeClass.getHelper().extendsFromClass(superClassFilter);
    }

    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // This is an exact class comparison, so instances of subclasses never compare equal.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final ImmediateSubClassRuntimeFilter that = (ImmediateSubClassRuntimeFilter) o;

        if (!superClassFilter.equals(that.superClassFilter))
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        return superClassFilter.hashCode();
    }

    public String toString()
    {
        // Prints the fixed label followed by the matcher's own string form.
        return "super class=" + superClassFilter;
    }
}
