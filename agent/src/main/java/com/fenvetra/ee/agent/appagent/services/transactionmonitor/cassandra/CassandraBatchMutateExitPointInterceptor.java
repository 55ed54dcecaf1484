/*
 * Intercepts batch_mutate calls as Cassandra exit calls, adding only the consistency level to
 * snapshot details; naming, exit type, backend resolution and the rest come from
 * ACassandraExitPointInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.List;

public class CassandraBatchMutateExitPointInterceptor extends ACassandraExitPointInterceptor
{
    private static final String NAME = "com.fenvetra.CassandraBatchMutateExitPointInterceptor";
    private static final String DESC = "exit.cassandra.BatchMutate";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.thrift.cassandraCassandraBatchMutateExitPointInterceptor");
    /**
     * The interceptor id is the ordinal of this class's entry in FastInterceptorClassRegistry.Id,
     * so reordering that enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.CassandraBatchMutateExitPointInterceptor.ordinal();

    /**
     * Requires paramValues to hold at least two elements, or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    protected void extractNameValuePairs(Object invokedObject, Object[] paramValues, List<NameValuePair> pairs)
    {
        // the second argument of batch_mutate is the ConsistencyLevel
        getConsistencyLevel(paramValues[1], pairs);
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESC;
    }
}
