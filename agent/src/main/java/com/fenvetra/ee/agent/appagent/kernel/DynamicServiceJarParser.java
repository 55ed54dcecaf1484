package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.DynamicServiceInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IDynamicServiceInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DynamicServiceJarParser
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.dynamicservice.DynamicServiceManager");
      
    private static final String SERVICE_PROPERTIES = "service.properties";
    private static final String SERVICE_PROPERTIES_LAST_MODIFIED_TIME = "service.properties.last.modified.time";
    private static final String USES_MBEANS = "uses.mbeans";

    @Inject
    public DynamicServiceJarParser()
    {
    }

    /**
     * Returns null when no jar in serviceDir names an implementation class; a missing properties
     * file is not an error and yields an empty property map with usesMBeans true.
     */
    public IDynamicServiceInfo parseServiceInfo(String serviceDir, String serviceName) throws IOException
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Service directory " + serviceDir);
        }

        // Array layout is fixed by locateServiceJarFile: [0] absolute jar path, [1] implementation
        // class name, [2] properties file name relative to serviceDir.
        String[] serviceInfoStrings = locateServiceJarFile(serviceDir);
        if(serviceInfoStrings == null)
        {
            return null;
        }

        // Service class name is the 2nd element in the array
        String serviceClassName = serviceInfoStrings[1];

        // The service properties file name is the 3rd element in the array, and is relative to the service directory.
        String servicePropsFilePath = serviceDir + File.separator + serviceInfoStrings[2];
        Properties serviceProps = new Properties();
        File servicePropsFile = new File(servicePropsFilePath);
        // Defaults to true both when the properties file is absent and when uses.mbeans is missing
        // or unparseable.
        boolean usesMBeans = true;
        if(servicePropsFile.exists())
        {
            FileInputStream propsStream = new FileInputStream(servicePropsFilePath);
            try {
                serviceProps.load(propsStream);
            }
            finally {
                // Closed in finally so a malformed properties file does not leak the stream; the
                // IOException still propagates to the caller.
                propsStream.close();
            }
            // These two entries are added after load, so they overwrite any keys of the same name
            // in the file itself.
            serviceProps.setProperty(SERVICE_PROPERTIES, servicePropsFilePath);
            // Stored as epoch milliseconds in decimal text, e.g. "1700000000000", since Properties
            // holds only strings.
            serviceProps.setProperty(SERVICE_PROPERTIES_LAST_MODIFIED_TIME, Long.toString(servicePropsFile.lastModified()));
            String usesMBeansStr = serviceProps.getProperty(USES_MBEANS, "true");
            usesMBeans = StringOperations.safeParseBoolean(usesMBeansStr, true);
        }

        // The jar path from element [0] is passed separately from the class name; the other null
        // arguments are left unset here.
        IDynamicServiceInfo serviceInfo = new DynamicServiceInfo(serviceName, serviceClassName, null,
                                                                 null, convertNameValuePairsToMap(serviceProps),
                                                                 null, serviceInfoStrings[0], usesMBeans);
        return serviceInfo;
    }
 

    /**
     * Inspect jar files in a directory looking for the one containing our service implementation class.
     *
     * @param serviceDir The directory in which service implementations have been unpacked.
     * @return The jar file path, the implementation class name and the properties file name,
     *         or <code>null</code> if we were unable to locate it.
     */
    private String[] locateServiceJarFile(String serviceDir)
    {
        // Stays null unless a matching jar is found, so callers must handle a null result.
        String[] returnValue = null;

        File serviceDirFile = new File(serviceDir);

        // listFiles returns null when serviceDir does not exist, is not a directory, or cannot be
        // read.
        File[] files = serviceDirFile.listFiles();
        if(files == null)
        {
            return returnValue;
        }
        // listFiles gives no ordering guarantee, so if several jars carry an
        // implementation-class-name the one chosen is not predictable.
        for (File nextFile : files) {

            // We aren't interested in subdirs, just jarfiles
            if(nextFile.isDirectory() || !nextFile.getName().endsWith(".jar"))
            {
                continue;
            }

            // Open the jarfile so we can inspect its manifest
            JarFile jarFile = null;  // have to declare outside of try so it's visible to finally
            try {

                jarFile = new JarFile(nextFile);

                Manifest manifest = jarFile.getManifest();

                // We don't have a manifest, must not be the right jar
                if(manifest == null)
                {
                    // continue still runs the finally block, so the jar is closed before moving to
                    // the next file.
                    continue;
                }

                // The fully-qualified name of the implementation class
                String serviceClassName = manifest.getMainAttributes().getValue("implementation-class-name");

                // No implementation class name?  Must not be the right jar
                if(serviceClassName == null)
                {
                    continue;
                }

                // We found our class.  Now we need to locate the name of our configuration properties.
                String propertyFileName = manifest.getMainAttributes().getValue("configuration-properties");

                // When this entry is missing from the manifest it implies a properties file name of service.properties
                returnValue = new String[]{nextFile.getAbsolutePath(), serviceClassName, propertyFileName != null ? propertyFileName : SERVICE_PROPERTIES};
                // Stops at the first qualifying jar; later jars are never opened.
                break;
            }
            catch (IOException e) {
                // An unreadable or corrupt jar is logged and skipped rather than aborting the
                // search.
                logger.warn(e + " attempting to read file " + nextFile.getAbsolutePath(), e);
            }
            finally {
                if(jarFile != null)
                {
                    try {
                        // A close failure is ignored so it cannot hide a result already found.
                        jarFile.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Copies every name including defaults reachable through propertyNames; a null input gives an
     * empty, never null, map.
     */
    private Map<String, String> convertNameValuePairsToMap(Properties props)
    {
        Map<String, String> nameValuePairs = new HashMap<String, String>();
        if (props != null) {
            Enumeration e = props.propertyNames();
            while(e.hasMoreElements())
            {
                String key = (String) e.nextElement();
                nameValuePairs.put(key, props.getProperty(key));
            }
        }
        return nameValuePairs;
    }

}
