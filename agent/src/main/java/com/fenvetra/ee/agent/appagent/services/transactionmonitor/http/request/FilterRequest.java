/*
 * Represents a servlet filter call as a request and names it after the invoked filter class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

public class FilterRequest extends ServletRequest {

	public FilterRequest() {
		super();
	}

	/**
	 * Returns this typed as FilterRequest, so construction and init can be chained in one
	 * expression.
	 */
	@Override
	public FilterRequest init(Object httpRequest, Object invokedObject, String envClassName) {
		super.init(httpRequest, invokedObject, envClassName);
		return this;
	}
	
	public String getServletName(){
		return invokedObjectClass.getSimpleName();
	}

}
