/*
 * Returns its private String field as the IAxisService name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

public class AxisServiceIntfTemplate implements IAxisService{
	private String name;

	@Override
	public String getName() {
		return name;
	}
}
