/*
 * Abstract base declaring three package-private abstract methods: one with no arguments, one
 * returning an Object, and one taking a String.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.init;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;

public abstract class ASuperClass implements DoNotObfuscate {
	
	protected ASuperClass() {}

	abstract void sampleMethod();
	
	abstract Object sampleMethodReturningObject();
	
	abstract void sampleMethodTakingStringArgument(String arg);

}
