package com.fenvetra.ee.agent.appagent.services.bciengine.init;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;

/**
 * Class with no supertype beyond the marker; its methods are package-private and print a line
 * each.
 */
public class PlainOldClass implements DoNotObfuscate {

	void sampleMethod() {
		System.out.println("sampleMethod() called");
	}
	
	Object sampleMethodReturningObject() {
		System.out.println("sampleMethodReturningObject() called");
		return new Object();
	}
	
	void sampleMethodTakingStringArgument(String arg) {
		System.out.println("sampleMethodTakingStringArgument() called with arg " + arg);
	}

}
