/*
 * A ServletRequest that reports a bean ID as its URI and describes the invoked object by its
 * runtime class. init stores the ID and reset clears it, so an instance can be reused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

public class SpringMVCServletRequest extends ServletRequest {

	private String beanID;

	/**
	 * Runs the base init first and returns this, so creation and init can be chained.
	 */
	public SpringMVCServletRequest init(Object httpRequest, Object invokedObject, String envClassName, String beanID) {
		super.init(httpRequest, invokedObject, envClassName);
		this.beanID = beanID;
		return this;
	}

	public void reset() {
		super.reset();
		this.beanID = null;
	}

	public String getUri() {
		return beanID;
	}

	public String getEnvClassName() {
		// do not need envClassName for beanID, we have IMPL Class Name
		return "";
	}

	public String getInvokedObjectClassName() {
		if (this.invokedObject == null) {
			return "";
		}
		return this.invokedObject.getClass().getName();
	}

	public Class getInvokedObjectClass() {
		if (this.invokedObject == null) {
			// When no invoked object is set, this class is returned instead of null.
			return SpringMVCServletRequest.class;
		}
		return invokedObject.getClass();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SpringMVCServletRequest");
		sb.append('\n').append(super.toString()).append('\n');
		sb.append(']');
		return sb.toString();
	}
}
