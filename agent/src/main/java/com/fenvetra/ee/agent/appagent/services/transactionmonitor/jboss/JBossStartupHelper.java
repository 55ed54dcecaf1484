/*
 * Adjusts JVM system properties at JBoss startup so that the agent's package is listed in the
 * module system-packages property and three other properties have defaults.
 * setStartupSystemProperties reads each property and keeps any non-empty value already present.
 * For the packages list, it appends the agent package to an existing value instead of replacing
 * it. All state lives in System properties, so the effect is process-wide, and repeated calls do
 * not add duplicate entries.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jboss;

import com.fenvetra.ee.util.string.StringOperations;

public class JBossStartupHelper {
    /**
     * Sets the system properties the agent needs at JBoss startup.
     */

    protected static final String SYSTEM_PKGS_PROPERTY              = "jboss.modules.system.pkgs";
    protected static final String LOG_PKGS_TO_APPEND                = "org.jboss.logmanager";
    protected static final String SINGULARITY_PKG_TO_APPEND         = "com.fenvetra";
    protected static final String LOGGING_MNGR_PROPERTY             = "java.util.logging.manager";
    protected static final String LOGGING_MNGR_CLASS                = "org.jboss.logmanager.LogManager";
    protected static final String BCI_LOOKAHEAD_PROPERTY            = "appdynamics.bciengine.class.lookahead";
    protected static final String BCI_LOOKAHEAD_VALUE               = "!*";
    protected static final String PLATFORM_MSERVER_PROPERTY         = "jboss.platform.mbeanserver";
    protected static final String PLATFORM_MSERVER_VALUE            = "jboss.platform.mbeanserver";
    protected static final String JMX_BUILDER_PROPERTY              = "javax.management.builder.initial";
    protected static final String JMX_BUILDER_VALUE                 = "org.jboss.system.server.jmx.MBeanServerBuilderImpl";

    public static void setStartupSystemProperties() {
        String systemPackages =System.getProperty(SYSTEM_PKGS_PROPERTY);
        if(systemPackages != null) {
            // The check is a substring match. A list that already holds any name containing the
            // agent prefix, such as one of its subpackages, counts as present, and nothing is
            // appended.
            if(systemPackages.indexOf(SINGULARITY_PKG_TO_APPEND) == -1) {
                // For example "org.jboss.byteman" becomes "org.jboss.byteman,com.fenvetra".
                systemPackages += "," + SINGULARITY_PKG_TO_APPEND;
            }
        }
        else {
            // When the property is absent, the agent package alone becomes the list; the property
            // is written back in both branches.
            systemPackages = SINGULARITY_PKG_TO_APPEND;
        }
        System.setProperty(SYSTEM_PKGS_PROPERTY, systemPackages);

        // Each of the three defaults below is applied only when StringOperations.isEmpty reports
        // the current value as empty. An explicit non-empty setting, for example one given on the
        // command line, is left unchanged.
        if(StringOperations.isEmpty(System.getProperty(BCI_LOOKAHEAD_PROPERTY))) {
            System.setProperty(BCI_LOOKAHEAD_PROPERTY, BCI_LOOKAHEAD_VALUE);
        }
        
        if(StringOperations.isEmpty(System.getProperty(PLATFORM_MSERVER_PROPERTY))) {
            System.setProperty(PLATFORM_MSERVER_PROPERTY, PLATFORM_MSERVER_VALUE);
        }
        
        if(StringOperations.isEmpty(System.getProperty(JMX_BUILDER_PROPERTY))) {
            System.setProperty(JMX_BUILDER_PROPERTY, JMX_BUILDER_VALUE);
        }
    }
}
