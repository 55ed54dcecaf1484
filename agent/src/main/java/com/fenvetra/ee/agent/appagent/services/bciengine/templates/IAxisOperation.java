/*
 * Single-method contract whose getName returns a javax.xml.namespace.QName.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

import javax.xml.namespace.QName;

public interface IAxisOperation {
	public QName getName();
}
