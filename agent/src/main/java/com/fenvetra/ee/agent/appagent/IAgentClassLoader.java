package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;

import java.io.IOException;
import java.net.URL;
import java.security.ProtectionDomain;

/**
 * The class loader the agent's own classes are loaded by. Boot classes see it only through this
 * interface, since the implementation is loaded after them.
 */
public interface IAgentClassLoader
{
    /**
     * @return the agent version from the manifest of the jar the class came from
     */
    String getAgentVersion(Class<?> clazz) throws IOException;

    /**
     * Lets the loader find classes at this URL.
     */
    void addURLToClassPath(URL url);

    /**
     * Non-blocking; true when the loader's lock was taken and must be released with
     * {@link #releaseLock()}.
     */
    boolean tryToLock();

    /**
     * Call only after tryToLock returned true, or the lock is released without being held.
     */
    void releaseLock();

    /**
     * Marks the current thread as running a class file transform, during which loading agent
     * classes is refused.
     */
    void setTransformOnCurrentThread(boolean transformOnCurrentThread);

    /**
     * Keeps bytes generated for a class, defined when the class is first loaded.
     */
    void defineGeneratedClass(String className, byte[] classBytes, ProtectionDomain protectionDomain);

    Class<?> defineImplementedInterface(String interfaceName);

    ClassLoader getClassLoaderDynamicallyDefinedIn(String interfaceName);

    void preLoadAgentClasses();

    /**
     * Replaces the logger the loader reports to.
     */
    void setLogger(IAgentBootLogger newLogger);
}
