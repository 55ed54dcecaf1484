/*
 * Matches a class whose directly declared superclass has exactly a configured, non-null name. The
 * superclass name from the bytecode info is converted to both the external and internal forms of
 * ClassNameUtils and compared with String.equals, so the configured name may be given in either
 * form. No ancestor beyond the direct superclass is considered.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassNameUtils;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;

/**
 * An AByteCodeClassFilter which matches byte code classes that are immediate subclasses of a specified class.
 */
public class ImmediateSubclassOfSpecifiedClassFilter extends AByteCodeClassFilter
{
    private final String superClassName;

    public ImmediateSubclassOfSpecifiedClassFilter(String superClassName)
    {
        if (superClassName == null)
        {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }

        this.superClassName = superClassName;
    }
    
    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo, ByteCodeClassInfo byteCodeClassInfo)
    {
        // This local shadows the field of the same name, so the field is read through this. below.
        String superClassName = byteCodeClassInfo.getSuperClassName();

        // The internal-form comparison runs only when the external-form comparison fails.
        return (this.superClassName.equals(ClassNameUtils.convertClassNameToExternalFormat(superClassName)) ||
                this.superClassName.equals(ClassNameUtils.convertClassNameToInternalFormat(superClassName)));
    }

    
    public boolean equals(Object o)
    {
        if (o != null && o instanceof ImmediateSubclassOfSpecifiedClassFilter)
        {
            ImmediateSubclassOfSpecifiedClassFilter m = (ImmediateSubclassOfSpecifiedClassFilter) o;

            return (m.superClassName.equals(this.superClassName));
        }

        return false;
    }

    
    public int hashCode()
    {
        /* allocate the starting value 17 to a variable */
        int result = 17;

        /* compute a hashCode based on the data type */
        result = 37 * result + this.superClassName.hashCode();

        return result;
    }

    @Override
    public String toString() {
        // Prints the configured name, not the name of any class being matched.
        return "super class=" + superClassName;
    }

}
