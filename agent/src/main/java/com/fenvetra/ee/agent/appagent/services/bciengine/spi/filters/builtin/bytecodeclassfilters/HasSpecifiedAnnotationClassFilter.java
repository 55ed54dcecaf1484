/*
 * Matches a class when one of the annotations in its bytecode info has a descriptor exactly equal
 * to a fixed, non-null string. Unlike the StringMatchBoot variant, the comparison is a plain
 * case-sensitive String.equals with no pattern logic.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;

/**
 * An AByteCodeClassFilter which matches byte code classes with a specific annotation defined.
 */
public class HasSpecifiedAnnotationClassFilter extends AByteCodeClassFilter
{
    private String annotationName;

    public HasSpecifiedAnnotationClassFilter(String annotationName)
    {
        // Rejecting null here lets matchClass, equals and hashCode dereference the name without
        // checks.
        if (annotationName == null)
        {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }

        this.annotationName = annotationName;
    }
    
    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo, ByteCodeClassInfo byteCodeClassInfo)
    {
        if (byteCodeClassInfo.getAnnotations() != null)
        {
            for (int i = 0; i < byteCodeClassInfo.getAnnotations().length; i++)
            {
                // The descriptor is compared exactly as getDesc returns it, so the configured name
                // must be spelled in that same form; a null array or no equal descriptor gives
                // false.
                if (this.annotationName.equals(byteCodeClassInfo.getAnnotations()[i].getDesc()))
                    return true;
            }
        }
        
        return false;
    }

    
    public boolean equals(Object o)
    {
        if (o != null && o instanceof HasSpecifiedAnnotationClassFilter)
        {
            HasSpecifiedAnnotationClassFilter m = (HasSpecifiedAnnotationClassFilter) o;
            
            return (m.annotationName.equals(this.annotationName));
        }

        return false;
    }

    
    public int hashCode()
    {
        /* allocate the starting value 17 to a variable */
        int result = 17;

        /* compute a hashCode based on the data type */
        result = 37 * result + this.annotationName.hashCode();

        return result;
    }
}
