/*
 * Decides once, at construction, whether WebSphere runs a special MBean server, and exposes that
 * decision through a getter. The decision reads two system properties: the MBean server builder
 * setting and a force flag. Both the raw builder value and the result are logged.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebSphereMBeanServerChecker {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.WebSphereMBeanServerChecker");

	// When this property is true, the MBean server is treated as special,
	// the same as when the MBean server builder setting is blank.
	private static final String FORCE_USING_CLASS_LOADER_FROM_BCI_ENGINE = "appdynamics.websphere.jmx.classloader.from.bciengine";

	private static final String WEBSPHERE_MBEAN_SERVER_SETTING = "javax.management.builder.initial";

	/**
	 * Set only inside checkWebSphereMBeanServer, so it never changes after the constructor
	 * returns.
	 */
	private boolean isWebSphereUsingSpecialMBeanServerValue;

	@Inject
	public WebSphereMBeanServerChecker() {
		// Properties are read here only, so changing them after the checker is built has no effect
		// on the stored result.
		checkWebSphereMBeanServer();
    }

	private void checkWebSphereMBeanServer() {
		String javaxInitial = SystemUtils.getProperty(WEBSPHERE_MBEAN_SERVER_SETTING);
    	
		// A builder value of " " or "" gives true on its own. An unset builder (null) or any other
		// text, such as "x", falls through to the force flag, which is parsed with a default of
		// false.
		isWebSphereUsingSpecialMBeanServerValue = " ".equals(javaxInitial) || "".equals(javaxInitial) 
				|| StringOperations.safeParseBoolean(SystemUtils.getProperty(FORCE_USING_CLASS_LOADER_FROM_BCI_ENGINE), false);
		
		// String concatenation shows an unset property as "null" inside the brackets.
		logger.info(WEBSPHERE_MBEAN_SERVER_SETTING + " = [ " + javaxInitial + "]");
		logger.info("WebSphere is using a special MBean server [" + isWebSphereUsingSpecialMBeanServerValue + "]");
	}
	

	public boolean isWebSphereUsingSpecialMBeanServer() {
		return isWebSphereUsingSpecialMBeanServerValue;
	}

	/**
	 * @return the resource path of a WebSphere PMI class
	 */
	public String getWebSphereMBeanClass() {
		// The path uses slashes rather than dots, so it is a class resource path and not a fully
		// qualified class name.
		return "com/ibm/websphere/pmi/stat/StatDescriptor";
	}

}
