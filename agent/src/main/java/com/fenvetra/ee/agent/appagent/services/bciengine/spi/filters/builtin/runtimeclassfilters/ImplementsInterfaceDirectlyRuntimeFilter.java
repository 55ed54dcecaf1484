package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

/**
 * Matches classes by an interface they implement. matchClass looks at the interfaces the class
 * itself declares when the class is loaded; before it is loaded only class metadata is at hand,
 * which lists the interfaces of the whole hierarchy, so those are used. matchClassWithHierarchy
 * always looks at every interface of the class and its superclasses.
 */
public class ImplementsInterfaceDirectlyRuntimeFilter extends ARuntimeClassFilter
{
    private final StringMatchBoot interfaceName;

    public ImplementsInterfaceDirectlyRuntimeFilter(StringMatchBoot interfaceName)
    {
        if (interfaceName == null)
        {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }
        this.interfaceName = interfaceName;
    }

    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass)
    {
        Class<?> clazz = runtimeClass.getRunTimeClass();
        // A null class means it is not loaded yet, so the helper's hierarchy-wide check is used
        // and an inherited interface can match here.
        if (clazz == null)
        {
            return runtimeClass.getHelper().implementsInterface(interfaceName);
        }
        // getInterfaces lists only the interfaces this class names in its own declaration; those
        // of superclasses and superinterfaces are not included.
        Class<?>[] declared = clazz.getInterfaces();
        for (int i = 0; i < declared.length; i++)
        {
            // Compared against the binary name from getName, which is dotted and uses '$' for
            // nested types.
            if (interfaceName.matchString(declared[i].getName()))
            {
                return true;
            }
        }
        return false;
    }

    public boolean matchClassWithHierarchy(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass)
    {
        return runtimeClass.getHelper().implementsInterface(interfaceName);
    }

    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Exact class comparison, so a subclass instance is never equal.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        return interfaceName.equals(((ImplementsInterfaceDirectlyRuntimeFilter) o).interfaceName);
    }

    public int hashCode()
    {
        return interfaceName.hashCode();
    }

    public String toString()
    {
        return "implements interface=" + interfaceName;
    }
}
