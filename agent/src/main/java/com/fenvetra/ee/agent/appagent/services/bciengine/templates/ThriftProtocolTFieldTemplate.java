/*
 * Returns a private short id through IThriftProtocolTField; the package-private constructor means
 * only code in this package can create it directly.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

import com.fenvetra.ee.agent.appagent.boot.intf.IThriftProtocolTField;

public class ThriftProtocolTFieldTemplate implements IThriftProtocolTField {
	
	private short id;

	// not meant to be instantiated directly
	ThriftProtocolTFieldTemplate() {
	}
	
	@Override
	public short getId(){
		return id;
	}
}
