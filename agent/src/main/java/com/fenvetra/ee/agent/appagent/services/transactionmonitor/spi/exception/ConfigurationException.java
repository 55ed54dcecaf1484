/*
 * Checked exception whose only job is to wrap another exception as its cause.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.exception;

public class ConfigurationException extends Exception {

    public ConfigurationException(Exception e) {
        super(e);
    }
}
