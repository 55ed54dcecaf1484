/*
 * Holds the set of listener class names whose names are left out of business transaction names,
 * and keeps it in step with the skip-jms-listener-for-bt-naming node property. The constructor
 * registers the instance with the config manager. changeProperty swaps in a newly parsed set
 * whenever the value changes, and the static check canAddJMSListenerForBTnaming reads whatever set
 * is current.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id="JMSMessageConfiguration")
public class JMSMessageConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.JMSMessageConfiguration");
    private static final String SKIP_JMS_MESSAGE_LISTENER_BT_NAMING = "skip-jms-listener-for-bt-naming";
    private static final String DEFAULT_JMS_MSG_LISTENER_CLASSES = "org.mule.jms.commons.internal.source.push.JmsMessageListener,org.mule.jms.commons.internal.consume.JmsMessageConsumer";
    
    /*
    *  Classes for which name should be skipped while adding them to BT Name
     */
    protected static Set<String> JMS_MESSAGE_LISTENER_CLASSES = new HashSet<String>(Arrays.asList(DEFAULT_JMS_MSG_LISTENER_CLASSES.split(",")));
    /**
     * Starts equal to the default, so being handed the default value causes no reparse and no log
     * line.
     */
    private volatile String jmsMessageListenerClasses = DEFAULT_JMS_MSG_LISTENER_CLASSES;

    @Inject
    public JMSMessageConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    /*
     * Returns false for classes whose name starts with one of the classes listed in the
     * skip-jms-listener-for-bt-naming property under
     *  <node-properties>
     *      <node-property-group id="JMSMessageConfiguration">
     *          <node-property key="skip-jms-listener-for-bt-naming" value="org.mule.jms.commons.internal.source.push.JmsMessageListener, org.mule.jms.commons.internal.consume.JmsMessageConsumer"/>
     *      </node-property-group>
     *  </node-properties>
     */
    public static boolean canAddJMSListenerForBTnaming(String className) {
        // A prefix match, so "org.mule.jms.commons.internal.consume.JmsMessageConsumer$1" is also
        // skipped. An empty set returns true for every name, and a null className throws
        // NullPointerException.
        for (String listenerClassName : JMS_MESSAGE_LISTENER_CLASSES) {
            if (className.startsWith(listenerClassName)) {
                return false;
            }
        }
        return true;
    }

    @NodeProperty(key=SKIP_JMS_MESSAGE_LISTENER_BT_NAMING, defaultValue=DEFAULT_JMS_MSG_LISTENER_CLASSES, description="Provides classes for which Listener name should not be added in BT Name")
    public void changeProperty(String newPropertyValue){
        // Unchanged values are ignored, which avoids a reparse and a duplicate log line. A null
        // newPropertyValue throws NullPointerException here.
        if(!newPropertyValue.equals(jmsMessageListenerClasses)){
            logger.info("Setting " + SKIP_JMS_MESSAGE_LISTENER_BT_NAMING + " to " + newPropertyValue);
            jmsMessageListenerClasses = newPropertyValue;
            // Replaces the whole set reference instead of changing the existing set, so a loop
            // already running in canAddJMSListenerForBTnaming finishes over the old set.
            JMS_MESSAGE_LISTENER_CLASSES = StringOperations.parseCommaSeparatedStringAsSet(newPropertyValue);
        }
    }
}
