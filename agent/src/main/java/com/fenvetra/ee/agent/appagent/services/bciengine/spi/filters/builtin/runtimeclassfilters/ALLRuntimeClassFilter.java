/*
 * Accepts every class: both match methods return true without reading either class-info argument,
 * so it can act as a catch-all inside AND or OR combinations.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;

/**
 * It matches all classes.
 */
public class ALLRuntimeClassFilter extends ARuntimeClassFilter
{

    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo)
    {
        return true;
    }

    public boolean matchClassWithHierarchy(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass)
    {
        return true;
    }

    public boolean equals(Object o)
    {
        // The filter carries no state, so any instance of this class, including a subclass
        // instance, counts as equal.
        return o != null && o instanceof ALLRuntimeClassFilter;
    }

    public int hashCode()
    {
        // Derived from the class name only, so all equal instances share one hash.
        return ALLRuntimeClassFilter.class.getName().hashCode();
    }

}
