package com.fenvetra.ee.agent.appagent.kernel.selfservice;

/**
 *  Interface for rule application and removal for Selfservice name
 */
public interface ISelfServiceRuleApplier {
	
	/**
	 * Called once when the manager is created for the matching resolver type.
	 */
	public void applyRules();
	
	/**
	 * Called when the resolver notifies "unapply".
	 */
	public void removeRules();

}
