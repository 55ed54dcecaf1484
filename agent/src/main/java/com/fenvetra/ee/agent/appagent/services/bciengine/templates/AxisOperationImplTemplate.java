/*
 * Returns its private QName field as the IAxisOperation name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

import javax.xml.namespace.QName;

public class AxisOperationImplTemplate implements IAxisOperation {
	private QName name;
	
	@Override
	public QName getName(){
		return name;
	}
}
