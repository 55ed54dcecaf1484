/*
 * Entry-point interceptor for WebLogic JAX-RPC services; it supplies its registry ID, name and
 * description and one static payload generator that reads the first intercepted argument as a
 * message context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

public class WLSJAXRPCServiceInterceptor extends AWebserviceEntryPointInterceptor {

  /**
   * The ordinal of this interceptor's entry in the registry's Id enum, so reordering that enum
   * changes the value.
   */
  private static final int ID =  FastInterceptorClassRegistry.Id.WLSJAXRPCServiceInterceptor.ordinal();

  /**
   * The generator keeps no state, so one static instance is shared by every interceptor object.
   */
  private static WLSJAXRPCPayLoadGenerator payLoadGenerator =
      new WLSJAXRPCPayLoadGenerator();

  private static final String NAME = "com.fenvetra.WLSJAXRPCServiceInterceptor";
  private static final String DESCRIPTION =
      "entry.webservice.wls.jaxrpc.Service";

  public int getInterceptorId() {
    return ID;
  }

  @Override
  protected ISOAPPayloadGenerator getSOAPPayloadReflector() {
    return payLoadGenerator;
  }

  public String getName() {
    return NAME;
  }

  public String getDescription() {
    return DESCRIPTION;
  }
}
