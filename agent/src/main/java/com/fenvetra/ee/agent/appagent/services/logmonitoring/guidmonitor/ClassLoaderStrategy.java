/*
 * Choices of class loader: a class's own loader or the thread context loader.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

public enum ClassLoaderStrategy {
	CLASS_LOADER,
	CONTEXT_CLASS_LOADER
}
