/*
 * Matches classes by annotation through the runtime class helper. Plain matching asks for a direct
 * annotation matching the stored StringMatchBoot, while hierarchy matching uses the helper's
 * hasAnnotation with the same matcher. Equality and hash depend only on that matcher, and toString
 * prints it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

public class HasDirectAnnotationRuntimeFilter extends ARuntimeClassFilter
{

    private final StringMatchBoot annotationName;

    /**
     * Expects a non-null matcher, because matching, equals and hashCode all call it without a null
     * check.
     */
    public HasDirectAnnotationRuntimeFilter(StringMatchBoot annotationName)
    {
        this.annotationName = annotationName;
    }

    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass)
    {
        return runtimeClass.getHelper().hasDirectAnnotation(annotationName);
    }

    public boolean matchClassWithHierarchy(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass)
    {
        return runtimeClass.getHelper().hasAnnotation(annotationName);
    }

    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Because this compares exact classes, a subclass instance is never equal to this one,
        // unlike the instanceof checks in the logical filters.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final HasDirectAnnotationRuntimeFilter that = (HasDirectAnnotationRuntimeFilter) o;

        if (!annotationName.equals(that.annotationName))
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        return annotationName.hashCode();
    }

    public String toString()
    {
        return "annotation=" + annotationName;
    }
}
