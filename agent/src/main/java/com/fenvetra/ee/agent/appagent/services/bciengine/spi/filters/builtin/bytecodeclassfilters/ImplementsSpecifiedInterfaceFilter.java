/*
 * Matches a class when any interface name listed in its bytecode info equals a fixed, non-null
 * name. Each listed name is converted to both the external and internal forms of ClassNameUtils
 * and compared with case-sensitive String.equals, so the configured name may use either form. Only
 * the names that getInterfaceNames returns are checked; interfaces inherited through superclasses
 * or superinterfaces are not looked up.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassNameUtils;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;

/**
 * An AByteCodeClassFilter which matches byte code classes that are implement or extend specified interfaces.
 */
public class ImplementsSpecifiedInterfaceFilter extends AByteCodeClassFilter
{
    private final String interfaceName;

    public ImplementsSpecifiedInterfaceFilter(String interfaceName)
    {
        if (interfaceName == null)
        {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }

        this.interfaceName = interfaceName;
    }
    
    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo, ByteCodeClassInfo byteCodeClassInfo)
    {
        // A null interface list yields false instead of an exception.
        if (byteCodeClassInfo.getInterfaceNames() != null)
        {
            for (int i = 0; i < byteCodeClassInfo.getInterfaceNames().length; i++)
            {
                String nextInterfaceName = byteCodeClassInfo.getInterfaceNames()[i];
                // Example: with two listed interfaces, the loop returns true on the first one that
                // matches in either form and never converts the second.
                if (this.interfaceName.equals(ClassNameUtils.convertClassNameToExternalFormat(nextInterfaceName)) ||
                           this.interfaceName.equals(ClassNameUtils.convertClassNameToInternalFormat(nextInterfaceName)))
               {
                   return true;
               }
            }
        }
        
        return false;
    }

    
    public boolean equals(Object o)
    {
        if (o != null && o instanceof ImplementsSpecifiedInterfaceFilter)
        {
            ImplementsSpecifiedInterfaceFilter m = (ImplementsSpecifiedInterfaceFilter) o;
            
            return (m.interfaceName.equals(this.interfaceName));
        }

        return false;
    }

    
    public int hashCode()
    {
        /* allocate the starting value 17 to a variable */
        int result = 17;

        /* compute a hashCode based on the data type */
        result = 37 * result + this.interfaceName.hashCode();

        return result;
    }

    @Override
    public String toString() {
        // Shows the configured name, not those of the class under test.
        return "interface=" + interfaceName;
    }

}
