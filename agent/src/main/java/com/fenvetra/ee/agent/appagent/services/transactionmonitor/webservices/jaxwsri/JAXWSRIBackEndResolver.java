/*
 * Web-service backend resolver whose only own behaviour is to report the vendor name "JAX WS RI
 * Webservice"; everything else is inherited.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceBackendResolver;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JAXWSRIBackEndResolver extends AWebserviceBackendResolver {
	
	@Inject
	public JAXWSRIBackEndResolver() {
		//do nothing
	}
	@Override
	protected String getVendorName() {
		return "JAX WS RI Webservice";
	}
	
}
