package com.appdynamics.apm.appagent.api;

import java.util.Map;

/**
 * Demarcates business transactions and exit calls from code, for entry and exit points the agent
 * does not detect by itself (message receivers, custom protocols, threads of one's own).
 * A transaction is either originating (started here, named by transactionName) or continuing (it
 * carries on a transaction started upstream, identified by the correlation header the upstream
 * exit call sent). uniqueIdentifierForTransaction, when not null, lets other threads join the
 * transaction.
 */
public interface ITransactionDemarcator {

    // exit calls

    /**
     * Starts an exit call from the current transaction to the named service and returns the
     * correlation header to send with the call, or null when no transaction runs on this thread.
     */
    String beginExternalCall(String invokedServiceIdentifyingName, String invokedServiceDisplayName, boolean synchronous);

    /**
     * Same as above, but the service is named by several identifying properties instead of one
     * string.
     */
    String beginExternalCall(Map<String, String> invokedServiceIdentifyingProperties, String invokedServiceDisplayName,
                             boolean synchronous);

    /**
     * Takes no handle, so it ends the exit call begun on this thread.
     */
    void endExternalCall(boolean errorOccurred, String errorDetails);

    // originating transactions

    String beginOriginatingTransaction(String transactionName, String uniqueIdentifierForTransaction);

    /**
     * Takes the identifier given at begin and returns whether a transaction was ended.
     */
    boolean endOriginatingTransaction(String uniqueIdentifierForTransaction);

    /**
     * The AndAddCurrentThread forms also tie this thread to the transaction; end them with the
     * matching AndRemoveCurrentThread method so the thread is released.
     */
    String beginOriginatingTransactionAndAddCurrentThread(String transactionName, String uniqueIdentifierForTransaction);

    String beginOriginatingTransactionAndAddCurrentThread(String transactionName, String uniqueIdentifierForTransaction,
                                                          String entryPointType);

    boolean endOriginatingTransactionAndRemoveCurrentThread();

    // continuing transactions

    String beginContinuingTransaction(String transactionHeader, String uniqueIdentifierForTransaction);

    /**
     * Ended by the header it was begun with, not by the unique identifier.
     */
    boolean endContinuingTransaction(String transactionHeader);

    String beginContinuingTransactionAndAddCurrentThread(String transactionHeader, String uniqueIdentifierForTransaction);

    String continueTransactionAndAddCurrentThread(String transactionHeader, String uniqueIdentifierForTransaction);

    /**
     * Continues the transaction of txHeader when it is a valid header, else starts an originating
     * transaction named transactionName; returns true when it continued one.
     */
    boolean beginOrContinueTransactionAndAddCurrentThread(String transactionName, String uniqueIdentifierForTransaction,
                                                          String txHeader, String entryPointType);

    boolean endContinuingTransactionAndRemoveCurrentThread();

    boolean endContinuingTransactionAndRemoveCurrentThread(Throwable unhandledError);

    /**
     * Typed Object, so this interface compiles without JMS classes.
     */
    String extractTransactionHeaderFromJMSMessage(Object jmsMessage);

    // threads of a transaction

    String getUniqueIdentifierForTransaction();

    boolean setUniqueIdentifierForTransaction(String newUniqueIdentifierForTransaction);

    /**
     * activityName and activityProperties describe this thread's work within the transaction;
     * setActivityNameForCurrentThread and the property methods change them later.
     */
    boolean addCurrentThreadToTransaction(String uniqueIdentifierForTransaction, String activityName,
                                          Map<String, String> activityProperties);

    /**
     * This form works from the thread's current transaction; the form below names the transaction
     * by its identifier.
     */
    boolean removeCurrentThreadFromTransaction(Throwable thrownException);

    /**
     * @param context the identifier of the transaction the thread was added to
     */
    boolean removeCurrentThreadFromTransaction(String context, Throwable thrownException);

    boolean setActivityNameForCurrentThread(String activityName);

    boolean addPropertyForCurrentThread(String name, String value);

    boolean addPropertiesForCurrentThread(Map<String, String> properties);

    void markCurrentTransactionAsError(String errorDetails);
}
