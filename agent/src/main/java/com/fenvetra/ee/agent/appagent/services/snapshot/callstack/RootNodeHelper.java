/*
 * Holds the class-name and method-name strings that RootNode's interceptor constants are built
 * from; both interceptor classes share the one entry method name.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

/**
 * A do not use class, solely meant to hold constants related to RootNode.
 *  
 */
class RootNodeHelper {
	
	/**
	 * The split literals join into one fully qualified class name.
	 */
	static 	final String agentFastEntryClass = "com.fenvetra" +
	              ".ee.agent.appagent.entrypoint.bciengine" +
	              ".FastMethodInterceptorDelegatorBoot";
	static 	final String agentEntryClass = "com.fenvetra" +
	              ".ee.agent.appagent.entrypoint.bciengine" +
	              ".MethodInterceptorDelegatorBoot";
    static 	final String agentEntryMethod = "safeOnMethodBegin";
    
    static 	final String nodependencyEntryClass = "-not-used-";
    static 	final String nodependencyEntryMethod = ".notused.";

	
}
