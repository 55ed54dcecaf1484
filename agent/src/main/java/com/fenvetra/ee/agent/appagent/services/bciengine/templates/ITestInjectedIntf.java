/*
 * Two getters, one int and one String, implemented by TestInjectedIntfTemplate.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

public interface ITestInjectedIntf {

	public int getIntValue();
	
	public String getStringValue();
	
}
