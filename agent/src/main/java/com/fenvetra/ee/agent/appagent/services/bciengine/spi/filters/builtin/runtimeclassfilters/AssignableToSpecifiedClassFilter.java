/*
 * Matches a class by asking its runtime helper whether it is assignable to the type named at
 * construction. Only the runtime class info is consulted and the basic info is ignored, so
 * hierarchy matching returns exactly what plain matching does. Filters holding the same name are
 * equal and hash alike.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;

/**
 * Class <code> AssignableToSpecifiedClassFilter </code> is matching classes that are assignable TO certain class.
 */

public class AssignableToSpecifiedClassFilter extends ARuntimeClassFilter
{
    private final String superClassOrInterfaceName;

    public AssignableToSpecifiedClassFilter(String superClassOrInterfaceName)
    {
        // A null name is rejected here because equals and hashCode call methods on it.
        if (superClassOrInterfaceName == null)
        {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }
        this.superClassOrInterfaceName = superClassOrInterfaceName;
    }

    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo)
    {
        return runtimeClassInfo.getHelper().isAssignableTo(superClassOrInterfaceName);
    }

    public boolean matchClassWithHierarchy(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass)
    {
        return matchClass(basicClassInfo, runtimeClass);
    }

    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof AssignableToSpecifiedClassFilter))
        {
            return false;
        }
        AssignableToSpecifiedClassFilter m = (AssignableToSpecifiedClassFilter) o;
        return m.superClassOrInterfaceName.equals(superClassOrInterfaceName);
    }

    public int hashCode()
    {
        int result = 17;
        // For a name whose hash is h, the result is 37*17 + h = 629 + h, with int overflow
        // wrapping around.
        result = 37 * result + superClassOrInterfaceName.hashCode();
        return result;
    }

}
