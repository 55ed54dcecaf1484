/*
 * Carries the data of one custom external call from its begin to its end. It holds the identifying
 * properties, display name and synchronous flag given at creation, and an exit-point type fixed in
 * the constructor. The interceptor state and the transaction header are set afterwards through
 * setters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

/**
 * Marks the start and end of an external call from the transaction
 */
public class CustomExternalCallMarker {

  //other service's unique properties
  private Map<String, String> identifyingProps;
  //display name
  private String invokedServiceDisplayName;
  //synchronous?
  private boolean synchronous;
  //transaction state returned when the call began
  private Object state;
  //the transaction header used for this call
  private String transactionHeader;

  private final TransactionExitPointType exitPointType;


  public CustomExternalCallMarker(Map<String, String> identifyingProps, String invokedServiceDisplayName, boolean synchronous) {
    this(identifyingProps, invokedServiceDisplayName, null, synchronous);
  }
  /**
   * The exit type is resolved once. An empty exitType gives CUSTOM when synchronous and
   * CUSTOM_ASYNC otherwise, and any other value is looked up in TransactionExitPointType through
   * EnumHelper; if that lookup throws, the same synchronous-based default is used. For example,
   * (props, "name", "", false) yields CUSTOM_ASYNC.
   */
  public CustomExternalCallMarker(Map<String, String> identifyingProps, String invokedServiceDisplayName, String exitType, boolean synchronous) {
    this.identifyingProps = identifyingProps;
    this.invokedServiceDisplayName = invokedServiceDisplayName;
    this.synchronous = synchronous;
    
    TransactionExitPointType type = null;
    try {
      if (StringOperations.isEmpty(exitType)) {
          type = synchronous ? TransactionExitPointType.CUSTOM : TransactionExitPointType.CUSTOM_ASYNC;
      } else {
        type = EnumHelper.getEnum(TransactionExitPointType.class, exitType);
      }
    } catch (Exception e) {
      type = synchronous ? TransactionExitPointType.CUSTOM : TransactionExitPointType.CUSTOM_ASYNC;
    }
    exitPointType = type;
  }

  public Map<String, String> getIdentifyingProps() {
    return identifyingProps;
  }

  public String getInvokedServiceDisplayName() {
    return invokedServiceDisplayName;
  }

  public boolean isSynchronous() {
    return synchronous;
  }
  
  /**
   * Holds the object returned by the interceptor's beginExternalCall, so the end step, which
   * receives this same marker, can read it back.
   */
  public void setTransactionState(Object state) {
    this.state = state;
  }

  public Object getTransactionState() {
    return state;
  }

  public void setTransactionHeader(String transactionHeader) {
    this.transactionHeader = transactionHeader;
  }

  public String getTransactionHeader() {
    return transactionHeader;
  }

  public TransactionExitPointType getExitPointType() {
    return exitPointType;
  }

  
  @Override
  public String toString() {
    // Leaves out the identifying properties, state and header, so only the display name,
    // synchronous flag and exit type appear in log lines.
    final StringBuilder sb = new StringBuilder();
    sb.append("CustomExternalCallMarker");
    sb.append(", displayName ='").append(invokedServiceDisplayName).append('\'');
    sb.append(", synchronous ='").append(synchronous).append('\'');
    sb.append(", exitType ='").append(exitPointType).append('\'');
    sb.append(']');
    return sb.toString();
  }

}
