/*
 * Carries one MongoDB command's details, the command name, server host and port, database name and
 * BSON text, as an exit call for the generic exit-call machinery. The first constructor records
 * fresh values; the second copies them from an existing call, passes explicit start times to the
 * superclass and links a snapshot exit call, whose time taken is filled in when the call ends.
 * Host, port and database feed both the backend resolver and the cache key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadata;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.ISocketInfoExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

public class MongoDBExitCall extends AGenericTypeCurrentExitCall implements RequestDataStoreMetadata, ISocketInfoExitCall {
    private final String command;
    private final String host;
    private final String port;
    private final String bson;
    private final String databaseName;
    /**
     * Snapshot exit call to update with the elapsed time on end; null when built with the first
     * constructor, so no update happens then.
     */
    private final SnapshotExitCall originalSEC;

    public MongoDBExitCall(AFastTransactionExitPointInterceptor exitInterceptor, String command, String host, String port,
                           String databaseName, String bson) {
        super(exitInterceptor);
        this.command = command;
        this.host = host;
        this.port = port;
        this.databaseName = databaseName;
        this.bson = bson;
        this.originalSEC = null;
    }

    /**
     * Copies every detail from currentExitCall but hands the given start times to the superclass
     * instead of using the one-argument form.
     */
    public MongoDBExitCall(AFastTransactionExitPointInterceptor exitInterceptor, MongoDBExitCall currentExitCall, long startTimeInMS,
                           long startTimeInNS, SnapshotExitCall originalSEC) {
        super(exitInterceptor, startTimeInMS, startTimeInNS);
        this.command = currentExitCall.getCommand();
        this.host = currentExitCall.getHost();
        this.port = currentExitCall.getPort();
        this.databaseName = currentExitCall.getDatabaseName();
        this.bson = currentExitCall.getBson();
        this.originalSEC = originalSEC;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getPort() {
        return port;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCommand() {
        return command;
    }

    public String getBson() {
        return bson;
    }

    @Override
    public String getOldFashionedCacheKey(Object invokedObject) {
        // Joins host, port and database, e.g. host "db1", port "27017", database "shop" gives
        // "MongoDB-db1:27017:shop"; a null part appears as "null".
        return "MongoDB-" + this.host + ":" + this.port + ":" + this.databaseName;
    }

    @Override
    public void endExitCall() {
        // Ends the call in the superclass first, then copies getElapsedTime() into the linked
        // snapshot exit call when one exists.
        super.endExitCall();
        if (originalSEC != null) {
            originalSEC.setTimeTakenInMillis(getElapsedTime());
        }
    }
}
