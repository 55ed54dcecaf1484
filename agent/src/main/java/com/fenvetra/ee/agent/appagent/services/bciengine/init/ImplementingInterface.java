/*
 * Implements IBCIEngineIntf with public methods that each print a line naming their method to
 * standard output. The Object variant creates a new Object on every call, and the String variant
 * echoes its argument.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.init;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;

public class ImplementingInterface implements IBCIEngineIntf, DoNotObfuscate {

	@Override
	public void sampleMethod() {
		System.out.println("sampleMethod() called");
	}

	@Override
	public Object sampleMethodReturningObject() {
		System.out.println("sampleMethodReturningObject() called");
		return new Object();
	}

	@Override
	public void sampleMethodTakingStringArgument(String arg) {
		System.out.println("sampleMethodTakingStringArgument() called with arg " + arg);
	}

}
