package com.appdynamics.agent.api;

import com.appdynamics.apm.appagent.api.DataScope;

import java.net.URL;
import java.util.Map;
import java.util.Set;

/**
 * A business transaction started or looked up through the agent API. It ends with end() (or
 * close(), so it can be used in try-with-resources); its exit calls are started from it, and work
 * handed to another thread is marked with markHandoff on an object that thread will pick up.
 */
public interface Transaction extends AutoCloseable {

    /**
     * The identifier other threads use to look the transaction up.
     */
    String getUniqueIdentifier();

    boolean isAsyncTransaction();

    void end();

    /**
     * Redeclared without the checked Exception of AutoCloseable.close, so try-with-resources on a
     * Transaction needs no catch.
     */
    @Override
    void close();

    ExitCall startExitCall(String uniquePropertiesIdentifier, String displayName, String exitType, boolean isAsyncExitCall);

    ExitCall startExitCall(Map<String, String> uniqueProperties, String displayName, String exitType, boolean isAsyncExitCall);

    ExitCall startHttpExitCall(Map<String, String> uniqueProperties, URL url, boolean isAsyncExitCall);

    /**
     * handoffState is the object the other thread picks up to carry on this transaction's work.
     */
    void markHandoff(Object handoffState);

    /**
     * The transaction is not reported.
     */
    void ignore();

    void markAsError(String message);

    void endSegment();

    void ignoreSegment();

    /**
     * scopes sends the pair to snapshots, to analytics, or to both.
     */
    void collectData(String key, String value, Set<DataScope> scopes);
}
