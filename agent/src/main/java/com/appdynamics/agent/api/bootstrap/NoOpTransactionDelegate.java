/*
 * Answers every delegate call without touching agent state. Transaction calls yield one shared
 * no-op transaction and exit-call calls one shared no-op exit call. Boolean calls return false,
 * the name and naming-context calls return null, and backend properties come from one fixed
 * unmodifiable map. setCurrentTransactionName is the one call that hands back the transaction it
 * was given. The shared instances keep no per-call state and the map cannot change, so one
 * delegate can serve any number of threads.
 */
package com.appdynamics.agent.api.bootstrap;

import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.ServletContext;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.apm.appagent.api.DataScope;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the API delegate when the agent has none (API disabled, not started): every
 * transaction is a no-op transaction, every exit call a no-op exit call, nothing is recorded, and
 * backends are named "UNKNOWN".
 */
public class NoOpTransactionDelegate implements IApiTransactionDelegate {

    /**
     * The identifying properties given to a backend that cannot be named from its call.
     */
    public static final Map<String, String> UNKNOWN_BACKEND_PROPERTIES;

    static {
        // The map is filled here and then wrapped, so after the wrap a put on
        // UNKNOWN_BACKEND_PROPERTIES throws UnsupportedOperationException and no caller can change
        // what the others see.
        Map<String, String> properties = new HashMap<String, String>();
        // The single entry, key "api-exit" with value "UNKNOWN", gives every backend the no-op
        // delegate is asked to name the same identity.
        properties.put("api-exit", "UNKNOWN");
        UNKNOWN_BACKEND_PROPERTIES = Collections.unmodifiableMap(properties);
    }

    /**
     * NoOpTransaction and NoOpExitCall keep no per-call state, so one instance of each can be
     * returned to every caller without allocating per call.
     */
    private static final Transaction NO_OP_TRANSACTION = new NoOpTransaction();
    private static final ExitCall NO_OP_EXIT_CALL = new NoOpExitCall();

    @Override
    public Transaction getTransaction() {
        return NO_OP_TRANSACTION;
    }

    @Override
    public Transaction getTransaction(String uniqueIdentifier) {
        // Every identifier, known or not, maps to the same no-op transaction, so lookups never
        // return null.
        return NO_OP_TRANSACTION;
    }

    @Override
    public Transaction startApiTransaction(String btName, String correlationHeader, String entryType, boolean isAsync) {
        return NO_OP_TRANSACTION;
    }

    @Override
    public Transaction startApiTransaction(ServletContext servletContext, String entryType, String correlationHeader, boolean isAsync) {
        return NO_OP_TRANSACTION;
    }

    @Override
    public Transaction startApiTransactionAndSep(String btName, String correlationHeader, String sepName, String entryType,
                                                 boolean isAsync, long startTime, long skewAdjustedStartTime) {
        return NO_OP_TRANSACTION;
    }

    @Override
    public boolean endApiTransaction(Transaction transaction) {
        // false tells the caller that no transaction was ended.
        return false;
    }

    @Override
    public Transaction setCurrentTransactionName(Transaction transaction, String name) {
        // Returns the argument rather than the no-op transaction, so a caller that reassigns its
        // reference keeps the object it already held; a null argument comes back as null.
        return transaction;
    }

    @Override
    public void markTransactionAsError(String errorDetails) {
    }

    @Override
    public void markTransactionAsError(String errorDetails, String uniqueIdentifier) {
    }

    @Override
    public boolean collectData(String uniqueIdentifier, String key, String value, Set<DataScope> dataScopes) {
        // The data is refused: nothing is stored and false is returned, whatever scopes are
        // passed.
        return false;
    }

    @Override
    public boolean collectHttpData(String uniqueIdentifier, Object apiHttpNamingContext) {
        return false;
    }

    @Override
    public Map<String, String> getBackendIdentifyingPropertiesBasedOnConfiguration(Object apiNamingContext) {
        // Returns the shared map itself, so every call yields the same instance, and a caller
        // cannot modify it.
        return UNKNOWN_BACKEND_PROPERTIES;
    }

    @Override
    public String getBTNameBasedOnConfigurationForEntryType(Object apiNamingContext) {
        // Returns null instead of a name, so callers have to check for null or use a name of their
        // own.
        return null;
    }

    @Override
    public String getBTNameBasedOnConfigurationForEntryType(ServletContext servletContext) {
        return null;
    }

    @Override
    public String getSEPNameBasedOnConfigurationForEntryType(Object apiNamingContext) {
        return null;
    }

    @Override
    public Object createApiHttpNamingContext(URL url, String defaultName, String method, Map<String, String> headers,
                                             Map<String, String[]> parameters, Map<String, Object> attributes) {
        // No naming context is built, so null is returned; collectHttpData here accepts that null
        // and returns false.
        return null;
    }

    @Override
    public ExitCall startApiExitCall(boolean async, Map<String, String> uniquePropertiesIdentifier,
                                     String invokedServiceDisplayName, String exitType) {
        return NO_OP_EXIT_CALL;
    }

    @Override
    public ExitCall startApiHttpExitCall(Map<String, String> uniquePropertiesIdentifier, boolean async) {
        return NO_OP_EXIT_CALL;
    }

    @Override
    public void endApiExitCall(Object invokedObject, Map<String, String> uniquePropertiesIdentifier) {
    }

    @Override
    public boolean stashExitCall(Object uniqueObject, ExitCall exitCall) {
        // false says the exit call was not stashed, so fetchExitCall below never returns it, even
        // for a key just passed here; it always returns the shared no-op exit call.
        return false;
    }

    @Override
    public ExitCall fetchExitCall(Object uniqueObject) {
        return NO_OP_EXIT_CALL;
    }

    @Override
    public void markHandoff(Object commonObject, String uniqueIdentifier) {
    }

    @Override
    public void cancelHandoff(Object commonObject) {
    }

    @Override
    public Transaction startSegment(Object commonObject) {
        // A segment started from a hand-off object or from an identifier is the shared no-op
        // transaction, and endSegment on it returns false.
        return NO_OP_TRANSACTION;
    }

    @Override
    public Transaction startSegmentNoHandoff(String uniqueIdentifier) {
        return NO_OP_TRANSACTION;
    }

    @Override
    public boolean endSegment(Transaction transaction) {
        return false;
    }

    @Override
    public void ignoreSegment(String uniqueIdentifier) {
    }

    @Override
    public boolean handleOpenTracingBootStrap(Set<String> frameworksAffected) {
        // Returns false for any set passed, empty or not.
        return false;
    }
}
