/*
 * Concrete subclass of ASuperClass. Each of its three overrides prints a line naming its method to
 * standard output. The Object variant also returns a fresh Object, and the String variant appends
 * its argument to the line.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.init;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;

public class ExtendingSuperClass extends ASuperClass implements DoNotObfuscate {

	@Override
	void sampleMethod() {
		System.out.println("sampleMethod() called");
	}
	
	@Override
	Object sampleMethodReturningObject() {
		System.out.println("sampleMethodReturningObject() called");
		return new Object();
	}
	
	@Override
	void sampleMethodTakingStringArgument(String arg) {
		// String concatenation prints "null" for a null argument, so a null arg does not throw
		// here.
		System.out.println("sampleMethodTakingStringArgument() called with arg " + arg);
	}

}
