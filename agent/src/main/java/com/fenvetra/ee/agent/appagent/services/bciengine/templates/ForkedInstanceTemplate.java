/*
 * Stores one untyped Object, tic, behind IForkedInstanceTemplate's getter and setter; null and
 * values of any type are kept unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

import com.fenvetra.ee.agent.appagent.boot.intf.IForkedInstanceTemplate;

public class ForkedInstanceTemplate implements IForkedInstanceTemplate {

	private Object tic; 
	
	@Override
	public Object getTic() {
		return tic;
	}

	@Override
	public void setTic(Object tic) {
		this.tic = tic;
	}

}
