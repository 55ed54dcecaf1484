/*
 * Axis2 service interceptor for Synapse web service calls, kept as a singleton. It reuses the
 * request handling of Axis2ServiceInterceptor and overrides its identity: id, name, description
 * and logger name. It also overrides the snapshot display-name hook.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2ServiceInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Axis2 service interceptor for synapse based web service calls.
 */
@Singleton
public class SynapseWebServiceInterceptor extends Axis2ServiceInterceptor {

    /**
     * The id is the position of this constant in the FastInterceptorClassRegistry.Id enum, so
     * reordering that enum changes the value returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SynapseWebServiceInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SynapseWebServiceInterceptor";
    private static final String DESC = "entry.webservice.synapse.Service";


    @Inject
    public SynapseWebServiceInterceptor(ATEPConstructorArgs args) {
        super(args);
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String componentType, IMatchPointPayload payload) {
        // The parent's display-name logic always runs first, whatever the payload type.
        super.addDisplayNameForSnapshot(btContext, componentType, payload);
        if(payload != null && payload instanceof SOAPPayload) {
            SOAPPayload soapPayload = (SOAPPayload) payload;
            soapPayload.getTransportURL();
        }
    }

    @Override
    public String getLoggerName() {
        // The logger name uses a different package prefix from NAME, so log configuration must
        // target this string rather than the interceptor name.
        return "com.fenvetra.tm.synapse.SynapseWebServiceInterceptor";
    }
}
