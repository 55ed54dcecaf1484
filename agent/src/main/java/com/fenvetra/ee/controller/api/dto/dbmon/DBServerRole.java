/*
 * Enumerates the roles a monitored database server can hold, with the database family carried only
 * in the constant names, and gives one static test for the plain standalone role.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum DBServerRole {
    STANDALONE(),
    MONGODB_REPLICASET_PRIMARY(),
    MONGODB_REPLICASET_SECONDARY(),
    MONGODB_SHARD_STANDALONE(),
    MONGODB_SHARD_PRIMARY(),
    MONGODB_SHARD_SECONDARY(),
    MONGODB_ROUTING_SERVICE(),
    ORACLE_RAC_INSTANCE(),
    CASSANDRA_NODE(),
    COUCHBASE_NODE(),
    CUSTOM(),
    MSSQL_AVAILABILITY_GROUP_SYNCHRONOUS_COMMIT_PRIMARY(),
    MSSQL_AVAILABILITY_GROUP_ASYNCHRONOUS_COMMIT_PRIMARY(),
    MSSQL_AVAILABILITY_GROUP_SYNCHRONOUS_COMMIT_SECONDARY(),
    MSSQL_AVAILABILITY_GROUP_ASYNCHRONOUS_COMMIT_SECONDARY(),
    ;

    /**
     * Uses identity comparison, so a null argument returns false instead of throwing.
     * MONGODB_SHARD_STANDALONE and CUSTOM also return false, because only STANDALONE matches.
     */
    public static boolean isDBServerStandalone(DBServerRole dbServerRole) {
        return dbServerRole == STANDALONE;
    }
}
