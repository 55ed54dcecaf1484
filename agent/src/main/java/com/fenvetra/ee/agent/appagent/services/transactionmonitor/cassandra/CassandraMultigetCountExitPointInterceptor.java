/*
 * Records the column parent, slice predicate and consistency level of an intercepted multi-key
 * count call as name/value pairs. It uses ACassandraExitPointInterceptor helpers and supplies its
 * registry id, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.List;

public class CassandraMultigetCountExitPointInterceptor extends ACassandraExitPointInterceptor {
	private static final String NAME = "com.fenvetra.CassandraMultigetCountExitPointInterceptor";
	private static final String DESC = "exit.cassandra.client.MultiGetCount";
	private static final IADLogger logger = ADLoggerFactory.getLogger( "com.fenvetra.tm.thrift.cassandraCassandraMultigetCountExitPointInterceptor" );
	/**
	 * The registry enum's ordinal for this interceptor, so it shifts with that enum's order.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.CassandraMultigetCountExitPointInterceptor.ordinal();



	/**
	 * Index 0 is not recorded, so no key pair is produced; the mapping starts at index 1. At least
	 * four arguments are needed, or ArrayIndexOutOfBoundsException is thrown.
	 */
	@Override
	protected void extractNameValuePairs(Object invokedObject, Object[] paramValues, List<NameValuePair> pairs) {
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
