/*
 * Extends the non-boot transaction monitor with access to the error monitor, the BCI engine
 * service, the current transaction context, the node id, and dev mode state and its listeners.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.INonBootTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import java.util.Observer;

public interface ITransactionMonitorBase extends INonBootTransactionMonitor {

    IErrorMonitor getErrorMonitorIntf();

    IBCIEngineService getBciEngine();

    ICurrentTransactionContextBase getCurrentTransactionBase();

    boolean isDevMode();

    void registerDevModeListener(Observer observer);

    long getNodeID();

}
