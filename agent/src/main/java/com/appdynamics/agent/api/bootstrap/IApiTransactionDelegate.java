/*
 * Declares the calls the agent API makes into the agent, in four groups: transactions, naming,
 * exit calls, and async hand-off with segments. Transactions and exit calls come back as the API's
 * own Transaction and ExitCall types, while naming contexts travel as Object. An Object made by
 * createApiHttpNamingContext therefore fits the Object parameter of collectHttpData and of the
 * naming methods. Several methods take the unique identifier a Transaction reports, which ties
 * calls made on different threads to one transaction.
 */
package com.appdynamics.agent.api.bootstrap;

import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.ServletContext;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.apm.appagent.api.DataScope;

import java.net.URL;
import java.util.Map;
import java.util.Set;

/**
 * What the agent API's classes (transactions, exit calls, the bootstrap facade) call inside the
 * agent. The agent's ApiTransactionDelegate implements it; NoOpTransactionDelegate stands in when
 * no delegate is available. Naming contexts are passed as Object, since their classes live in the
 * agent.
 */
public interface IApiTransactionDelegate {

    // transactions

    /**
     * The transaction of the current thread, or a no-op transaction.
     */
    Transaction getTransaction();

    /**
     * Looks a transaction up by the identifier its getUniqueIdentifier returns; the no-op delegate
     * answers every identifier, including the empty one of a no-op transaction, with its shared
     * no-op transaction.
     */
    Transaction getTransaction(String uniqueIdentifier);

    Transaction startApiTransaction(String btName, String correlationHeader, String entryType, boolean isAsync);

    Transaction startApiTransaction(ServletContext servletContext, String entryType, String correlationHeader, boolean isAsync);

    /**
     * Unlike the other start methods it also takes a service endpoint name and two start times,
     * one of them skew-adjusted, so the caller supplies both values.
     */
    Transaction startApiTransactionAndSep(String btName, String correlationHeader, String sepName, String entryType,
                                          boolean isAsync, long startTime, long skewAdjustedStartTime);

    boolean endApiTransaction(Transaction transaction);

    Transaction setCurrentTransactionName(Transaction transaction, String name);

    void markTransactionAsError(String errorDetails);

    void markTransactionAsError(String errorDetails, String uniqueIdentifier);

    boolean collectData(String uniqueIdentifier, String key, String value, Set<DataScope> dataScopes);

    boolean collectHttpData(String uniqueIdentifier, Object apiHttpNamingContext);

    // naming

    Map<String, String> getBackendIdentifyingPropertiesBasedOnConfiguration(Object apiNamingContext);

    String getBTNameBasedOnConfigurationForEntryType(Object apiNamingContext);

    String getBTNameBasedOnConfigurationForEntryType(ServletContext servletContext);

    String getSEPNameBasedOnConfigurationForEntryType(Object apiNamingContext);

    Object createApiHttpNamingContext(URL url, String defaultName, String method, Map<String, String> headers,
                                      Map<String, String[]> parameters, Map<String, Object> attributes);

    // exit calls

    ExitCall startApiExitCall(boolean async, Map<String, String> uniquePropertiesIdentifier,
                              String invokedServiceDisplayName, String exitType);

    ExitCall startApiHttpExitCall(Map<String, String> uniquePropertiesIdentifier, boolean async);

    void endApiExitCall(Object invokedObject, Map<String, String> uniquePropertiesIdentifier);

    /**
     * stashExitCall and fetchExitCall pair up on the key object: one thread stashes an exit call
     * under it and another fetches it with that key.
     */
    boolean stashExitCall(Object uniqueObject, ExitCall exitCall);

    ExitCall fetchExitCall(Object uniqueObject);

    // async hand-off and segments

    void markHandoff(Object commonObject, String uniqueIdentifier);

    void cancelHandoff(Object commonObject);

    /**
     * startSegment picks up work through the object given to markHandoff, while
     * startSegmentNoHandoff joins by the transaction identifier alone, with no hand-off object.
     */
    Transaction startSegment(Object commonObject);

    Transaction startSegmentNoHandoff(String uniqueIdentifier);

    /**
     * The no-op delegate returns false here and from endApiTransaction, so false is what a caller
     * sees when nothing is recorded.
     */
    boolean endSegment(Transaction transaction);

    void ignoreSegment(String uniqueIdentifier);

    boolean handleOpenTracingBootStrap(Set<String> frameworksAffected);
}
