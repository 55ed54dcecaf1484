/*
 * Entry-point interceptor for Axis 1.x service calls. It plugs into
 * AWebserviceEntryPointInterceptor by returning a shared AxisPayLoadGenerator as its SOAP payload
 * reflector and by reporting a fixed id, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

public class AxisServiceInterceptor
        extends AWebserviceEntryPointInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.AxisServiceInterceptor.ordinal();
    /**
     * One generator is shared by all instances. It has no fields and builds a new reflector on
     * every call.
     */
    private static AxisPayLoadGenerator payLoadGenerator = new AxisPayLoadGenerator();

    private static final String NAME = "com.fenvetra.AxisServiceInterceptor";
    private static final String DESCRIPTION = "entry.webservice.axis1.PayloadGenerator";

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
