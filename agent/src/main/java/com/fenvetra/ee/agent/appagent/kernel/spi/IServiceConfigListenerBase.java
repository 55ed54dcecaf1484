package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Service listener to notification of config changes
 * Doesn't have any methods but is just an abstraction for the different types of config listeners.
 */
public interface IServiceConfigListenerBase {
}
