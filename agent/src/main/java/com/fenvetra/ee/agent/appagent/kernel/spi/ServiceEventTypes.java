/*
 * Kinds of service lifecycle event: START, STOP, CONFIGURE and RECONFIGURE.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public enum ServiceEventTypes {
    START,
    STOP,
    CONFIGURE,
    RECONFIGURE
}
