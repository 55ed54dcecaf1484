/*
 * Matches server methods that are public and declare org/apache/thrift/TException among their
 * thrown exceptions. Unlike the client filter, it applies no send_ or recv_ name check. Instances
 * are equal whenever their classes are equal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift.boot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

import java.lang.reflect.Modifier;

public class ThriftServerMethodFilter extends AMethodFilter {
	
	public boolean matchMethod(MethodInfo methodInfo) {
		if(!Modifier.isPublic(methodInfo.getAccess())) {
			//not interested in non-public methods
			return false;
		}
		String[] exceptions = methodInfo.getExceptions();
		// A null exception list is handled like an empty one and falls through to false.
		if(exceptions != null) {
			for(String exception : exceptions) {
				if("org/apache/thrift/TException".equals(exception)) {
					return true;
				}
			}
		}
		return false;
	}

    public boolean equals(Object that) {
        return that != null && that.getClass().equals(this.getClass());
    }

    public int hashCode() {
        return this.getClass().hashCode();
    }

}
