/*
 * Turns the arguments of an intercepted four-argument Cassandra client call into name/value pairs,
 * using helpers inherited from ACassandraExitPointInterceptor. This class supplies only the
 * argument mapping plus its registry id, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.List;

public class CassandraGetCountExitPointInterceptor extends ACassandraExitPointInterceptor {
	private static final String NAME = "com.fenvetra.CassandraGetCountExitPointInterceptor";
	private static final String DESC = "exit.cassandra.GetCount";
	private static final IADLogger logger = ADLoggerFactory.getLogger( "com.fenvetra.tm.thrift.cassandraCassandraGetCountExitPointInterceptor" );
	/**
	 * The id is this interceptor's position in the registry enum, so reordering that enum changes
	 * the value.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.CassandraGetCountExitPointInterceptor.ordinal();



	/**
	 * Arguments are read by position, so the call must have at least four parameters ordered key
	 * buffer, column parent, slice predicate, consistency level. A shorter array throws
	 * ArrayIndexOutOfBoundsException.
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
