/*
 * A read-only contract supplying entry type, exit type and default name strings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

public interface ApiNamingContext {
	
	public String getEntryType();
	
	public String getExitType();
	
	public String getDefaultName();

}
