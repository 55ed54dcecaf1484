/*
 * Public interface declaring the same three sample methods as ASuperClass; ImplementingInterface
 * implements it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.init;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;

public interface IBCIEngineIntf extends DoNotObfuscate {
	
	public void sampleMethod();
	
	public Object sampleMethodReturningObject();
	
	public void sampleMethodTakingStringArgument(String arg);

}
