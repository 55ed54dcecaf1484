/*
 * Resolves the backend host of an exit call from raw call context: class loader, peer address,
 * tier, arguments, thrown error and target object. It returns nothing, so any result must go
 * through the data store or the current exit call passed in.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;

public interface IFastBackendResolver {

  void identifyBackendHost(Object classLoader, String peerAddress, String connectedToTier,
                           Object[] params, Throwable throwable,
                           Object obj, IRequestDataStore globalDataMap, CurrentExitCall currentExitCall);

  boolean isInitialized();

  
}
