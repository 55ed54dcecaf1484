/*
 * Supplies an exit call's destination host, its port as text, and its component identity.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

public interface ISocketInfoExitCall {
    String getHost();
    String getPort();
    String getComponentID();
    boolean isComponentIsAForeignAppId();
}
