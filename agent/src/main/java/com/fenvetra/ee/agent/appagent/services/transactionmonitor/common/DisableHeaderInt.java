/*
 * Decides from an incoming correlation header whether correlation should be turned off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public interface DisableHeaderInt {
    boolean shouldDisableCorrelation(CorrelationHeader correlationHeader);
}
