/*
 * Records what is known about a remote component that an exit call resolved to: its id, a
 * timestamp, whether a re-resolution notice was already sent, and whether the id denotes an
 * application or a federated account's backend.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.util.javaspecific.atomic.AgentVolatileLongImpl;
import com.fenvetra.ee.util.spi.IAgentVolatileLong;

/**
 * Tracks resolution of a remote application's id
 */
public class ExitTracker {

    // Remote component's id
    private ADLong componentId;
    private IAgentVolatileLong timestamp;
    /**
     * Volatile so that a flag set by one thread is seen by others without locking.
     */
    private volatile boolean alreadyNotifiedOfReResolution;
    // the component id may be an app id rather than a tier id, so flag it here
    private final boolean componentIdIsAnAppId;
    private final boolean federatedBackEnd;
    private final String federatedAccountId;

    /**
     * Non-federated form: the caller states whether the id is an app id, and the account id stays
     * null.
     */
    public ExitTracker(ADLong componentId, boolean componentIdIsAnAppId) {
      timestamp = new AgentVolatileLongImpl();
      this.componentId = componentId;
      this.componentIdIsAnAppId = componentIdIsAnAppId;
      this.federatedBackEnd = false;
      this.federatedAccountId = null;
    }

    /**
     * Federated form: the id is never treated as an app id, and the given account id is kept.
     */
    public ExitTracker(String accountId, ADLong componentId) {
      timestamp = new AgentVolatileLongImpl();
      this.componentId = componentId;
      this.federatedAccountId = accountId;
      this.componentIdIsAnAppId = false;
      this.federatedBackEnd = true;
    }


    public ADLong getComponentId() {
      return componentId;
    }


    public void setTimestamp(long timestamp) {
      this.timestamp.set(timestamp);
    }

  
    public long getTimestamp() {
      return timestamp.get();
    }

    public boolean isAlreadyNotifiedOfReResolution() {
      return alreadyNotifiedOfReResolution;
    }

    public void setAlreadyNotifiedOfReResolution(boolean alreadyNotifiedOfReResolution) {
      this.alreadyNotifiedOfReResolution = alreadyNotifiedOfReResolution;
    }

    public boolean isComponentIdIsAnAppId() {
      return componentIdIsAnAppId;
    }

    public boolean isFederatedBackEnd() {
      return federatedBackEnd;
    }

    public String getFederatedAccountId() {
      return federatedAccountId;
    }
}
