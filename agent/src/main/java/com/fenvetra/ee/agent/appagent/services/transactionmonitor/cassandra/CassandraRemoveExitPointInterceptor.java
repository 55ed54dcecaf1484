/*
 * Records the key, column path and consistency level of an intercepted Cassandra remove as
 * name/value pairs. It uses ACassandraExitPointInterceptor helpers and supplies its registry id,
 * name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.List;

public class CassandraRemoveExitPointInterceptor extends ACassandraExitPointInterceptor {
	private static final String NAME = "com.fenvetra.CassandraRemoveExitPointInterceptor";
	private static final String DESC = "exit.cassandra.client.Remove";
	private static final IADLogger logger = ADLoggerFactory.getLogger( "com.fenvetra.tm.thrift.cassandraCassandraRemoveExitPointInterceptor" );
	/**
	 * Taken from the registry enum's ordinal, so it follows that enum's declaration order.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.CassandraRemoveExitPointInterceptor.ordinal();



	/**
	 * The argument at index 2 is not recorded, and consistency level is read from index 3. The
	 * call must therefore pass at least four arguments, or ArrayIndexOutOfBoundsException is
	 * thrown.
	 */
	@Override
	protected void extractNameValuePairs(Object invokedObject, Object[] paramValues, List<NameValuePair> pairs) {
	    getByteBuffer(paramValues[0], pairs);
	    getColumnPath(paramValues[1], pairs);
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
