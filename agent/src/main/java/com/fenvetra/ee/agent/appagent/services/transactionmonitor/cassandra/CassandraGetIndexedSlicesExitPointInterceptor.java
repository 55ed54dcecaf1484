/*
 * Records the column parent, index clause, slice predicate and consistency level of an intercepted
 * Cassandra client call as name/value pairs. It relies on the base interceptor's helpers and
 * supplies its registry id, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.List;

public class CassandraGetIndexedSlicesExitPointInterceptor extends ACassandraExitPointInterceptor {
	private static final String NAME = "com.fenvetra.CassandraGetIndexedSlicesExitPointInterceptor";
	private static final String DESC = "exit.cassandra.client.GetIndexedSlices";
	private static final IADLogger logger = ADLoggerFactory.getLogger( "com.fenvetra.tm.thrift.cassandraCassandraGetIndexedSlicesExitPointInterceptor" );
	/**
	 * The value is the ordinal of its registry enum entry, so it depends on that enum's
	 * declaration order.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.CassandraGetIndexedSlicesExitPointInterceptor.ordinal();



	/**
	 * Unlike the key-based calls, index 0 here is the column parent and there is no key buffer.
	 * The array must hold at least four entries, or ArrayIndexOutOfBoundsException is thrown.
	 */
	@Override
	protected void extractNameValuePairs(Object invokedObject, Object[] paramValues, List<NameValuePair> pairs) {
	    getColumnParent(paramValues[0], pairs);
	    getIndexClause(paramValues[1], pairs);
	    getSlicePredicate(paramValues[2], pairs);
	    getConsistencyLevel(paramValues[3], pairs);
	}

    @Override
	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESC;
	}
}
