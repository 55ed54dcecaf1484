package com.appdynamics.agent.api.impl;

import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.apm.appagent.api.DataScope;

import java.net.URL;
import java.util.Map;
import java.util.Set;

/**
 * The transaction handed out when the agent API is disabled or no transaction could be started or
 * found: it has an empty identifier, its exit calls are no-op exit calls, and its methods do
 * nothing.
 */
public class NoOpTransaction implements Transaction {

    /**
     * Shared, because NoOpExitCall holds no state.
     */
    private static final ExitCall NO_OP_EXIT_CALL = new NoOpExitCall();

    @Override
    public String getUniqueIdentifier() {
        // Every no-op transaction returns this same identifier, so it tells none of them apart.
        return "";
    }

    @Override
    public boolean isAsyncTransaction() {
        return false;
    }

    @Override
    public void end() {
    }

    /**
     * close does nothing, just like end, so using a no-op transaction in try-with-resources has no
     * effect.
     */
    @Override
    public void close() {
    }

    @Override
    public ExitCall startExitCall(String uniquePropertiesIdentifier, String displayName, String exitType, boolean isAsyncExitCall) {
        return NO_OP_EXIT_CALL;
    }

    @Override
    public ExitCall startExitCall(Map<String, String> uniqueProperties, String displayName, String exitType, boolean isAsyncExitCall) {
        return NO_OP_EXIT_CALL;
    }

    @Override
    public ExitCall startHttpExitCall(Map<String, String> uniqueProperties, URL url, boolean isAsyncExitCall) {
        return NO_OP_EXIT_CALL;
    }

    @Override
    public void markHandoff(Object handoffState) {
    }

    @Override
    public void ignore() {
    }

    @Override
    public void markAsError(String message) {
    }

    @Override
    public void endSegment() {
    }

    @Override
    public void ignoreSegment() {
    }

    @Override
    public void collectData(String key, String value, Set<DataScope> scopes) {
    }

    @Override
    public String toString() {
        // Fixed text, so log lines show that a no-op transaction was handed out.
        return "NoOpTransaction";
    }
}
