/*
 * Matches a class whose directly declared superclass name satisfies a StringMatchBoot pattern. The
 * name is tested in both the external and internal forms that ClassNameUtils produces, so the
 * pattern may be written in either. Only the single name from getSuperClassName is examined; the
 * hierarchy above it is not walked.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassNameUtils;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

/**
 * An AByteCodeClassFilter which matches byte code classes that are immediate subclasses of a specified class.
 */
public class CustomImmediateSubclassOfSpecifiedClassFilter extends AByteCodeClassFilter
{
    private final StringMatchBoot superClassNameMatch;

    public CustomImmediateSubclassOfSpecifiedClassFilter(StringMatchBoot superClassNameMatch)
    {
        this.superClassNameMatch = superClassNameMatch;
    }

    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo, ByteCodeClassInfo byteCodeClassInfo)
    {
        String superClassName = byteCodeClassInfo.getSuperClassName();

        // The internal-form test runs only if the external-form test fails; either success is
        // enough.
        return (superClassNameMatch.matchString(ClassNameUtils.convertClassNameToExternalFormat(superClassName)) ||
                superClassNameMatch.matchString(ClassNameUtils.convertClassNameToInternalFormat(superClassName)));
    }


    public boolean equals(Object o)
    {
        if (o != null && o instanceof CustomImmediateSubclassOfSpecifiedClassFilter)
        {
            CustomImmediateSubclassOfSpecifiedClassFilter m = (CustomImmediateSubclassOfSpecifiedClassFilter) o;

            // Equality depends only on the pattern, but an
            // ImmediateSubclassOfSpecifiedClassStringMatchFilter with the same pattern is a
            // different class and is not equal to this one.
            return (m.superClassNameMatch.equals(this.superClassNameMatch));
        }

        return false;
    }

    public int hashCode()
    {
        /* allocate the starting value 17 to a variable */
        int result = 17;

        /* compute a hashCode based on the data type */
        result = 37 * result + this.superClassNameMatch.hashCode();

        return result;
    }

    @Override
    public String toString() {
        return "super class=" + superClassNameMatch;
    }

}
