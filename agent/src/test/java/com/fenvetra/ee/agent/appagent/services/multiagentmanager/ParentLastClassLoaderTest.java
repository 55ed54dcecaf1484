/*
 * Checks that ParentLastClassLoader, given the code location of the agent classes, defines those
 * classes itself. Interface and JDK classes are still expected to resolve to the parent's copies.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fenvetra.ee.agent.appagent.parser.regexp.Pattern;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi.IAgentId;

import java.net.URL;

import org.junit.jupiter.api.Test;

class ParentLastClassLoaderTest
{
    @Test
    void agentClassesComeFromOwnPathButSharedInterfacesFromParent() throws Exception
    {
        // The jar or directory that holds Pattern, so the new loader can define its own copy of
        // that class.
        URL agentClasses = Pattern.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader parent = getClass().getClassLoader();
        try (ParentLastClassLoader loader = new ParentLastClassLoader(new URL[] { agentClasses }, parent))
        {
            Class<?> own = loader.loadClass(Pattern.class.getName());
            assertSame(loader, own.getClassLoader());
            // A second copy: the same name gives a Class distinct from the one this test's loader
            // defined.
            assertNotSame(Pattern.class, own);
            assertSame(IAgentId.class, loader.loadClass(IAgentId.class.getName()));
            assertSame(String.class, loader.loadClass("java.lang.String"));
        }
    }
}
