/*
 * Implements IQName, but getLocalPart always returns null, so callers must handle null.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

public class QNameImplTemplate implements IQName {
	
	@Override
	public String getLocalPart() {
		return null;
	}

}
