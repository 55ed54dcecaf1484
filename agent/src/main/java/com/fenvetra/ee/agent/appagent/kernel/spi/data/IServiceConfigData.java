/*
 * Typed custom config: getConfigType tells how to read the untyped Object that getConfigElement
 * returns.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

public interface IServiceConfigData {
    ServiceConfigDataTypes getConfigType();

    Object getConfigElement();
}
