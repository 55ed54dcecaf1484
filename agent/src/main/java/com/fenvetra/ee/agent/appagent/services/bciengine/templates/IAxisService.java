/*
 * Single-method contract whose getName returns a plain String.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

public interface IAxisService {
	public String getName();
}
