/*
 * Abstract Cassandra exit call that adds the attributes the Cassandra backend resolver reads:
 * rack, data center, keyspace, host, port and cluster name. Host and port are declared abstract
 * again here, so subclasses supply them both for backend identity and for socket info. One
 * constructor takes only the interceptor, and the other also takes explicit start times in
 * milliseconds and nanoseconds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.ISocketInfoExitCall;

public abstract class ACassandraCurrentExitCall extends AGenericTypeCurrentExitCall implements ISocketInfoExitCall {

    public ACassandraCurrentExitCall(AFastTransactionExitPointInterceptor interceptor) {
        super(interceptor);
    }

    public ACassandraCurrentExitCall(AFastTransactionExitPointInterceptor exitInterceptor, long startTimeInMS, long startTimeInNS) {
        super(exitInterceptor, startTimeInMS, startTimeInNS);
    }


    public abstract String getRack();

    public abstract String getDataCenter();

    public abstract String getKeyspace();

    @Override
    public abstract String getHost();

    @Override
    public abstract String getPort();

    public abstract String getClusterName();

}
