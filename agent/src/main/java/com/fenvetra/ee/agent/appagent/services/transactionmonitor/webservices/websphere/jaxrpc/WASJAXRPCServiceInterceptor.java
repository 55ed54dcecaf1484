/*
 * Entry-point interceptor for WebSphere JAX-RPC services. The shared web service entry handling
 * comes from its base class, and this subclass supplies a fixed registry id, a name, a description
 * and the payload generator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

public class WASJAXRPCServiceInterceptor extends AWebserviceEntryPointInterceptor {


	/**
	 * The id is the ordinal of this class's constant in the registry's Id enum, so reordering that
	 * enum changes it.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.WASJAXRPCServiceInterceptor.ordinal();
	 
    /**
     * One generator instance is shared by every instance of this interceptor.
     */
    private static WASJAXRPCPayLoadGenerator payLoadGenerator = new WASJAXRPCPayLoadGenerator();
    private static final String NAME = "com.fenvetra.WASJAXRPCServiceInterceptor";
    private static final String DESCRIPTION = "entry.webservice.was.jaxrpc.Service";
	
    

        public int getInterceptorId() {
			return ID;
		}

        @Override
        protected ISOAPPayloadGenerator getSOAPPayloadReflector() {
            return payLoadGenerator;
        }

        @Override
        public String getName() {
            return NAME;
        }

        public String getDescription() {
            return DESCRIPTION;
        }
    
}
