/*
 * Kinds of root node; the shown RootNode constants use INTERCEPTOR and ROOT.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

public enum RootNodeType {
	
	INTERCEPTOR,
	ROOT,
	CUSTOM
	
}
