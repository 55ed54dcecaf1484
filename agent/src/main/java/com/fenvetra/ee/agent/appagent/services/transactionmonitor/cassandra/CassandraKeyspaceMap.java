/*
 * Keeps a process-wide, bounded, thread-safe map from each Cassandra client instance to the
 * keyspace last set on it. CassandraSetKeyspaceInterceptor writes the map, and
 * CassandraCurrentExitCall reads it when an exit call is built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.util.EnumSet;
import java.util.Map;

public class CassandraKeyspaceMap {
    /**
     * Keys are compared by identity, so two distinct client objects that are equals() still get
     * separate entries. The size limit comes from the named property of the
     * TransactionMonitoringService.
     */
    private static final Map<Object, String> map = new BoundedConcurrentReferenceHashMapBuilder()
        .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
        .withServiceName("TransactionMonitoringService")
        .withPropertyName("CassandraKeyspaceMap-map-limit")
        .build();

    public static final String UNKNOWN_KEYSPACE = "";

    /**
     * A later put for the same client instance replaces the keyspace stored for it.
     */
    public static void put(Object cassandraClient, String keyspace) {
        map.put(cassandraClient, keyspace);
    }

    /**
     * A null client and a client with no entry both yield the empty UNKNOWN_KEYSPACE, so callers
     * never receive null from here.
     */
    public static String get(Object cassandraClient) {
        if (cassandraClient == null) {
            return UNKNOWN_KEYSPACE;
        }
        final String keyspace = map.get(cassandraClient);
        return (keyspace == null) ? UNKNOWN_KEYSPACE : keyspace;
    }
}
