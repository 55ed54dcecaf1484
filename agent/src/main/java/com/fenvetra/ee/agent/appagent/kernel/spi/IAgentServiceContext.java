/*
 * Extends the service context with the JVM's Instrumentation instance and an event handler for
 * agent services.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.lang.instrument.Instrumentation;

public interface IAgentServiceContext extends IServiceContext
{
	public Instrumentation getInstrumentation();
	
	public IEventHandler getEventHandler();

}
