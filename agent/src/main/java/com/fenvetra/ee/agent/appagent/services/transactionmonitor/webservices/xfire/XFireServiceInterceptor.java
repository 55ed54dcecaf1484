/*
 * Entry-point interceptor for XFire services, on top of AWebserviceEntryPointInterceptor. It hands
 * the base class a shared XFirePayLoadGenerator, which wraps the third argument of the intercepted
 * call in an XFireMessageReflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

public class XFireServiceInterceptor extends AWebserviceEntryPointInterceptor {

    /**
     * The ordinal of this entry in FastInterceptorClassRegistry.Id; reordering that enum changes
     * the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.XFireServiceInterceptor.ordinal();

    /**
     * The generator has no fields, so one instance is shared by every interceptor of this class.
     */
    private static XFirePayLoadGenerator payLoadGenerator = new XFirePayLoadGenerator();

    private static final String NAME = "com.fenvetra.XFireServiceInterceptor";
    private static final String DESCRIPTION = "entry.webservice.xfire.Service";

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
