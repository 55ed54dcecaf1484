/*
 * Creates and caches statistics objects by reflection. getManagedObject looks in a cache keyed by
 * category and instance name. On a miss, it loads the class named by beanName from the statistics
 * package, builds it through its JMXServiceConfig constructor and stores it. The cache is static,
 * so all factory instances share it, and getManagedObjects hands out the live map.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics.AManagedObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ManagedObjectFactory {
    private static final String MANAGED_OBJECT_PACKAGE_NAME_PREFIX = "com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics.";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.ManagedObjectFactory");
    private static Map<ManagedObjectKey, AManagedObject> managedObjects = new ConcurrentHashMap<ManagedObjectKey, AManagedObject>();
    private final JMXServiceConfig jmxServiceConfig;

    @Inject
    public ManagedObjectFactory(JMXServiceConfig jmxServiceConfig) {
        this.jmxServiceConfig = jmxServiceConfig;
    }



    public AManagedObject getManagedObject(String beanName, String category, String instanceName) {
        try {
            // beanName is not part of the key, so a later call with the same category and instance
            // returns the first object even if it names a different bean class.
            ManagedObjectKey key = new ManagedObjectKey(category, instanceName);
            AManagedObject managedObject = managedObjects.get(key);
            if (null == managedObject) {
                // For example, beanName "Foo" loads the class "Foo" in the statistics package,
                // which must have a public constructor taking a JMXServiceConfig.
                String className = MANAGED_OBJECT_PACKAGE_NAME_PREFIX + beanName;
                managedObject = (AManagedObject) Class.forName(className).getConstructor(JMXServiceConfig.class).
                        newInstance(jmxServiceConfig);
                managedObjects.put(key, managedObject);
                logger.info("Instantiated JMX Managed object for bean=" + beanName + ", category=" + category + ", instance=" + instanceName);
            }
            return managedObject;
        } catch (Throwable e) {
            // Any failure, such as a missing class or constructor or a result that is not an
            // AManagedObject, is logged and the method returns null, so callers must check for
            // null.
            logger.error("Error in getting managed object ", e);
        }
        return null;
    }

    public static Map<ManagedObjectKey, AManagedObject> getManagedObjects() {
        return managedObjects;
    }

}
