/*
 * Maps the arguments of an intercepted three-argument Cassandra client call to name/value pairs
 * through ACassandraExitPointInterceptor helpers. This class adds only its own registry id, name
 * and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.List;

public class CassandraGetExitPointInterceptor extends ACassandraExitPointInterceptor {
	private static final String NAME = "com.fenvetra.CassandraGetExitPointInterceptor";
	private static final String DESC = "exit.cassandra.client.Get";
	private static final IADLogger logger = ADLoggerFactory.getLogger( "com.fenvetra.tm.thrift.cassandraCassandraGetExitPointInterceptor" );
	/**
	 * Derived from the enum ordinal, so it shifts if entries before it in the registry enum are
	 * added, removed or reordered.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.CassandraGetExitPointInterceptor.ordinal();



	/**
	 * Expects the key buffer at index 0, a column path at index 1 and the consistency level at
	 * index 2. An array shorter than three throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	protected void extractNameValuePairs(Object invokedObject, Object[] paramValues, List<NameValuePair> pairs) {
	    getByteBuffer(paramValues[0], pairs);
	    getColumnPath(paramValues[1], pairs);
	    getConsistencyLevel(paramValues[2], pairs);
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
