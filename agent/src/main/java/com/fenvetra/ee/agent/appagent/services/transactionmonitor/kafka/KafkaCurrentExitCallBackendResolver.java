/*
 * Turns the backend identity option names "Topic Name", "Vendor" and "Broker URL" into the
 * matching values read from a KafkaCurrentExitCall.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;

public class KafkaCurrentExitCallBackendResolver extends AGenericExitTypeBackendResolver {

  public KafkaCurrentExitCallBackendResolver(AGenericExitPointDelegate genericExitPointDelegate) {
    super(genericExitPointDelegate);
  }

  @Override
  public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
      Object invokedObject) {
    // Any other CurrentExitCall subtype makes this cast throw ClassCastException.
    KafkaCurrentExitCall castedExitCall = (KafkaCurrentExitCall) exitCall;
    // Option names are compared exactly and are case-sensitive.
    if (bio.getName().equals("Topic Name")) {
      return castedExitCall.getTopicName();
    } else if (bio.getName().equals("Vendor")) {
      return castedExitCall.getVendor();
    } else if (bio.getName().equals("Broker URL")) {
      return castedExitCall.getBrokerURL();
    }
    // An unrecognised option fails loudly here instead of yielding null.
    throw new IllegalStateException("Invalid BackendIdentityOption received:" + bio.getName() +
        "not supported by this backend resolver: KafkaCurrentExitCallBackendResolver");
  }
}
