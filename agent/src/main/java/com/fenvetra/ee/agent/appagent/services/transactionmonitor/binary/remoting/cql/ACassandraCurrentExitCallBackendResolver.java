/*
 * Resolves backend identity values for Cassandra exit calls. It matches the identity option's name
 * and calls the corresponding getter on the exit call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;

public class ACassandraCurrentExitCallBackendResolver extends AGenericExitTypeBackendResolver {

    public ACassandraCurrentExitCallBackendResolver(AGenericExitPointDelegate genericExitPointDelegate) {
        super(genericExitPointDelegate);
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        // This cast assumes every exit call passed in is an ACassandraCurrentExitCall; any other
        // type throws ClassCastException.
        ACassandraCurrentExitCall castedExitCall = (ACassandraCurrentExitCall) exitCall;

        // Names are compared exactly and case-sensitively, and "keyspace" is lowercase while the
        // others are capitalised, so an option named "Keyspace" would not match here and would
        // reach the exception below.
        if (bio.getName().equals("Rack")) {
            return castedExitCall.getRack();
        } else if (bio.getName().equals("Data Center")) {
            return castedExitCall.getDataCenter();
        } else if (bio.getName().equals("keyspace")) {
            return castedExitCall.getKeyspace();
        } else if (bio.getName().equals("Host")) {
            return castedExitCall.getHost();
        } else if (bio.getName().equals("Port")) {
            return castedExitCall.getPort();
        } else if (bio.getName().equals("Cluster Name")) {
            return castedExitCall.getClusterName();
        }

        // Any option name outside the six handled above throws IllegalStateException instead of
        // returning a value.
        throw new IllegalStateException("Invalid BackendIdentityOption received:" +
                bio.getName() + "not supported by this backend resolver: ACassandraCurrentExitCallBackendResolver");
    }
}
