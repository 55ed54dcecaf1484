/*
 * Holds a single Object behind the IAsyncExitCorrelationTemplate getter and setter; there is no
 * type check, so any value, including null, is stored as given.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

import com.fenvetra.ee.agent.appagent.boot.intf.IAsyncExitCorrelationTemplate;

public class AsyncExitCorrelationTemplate implements
		IAsyncExitCorrelationTemplate {

	private Object asyncExitCorrelationInfo;
	
	@Override
	public Object getAsyncExitCorrelationInfo() {
		return asyncExitCorrelationInfo;
	}

	@Override
	public void setAsyncExitCorrelationInfo(Object asyncExitCorrelationInfo) {
		this.asyncExitCorrelationInfo = asyncExitCorrelationInfo;
	}

}
