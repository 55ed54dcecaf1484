/*
 * Resolves the backend host of an exit call in progress as a HostInfo; isInitialized reports
 * whether the resolver is initialized.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HostInfo;

public interface IBackendResolver {

  HostInfo identifyBackendHost(CurrentExitCall activeExitCall);

  boolean isInitialized();

  
}
