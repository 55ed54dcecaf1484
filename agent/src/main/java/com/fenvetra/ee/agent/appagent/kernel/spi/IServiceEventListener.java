/*
 * Marker type for service event listeners; it declares no methods.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface IServiceEventListener {
}
