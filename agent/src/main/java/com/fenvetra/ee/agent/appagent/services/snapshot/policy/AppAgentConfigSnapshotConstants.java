/*
 * Holds the string names that identify the snapshot, call graph and on-demand snapshot
 * configuration services, as plain public constants.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

public class AppAgentConfigSnapshotConstants {

    public static final String SNAPSHOT_CONFIGURATION_SERVICE = "snapshot-configuration";
    public static final String CALLGRAPH_CONFIGURATION_SERVICE = "callgraph-configuration-service";
    public static final String SNAPSHOT_ON_DEMAND_CONFIGURATION_SERVICE ="snapshot-on-demand-configuration";

}
