/*
 * Declares the generic exit point type "Cassandra CQL", ties it to ACassandraCurrentExitCall as
 * its exit-call class, and names the delegate for getName.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;

public class CQLExitPointDelegate extends AGenericExitPointDelegate {

    @Override
    public String getGenericExitPointType() {
        return "Cassandra CQL";
    }

    @Override
    public Class<? extends AGenericTypeCurrentExitCall> getGenericExitCall() {
        return ACassandraCurrentExitCall.class;
    }
    
	@Override
	protected String getName() {
		return "CassandraCQLExitPointDelegate";
	}
}
