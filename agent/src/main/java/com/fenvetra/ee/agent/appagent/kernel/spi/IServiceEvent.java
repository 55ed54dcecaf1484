/*
 * Marker type for service events; it declares no methods.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface IServiceEvent {
}
