/*
 * Represents one exit call started through the agent API. end() and stash() do no work themselves;
 * they forward to the IApiTransactionDelegate and pass this object, so the delegate can read its
 * identifying properties, display name, exit type and async flag. The protected setters let code
 * in this package record the correlation header and whether the call has ended.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.bootstrap.IApiTransactionDelegate;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExitCallImpl implements ExitCall {

  private final Map<String, String> uniquePropertiesIdentifier;
  private final IApiTransactionDelegate delegate;
  private String correlationHeader;
  private final boolean async;
  /**
   * An AtomicBoolean, so a value set on one thread is visible to others; this class only reads and
   * writes it and never uses compare-and-set.
   */
  private AtomicBoolean ended = new AtomicBoolean(false);
  private final String invokedServiceDisplayName;
  private final String exitType;

  public ExitCallImpl(IApiTransactionDelegate delegate, Map<String, String> uniquePropertiesIdentifier, String invokedServiceDisplayName, String exitType, boolean async) {
    this.delegate = delegate;
    this.uniquePropertiesIdentifier = uniquePropertiesIdentifier;
    this.async = async;
    this.invokedServiceDisplayName = invokedServiceDisplayName;
    this.exitType = exitType;
  }

  public String getCorrelationHeader() {
    return correlationHeader;
  }

  public void end() {
    delegate.endApiExitCall(this, uniquePropertiesIdentifier);
  }

  public void stash(Object o) {
    delegate.stashExitCall(o, this);
  }

  protected boolean isAsync() {
    return async;
  }

  protected void setCorrelationHeader(String header) {
    this.correlationHeader = header;
  }

  protected boolean isEnded() {
    return ended.get();
  }

  protected void setEnded(boolean b) {
    ended.set(b);
  }

  public String getInvokedServiceDisplayName() {
    return invokedServiceDisplayName;
  }

  public String getExitType() {
    return exitType;
  }

  public Map<String, String> getUniquePropertiesIdentifier() {
    return uniquePropertiesIdentifier;
  }
  
}
