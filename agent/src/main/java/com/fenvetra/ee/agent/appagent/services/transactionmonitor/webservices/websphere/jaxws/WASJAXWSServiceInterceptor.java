/*
 * Entry-point interceptor for WebSphere JAX-WS services. The base class does the entry handling,
 * and this subclass supplies its registry id, name, description and the shared JAX-WS payload
 * generator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxws;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

public class WASJAXWSServiceInterceptor extends AWebserviceEntryPointInterceptor {
	
	 /**
	  * Ordinal of this class's constant in the registry's Id enum, so reordering that enum changes
	  * the id.
	  */
	 private static final int ID = FastInterceptorClassRegistry.Id.WASJAXWSServiceInterceptor.ordinal();
     
	 /**
	  * A single generator is shared by all instances.
	  */
	 private static WASJAXWSPayLoadGenerator payLoadGenerator = new WASJAXWSPayLoadGenerator();
	 private static final String NAME = "com.fenvetra.WASJAXWSServiceInterceptor";
	 private static final String DESCRIPTION = "entry.webservice.was.jaxws.Service";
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
