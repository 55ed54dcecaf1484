package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import java.util.Map;

/**
 * Methods used by the boot services to get info about transction related code.
 */
public interface ITransactionDelegateInternal extends IBTDataLifecycleListener {

    /**
     * How long before a transaction gets killed
     */
    public abstract int getApiTransactionTimeout();

    /**
     * How long before a single snapshot with no thread handoffs should be timed out
     *
     * @return
     */
    public abstract int getThreadActivityTimeout();

    /**
     * The String overload returns a String identifier, while the overload below works with the
     * context object.
     */
    public abstract String beginContinuingTransaction(String fromWhere, String continuationID, boolean fireBeforeContinuingInterceptPoint);


    /**
     * This returns a TransactionIdentificationContext in place of a String id, for callers that
     * already hold a context.
     */
    public TransactionIdentificationContext beginContinuingTransaction(TransactionIdentificationContext context, boolean fireBeforeContinuingInterceptPoint);

    /**
     * It mirrors beginContinuingTransaction, and its flag controls whether the before-originating
     * intercept point fires.
     */
    public abstract String beginOriginatingTransaction(String fromWhere, String continuationID, boolean fireBeforeOriginatingInterceptPoint);

    /**
     * Will add the currently executing thread to the snapshot which matches the continuationID
     *
     * @param continuationID If the id provided does not match the id on the transaction being added too, the thread will not be bound to the TX and will be burned
     * @param fromWhere      place we are being called from to determine whether to block on options processing or not
     *
     * @return true if the thread got added, false if it was not.
     */
    public abstract boolean addCurrentThreadToTransaction(String continuationID, String fromWhere, Map<String, String> options);

    /**
     * Will set the name for the segment that this thread is part of
     *
     * @param name
     *
     * @return true if the current thread has a segment on it and it was renamed, false otherwise
     */
    public abstract boolean setActivityNameForCurrentThread(String name);

    /**
     * Adds a property to the current thread
     *
     * @return true if the property got set, false if it did not
     */
    public abstract boolean addPropertyForCurrentThread(String name, String value);

    /**
     * Adds multiple properties to the current thread
     *
     * @return true if the property got set, false if it did not
     */
    public abstract boolean addPropertiesForCurrentThread(Map<String, String> properties);

    /**
     * A mismatched continuationID can leave the thread bound, and the exception is passed along
     * with the removal.
     */
    public abstract boolean removeCurrentThreadFromTransaction(String continuationID, Throwable exception);

    /**
     * Same signature as ITransactionCleaner.removeThreadFromTransaction.
     */
    public abstract void removeThreadFromTransaction(ICurrentTransactionContext threadData);

    /**
     * The String overload of the method below, which takes an ITransactionIdentifier.
     */
    public abstract boolean endContinuingTransaction(String continuationID, boolean fireAfterContinuingInterceptPoint);

    /**
     * Ends a continuing transaction. Will throw an exception if the continuationIds do not match or if the transaction is not originated by current App Agent.
     *
     * @param continuationID
     * @param fireAfterContinuingInterceptPoint
     *
     * @return true, if the transaction was ended successfully.
     */
    public abstract boolean endContinuingTransaction(ITransactionIdentifier continuationID, boolean fireAfterContinuingInterceptPoint);

    /**
     * Ends the transaction specified by the continuation id
     *
     * @param fromWhere string indicating the location where this method was invoked.
     * @param fireAfterOriginatingInterceptPoint flag indicating whether the after originating intercept point should
     *                                           be fired for this transaction
     * @return true if the transaction was successfully ended, false otherwise
     */
    public abstract boolean endOriginatingTransaction(String fromWhere, boolean fireAfterOriginatingInterceptPoint);


}
