/*
 * Returns two private fields through ITestInjectedIntf.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

/**
 * example for custom test
 */
public class TestInjectedIntfTemplate implements ITestInjectedIntf {

	private int intValue;
	
	private String stringValue;

	TestInjectedIntfTemplate[] array;
	
	@Override
	public int getIntValue() {
		// Each call replaces the field with a new one-element array; index 0 is in range, so
		// getNth only reads a null.
		array = new TestInjectedIntfTemplate[1];
		getNth(array, 0);
		return intValue;
	}

	@Override
	public String getStringValue() {
		return stringValue;
	}
	
	private TestInjectedIntfTemplate getNth(TestInjectedIntfTemplate[] array, int i) {
		return array[i];
	}

}
