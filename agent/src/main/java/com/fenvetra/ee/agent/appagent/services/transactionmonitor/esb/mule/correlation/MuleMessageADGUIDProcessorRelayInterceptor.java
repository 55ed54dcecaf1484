/*
 * Specializes the Mule message relay interceptor for one property: getPropertyKey returns a fixed
 * GUID key, so the inherited begin and end hooks copy that property's value onto the outbound
 * message. Its interceptor id is the ordinal of its constant in the registry's Id enum.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class MuleMessageADGUIDProcessorRelayInterceptor extends MuleMessageProcessorRelayInterceptor {
    private static final String NAME = "com.fenvetra.MuleMessageADGUIDProcessorRelayInterceptor";
    private static final String DESC = "mule.MuleMessageADGUIDProcessorRelayInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.MuleMessageADGUIDRelayInterceptor.ordinal();

    @Override
    public String getPropertyKey() {
        return "APPDYNAMICS_GUID";
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
}
