/*
 * Accepts every class regardless of the three info objects it is given, and treats all of its
 * instances as interchangeable.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;

/**
 * An AByteCodeClassFilter which matches ALL byte code classes.
 */
public class ALLByteCodeClassFilter extends AByteCodeClassFilter
{
    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo, ByteCodeClassInfo byteCodeClassInfo)
    {
        // None of the arguments is read, so even null info objects yield a match.
        return true;
    }


    public boolean equals(Object o)
    {
        return (o != null && o instanceof ALLByteCodeClassFilter);
    }


    public int hashCode()
    {
        // Hashes the class name reported by AgentReflectionUtility, so every instance shares one
        // hash, in line with equals, which accepts any instance.
        return AgentReflectionUtility.getName(ALLByteCodeClassFilter.class).hashCode();
    }

}
