/*
 * Ways a service dependency can be classified: ENABLED, DISABLED, CIRCULAR or INVALID.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public enum ServiceDependencyType {
    ENABLED,
    DISABLED,
    CIRCULAR,
    INVALID
}
