/*
 * Checked exception signalling that the configured cap on JMX metric counters was reached.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

public class JMXMetricLimitExceededException extends Exception {

    public JMXMetricLimitExceededException(String exMsg) {
        super(exMsg);
    }
}
