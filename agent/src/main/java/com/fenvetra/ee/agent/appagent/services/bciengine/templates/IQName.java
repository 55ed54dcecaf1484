/*
 * Declares only getLocalPart, returning a String; QNameImplTemplate implements it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

public interface IQName {
	public String getLocalPart();
}
