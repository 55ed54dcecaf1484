/*
 * Records the key, column parent and consistency level of an intercepted Cassandra insert as
 * name/value pairs. It uses helpers from ACassandraExitPointInterceptor and adds only its registry
 * id, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.List;

public class CassandraInsertExitPointInterceptor extends ACassandraExitPointInterceptor {
	private static final String NAME = "com.fenvetra.CassandraInsertExitPointInterceptor";
	private static final String DESC = "exit.cassandra.client.Insert";
	private static final IADLogger logger = ADLoggerFactory.getLogger( "com.fenvetra.tm.thrift.cassandraCassandraInsertExitPointInterceptor" );
	/**
	 * Comes from the registry enum's ordinal, so that enum's declaration order fixes the value.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.CassandraInsertExitPointInterceptor.ordinal();



	/**
	 * The argument at index 2 is not recorded, and consistency level is read from index 3. The
	 * array must therefore have at least four entries, or ArrayIndexOutOfBoundsException is
	 * thrown.
	 */
	@Override
	protected void extractNameValuePairs(Object invokedObject, Object[] paramValues, List<NameValuePair> pairs) {
	    getByteBuffer(paramValues[0], pairs);
	    getColumnParent(paramValues[1], pairs);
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
