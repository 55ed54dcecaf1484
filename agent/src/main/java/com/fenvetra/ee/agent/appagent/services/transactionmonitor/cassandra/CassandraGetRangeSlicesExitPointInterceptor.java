/*
 * Records the column parent, slice predicate, key range and consistency level of an intercepted
 * Cassandra range read as name/value pairs. It relies on ACassandraExitPointInterceptor helpers
 * and supplies only identity data.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.List;

public class CassandraGetRangeSlicesExitPointInterceptor extends ACassandraExitPointInterceptor {
	private static final String NAME = "com.fenvetra.CassandraGetRangeSlicesExitPointInterceptor";
	private static final String DESC = "exit.cassandra.client.GetRange";
	private static final IADLogger logger = ADLoggerFactory.getLogger( "com.fenvetra.tm.thrift.cassandraCassandraGetRangeSlicesExitPointInterceptor" );
	/**
	 * An ordinal taken from the registry enum, so it changes if that enum is reordered.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.CassandraGetRangeSlicesExitPointInterceptor.ordinal();



	/**
	 * Positional mapping: column parent at 0, slice predicate at 1, key range at 2, consistency
	 * level at 3. Fewer than four arguments throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	protected void extractNameValuePairs(Object invokedObject, Object[] paramValues, List<NameValuePair> pairs) {
	    getColumnParent(paramValues[0], pairs);
	    getSlicePredicate(paramValues[1], pairs);
	    getKeyRange(paramValues[2], pairs);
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
