/*
 * Matches a class by asking its runtime helper whether it is assignable from the type named at
 * construction. Only the runtime class info is consulted and the basic info is ignored, so
 * hierarchy matching gives the same answer as plain matching. Filters holding the same name are
 * equal and hash alike.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;

/**
 * Class <code> AssignableFromSpecifiedClassFilter </code> is matching classes that are assignable FROM certain class.
 */

public class AssignableFromSpecifiedClassFilter extends ARuntimeClassFilter
{
    private final String subClassOrInterfaceName;

    public AssignableFromSpecifiedClassFilter(String subClassOrInterfaceName)
    {
        // A null name is rejected here because equals and hashCode call methods on it.
        if (subClassOrInterfaceName == null)
        {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }
        this.subClassOrInterfaceName = subClassOrInterfaceName;
    }

    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo)
    {
        return runtimeClassInfo.getHelper().isAssignableFrom(subClassOrInterfaceName);
    }

    public boolean matchClassWithHierarchy(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass)
    {
        return matchClass(basicClassInfo, runtimeClass);
    }

    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof AssignableFromSpecifiedClassFilter))
        {
            return false;
        }
        AssignableFromSpecifiedClassFilter m = (AssignableFromSpecifiedClassFilter) o;
        return m.subClassOrInterfaceName.equals(subClassOrInterfaceName);
    }

    public int hashCode()
    {
        int result = 17;
        // For a name whose hash is h, the result is 37*17 + h = 629 + h, with int overflow
        // wrapping around.
        result = 37 * result + subClassOrInterfaceName.hashCode();
        return result;
    }

}
