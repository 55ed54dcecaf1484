/*
 * Opens the app agent config template as a stream. It normally uses the class loader that loaded
 * ConfigPropertyMap. When that class has no class loader, it searches the jars that
 * AgentEntryPoint reports as added to the boot class path.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.util.JarFileUtilities;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

class ConfigPropertyMapHelper {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ConfigPropertyMapHelper");
    private static final String CONFIG_TEMPLATE = "app-agent-config-template.xml";
    static InputStream getResourceAsStreamForThisClassloader(ConfigPropertyMap configPropertyMap){
        final ClassLoader classLoader = configPropertyMap.getClass().getClassLoader();
        // A null class loader means ConfigPropertyMap was loaded by the bootstrap loader, which
        // cannot be asked for resources this way.
        if (classLoader != null) {
            return configPropertyMap.getClass().getClassLoader().getResourceAsStream(CONFIG_TEMPLATE);
        } else {
            return getBootstrapInputStream(CONFIG_TEMPLATE);
        }
    }

    /**
     * Returns null when no boot class path library list is available.
     */
    private static InputStream getBootstrapInputStream(String resourceName) {
        InputStream returnInputStream = null;
        List<URL> libraryList = AgentEntryPoint.getLibrariesAddedToBootClassPath();
        if (libraryList != null) {
           returnInputStream =  JarFileUtilities.getInputStreamFromURLCollection(resourceName, libraryList, logger);
        }
        return returnInputStream;
    }
}
