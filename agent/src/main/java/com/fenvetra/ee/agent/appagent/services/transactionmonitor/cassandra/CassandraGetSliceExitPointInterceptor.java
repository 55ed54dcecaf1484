/*
 * Records the key, column parent, slice predicate and consistency level of an intercepted
 * Cassandra slice read as name/value pairs. It uses helpers from ACassandraExitPointInterceptor
 * and adds its registry id, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.List;

public class CassandraGetSliceExitPointInterceptor extends ACassandraExitPointInterceptor {
	private static final String NAME = "com.fenvetra.CassandraGetSliceExitPointInterceptor";
	private static final String DESC = "exit.cassandra.client.GetSlice";
	private static final IADLogger logger = ADLoggerFactory.getLogger( "com.fenvetra.tm.thrift.cassandraCassandraGetSliceExitPointInterceptor" );
	/**
	 * Enum ordinal from the interceptor registry; it must not be persisted across builds that
	 * reorder that enum.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.CassandraGetSliceExitPointInterceptor.ordinal();



	/**
	 * Same argument layout as the count interceptor: key buffer, column parent, slice predicate,
	 * consistency level. At least four entries are required, or ArrayIndexOutOfBoundsException is
	 * thrown.
	 */
	@Override
	protected void extractNameValuePairs(Object invokedObject, Object[] paramValues, List<NameValuePair> pairs) {
	    getByteBuffer(paramValues[0], pairs);
	    getColumnParent(paramValues[1], pairs);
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
