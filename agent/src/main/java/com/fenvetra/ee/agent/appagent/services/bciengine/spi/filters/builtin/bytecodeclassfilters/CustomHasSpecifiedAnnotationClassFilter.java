/*
 * Matches a class when any annotation recorded in its bytecode info has a descriptor accepted by a
 * StringMatchBoot pattern. Identity, hash and toString all derive from that one pattern, so two
 * filters built from equal patterns are interchangeable.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

/**
 * An AByteCodeClassFilter which matches byte code classes with a specific annotation defined.
 */
public class CustomHasSpecifiedAnnotationClassFilter extends AByteCodeClassFilter
{
    private StringMatchBoot annotationNameMatch;

    public CustomHasSpecifiedAnnotationClassFilter(StringMatchBoot annotationNameMatch)
    {
        this.annotationNameMatch = annotationNameMatch;
    }

    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo, ByteCodeClassInfo byteCodeClassInfo)
    {
        // A null annotation array counts as no annotations and gives false rather than an
        // exception.
        if (byteCodeClassInfo.getAnnotations() != null)
        {
            for (int i = 0; i < byteCodeClassInfo.getAnnotations().length; i++)
            {
                // The descriptor from getDesc is passed unconverted, unlike the class-name filters
                // here, which try both name forms; the first matching annotation ends the scan.
                if (this.annotationNameMatch.matchString(byteCodeClassInfo.getAnnotations()[i].getDesc()))
                {
                    return true;
                }
            }
        }

        return false;
    }


    public boolean equals(Object o)
    {
        if (o != null && o instanceof CustomHasSpecifiedAnnotationClassFilter)
        {
            CustomHasSpecifiedAnnotationClassFilter m = (CustomHasSpecifiedAnnotationClassFilter) o;

            return (m.annotationNameMatch.equals(this.annotationNameMatch));
        }

        return false;
    }

    public int hashCode()
    {
        /* allocate the starting value 17 to a variable */
        int result = 17;

        /* compute a hashCode based on the data type */
        result = 37 * result + this.annotationNameMatch.hashCode();

        return result;
    }

    @Override
    public String toString() {
        return "annotation=" + annotationNameMatch;
    }

}
