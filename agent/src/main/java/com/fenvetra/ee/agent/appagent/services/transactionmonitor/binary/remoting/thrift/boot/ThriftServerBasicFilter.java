/*
 * Screens classes by name alone. A class matches unless its internal name ends with $Client or is
 * exactly org/apache/cassandra/thrift/CassandraServer. Instances are equal whenever their classes
 * are equal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift.boot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;

public class ThriftServerBasicFilter extends ABasicClassFilter {
	public boolean matchClass(BasicClassInfo basicClassInfo) {
		String className = basicClassInfo.getClassName();
		return !className.endsWith("$Client") && !className.equals("org/apache/cassandra/thrift/CassandraServer");
	}
	public boolean equals(Object that) {
        return that != null && that.getClass().equals(this.getClass());
    }
    public int hashCode() {
        return this.getClass().hashCode();
    }
}
