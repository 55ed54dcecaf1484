/*
 * Matches a class when any interface name listed in its bytecode info satisfies a StringMatchBoot
 * pattern. Each name is tried in both the external and internal forms that ClassNameUtils
 * produces, so the pattern may use either spelling. Only the names returned by getInterfaceNames
 * are checked; interfaces reached through superclasses or superinterfaces are not looked up.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassNameUtils;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

/**
 * An AByteCodeClassFilter which matches byte code classes that are implement or extend specified interfaces.
 */
public class CustomSpecifiedInterfaceFilter extends AByteCodeClassFilter
{
    private final StringMatchBoot interfaceMatch;

    public CustomSpecifiedInterfaceFilter(StringMatchBoot interfaceMatch)
    {
        this.interfaceMatch = interfaceMatch;
    }

    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo, ByteCodeClassInfo byteCodeClassInfo)
    {
        // A null interface list is treated as implementing nothing and yields false.
        if (byteCodeClassInfo.getInterfaceNames() != null)
        {
            for (int i = 0; i < byteCodeClassInfo.getInterfaceNames().length; i++)
            {
                String nextInterfaceName = byteCodeClassInfo.getInterfaceNames()[i];
                // Names are converted anew on each call; the scan stops at the first interface
                // accepted in either form, so later names are never converted.
                if (this.interfaceMatch.matchString(ClassNameUtils.convertClassNameToExternalFormat(nextInterfaceName)) ||
                        this.interfaceMatch.matchString(ClassNameUtils.convertClassNameToInternalFormat(nextInterfaceName)))
                {
                    return true;
                }
            }
        }

        return false;
    }


    public boolean equals(Object o)
    {
        if (o != null && o instanceof CustomSpecifiedInterfaceFilter)
        {
            CustomSpecifiedInterfaceFilter m = (CustomSpecifiedInterfaceFilter) o;

            return (m.interfaceMatch.equals(this.interfaceMatch));
        }

        return false;
    }

    public int hashCode()
    {
        /* allocate the starting value 17 to a variable */
        int result = 17;

        /* compute a hashCode based on the data type */
        result = 37 * result + this.interfaceMatch.hashCode();

        return result;
    }

    @Override
    public String toString() {
        return "interface=" + interfaceMatch;
    }

}
