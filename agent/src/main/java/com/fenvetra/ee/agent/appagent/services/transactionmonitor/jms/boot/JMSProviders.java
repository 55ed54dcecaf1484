/*
 * Holds a fixed table from JMS provider package prefixes to provider display names, and exposes
 * the table's keys as the set of provider prefixes. Both collections are built once when the class
 * is initialized and are wrapped with CollectionHelper's unmodifiable helpers before being shared
 * through the static getters. JMSClassNameFilter reads the prefixes to build its exclusion list.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.boot;

import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JMSProviders {

    public static final String ACTIVE_MQ = "Active MQ";
    public static final String WEBSPHERE_MQ = "Websphere MQ";
    public static final String IBM_WEBSPHERE = "IBM Websphere";
    public static final String ORACLE_WEBLOGIC = "Oracle Weblogic";
    public static final String OPEN_MQ = "Open MQ";
    public static final String TIBCO_MQ = "TIBCO Message Server";
    public static final String FIORANO_MQ = "Fiorano MQ";
    public static final String PROGRESS_SONIC_MQ = "Progress Sonic MQ";
    public static final String JBOSS_MQ = "JBoss Message Server";
    public static final String ORACLE_AQ = "Oracle AQ";
    public static final String OC4J = "OC4J Message Server";
    /**
     * Declaration order matters: static fields initialize top to bottom, and the next field reads
     * this map, so swapping them would hand getAllKeys a null map.
     */
    private static Map<String, String> jmsPackageIDVsProviderName = initializeJmsPackageIDVsProviderName();
    private static Collection<String> jmsPackageID = initializeJmsPackageId();

    private static Map<String, String> initializeJmsPackageIDVsProviderName() {
        Map<String, String> result = new HashMap<String, String>();
        // Keys are dotted prefixes ending in a dot, so "weblogic." matches "weblogic.jms.X" but
        // not "weblogicx.Y". Prefixes without "com." or "org." match only names that start exactly
        // there.
        result.put("activemq.", ACTIVE_MQ);
        result.put("ibm.mq.", WEBSPHERE_MQ);
        result.put("com.ibm.", IBM_WEBSPHERE);
        result.put("weblogic.", ORACLE_WEBLOGIC);
        result.put("com.sun.", OPEN_MQ);
        result.put("com.tibco.", TIBCO_MQ);
        result.put("fiorano.", FIORANO_MQ);
        result.put("progress.", PROGRESS_SONIC_MQ);
        result.put("org.jboss.", JBOSS_MQ);
        result.put("oracle.", ORACLE_AQ);
        result.put("com.evermind.", OC4J);
        return CollectionHelper.unmodifiableMap(result);
    }

    private static Set<String> initializeJmsPackageId() {
        // Keys of a map cannot repeat, so the prefix set holds one entry per row of the table
        // above: eleven in all.
        return CollectionHelper.unmodifiableSet(CollectionHelper.getAllKeys(jmsPackageIDVsProviderName));
    }

    public static Map<String, String> getJmsPackageIDVsProviderName() {
        return jmsPackageIDVsProviderName;
    }

    /**
     * Typed as Collection though it is built as a Set, so callers can iterate it but cannot rely
     * on Set methods.
     */
    public static Collection<String> getJmsPackageID() {
        return jmsPackageID;
    }

}
