package com.fenvetra.ee.agent.appagent.kernel.selfservice;

/**
 * Holds the resolved names of the app server.
 */
abstract class ATibcoSelfServiceNameResolver extends ASelfServiceNameProvider {
	
	
	public void processNodeName(String nodeName)
	{
		// The name is set and marked resolved under one lock so readers never see a new name
		// without the resolved flag.
		synchronized (this) {
			setModifiedNodeName(nodeName);
			setAgentRegistrationAndMarkResolved();
		}
		// Observers are notified outside the lock; "unapply" tells SelfServiceNameManager to
		// remove its rules.
		this.setChanged();
		this.notifyObservers(SelfServiceNameType.unapply);
	}
	

}
