package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.bootstrap.IApiTransactionDelegate;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Transaction class which is used by API to start and stop custom transactions
 */
public class TransactionImpl implements Transaction {

    private static final IADLogger apiLogger = ADLoggerFactory.getLogger("com.fenvetra.api");
    /**
     * One shared no-op exit call is returned for every rejected argument, so callers never receive
     * null from the startExitCall methods.
     */
    private static final ExitCall NO_OP_EXIT_CALL = new NoOpExitCall();

    private String uniqueIdentifier;

    private final IApiTransactionDelegate transactionDelegate;
    private final Object handoffState;
    private final boolean isAsyncTransaction;
    private final boolean isNested;
    private boolean hasOriginatingSegmentEnded;
    private boolean isOriginatingSegment;
    private ApiEumMetadata apiEumMetadata;

    private static final String ADRUM_PREFIX = "ADRUM_";
    private String entryType;

    /**
     * Constructor for transaction impl.
     *
     * @param uniqueIdentifier  the uniqueIdentifier which will identify the transaction uniquely
     * @param transactionDelegate the delegate to perform the actual transaction related actions. 
     */
    public TransactionImpl(String uniqueIdentifier, IApiTransactionDelegate transactionDelegate) {
        this(uniqueIdentifier, transactionDelegate, false);
    }

    /**
     * Constructor for transaction impl.
     *
     * @param uniqueIdentifier  the uniqueIdentifier which will identify the transaction uniquely
     * @param transactionDelegate the delegate to perform the actual transaction related actions. 
     * @param isAsyncTransaction Specifies if this is an async transaction.
     */
    public TransactionImpl(String uniqueIdentifier, IApiTransactionDelegate transactionDelegate, boolean isAsyncTransaction) {
        this(uniqueIdentifier, transactionDelegate, null, isAsyncTransaction);
    }

    /**
     * Constructor for a transaction associated with a handoff state.
     */
    public TransactionImpl(String uniqueIdentifier, IApiTransactionDelegate transactionDelegate, Object handoffState, boolean isAsyncTransaction) {
        this(uniqueIdentifier, transactionDelegate, handoffState, isAsyncTransaction, false);
    }

    public TransactionImpl(String uniqueIdentifier, IApiTransactionDelegate transactionDelegate, Object handoffState
            , boolean isAsyncTransaction, boolean isNestedTransaction) {
        this.uniqueIdentifier = uniqueIdentifier;
        this.transactionDelegate = transactionDelegate;
        this.handoffState = handoffState;
        this.isAsyncTransaction = isAsyncTransaction;
        this.isNested = isNestedTransaction;
    }

    /**
     * {@inheritDoc}
     */
    public void end() {
        transactionDelegate.endApiTransaction(this);
    }

    /**
     * This method is called when the transaction scope closes.
     */
    public void close() {
        // An async transaction whose originating segment has not ended yet only ends that segment
        // here. Any other case, including a second close, ends the whole transaction.
        if (canEndOriginatingSegmentInTransactionStartThread()) {
            endSegment();
        } else {
            end();
        }
    }


    public ExitCall startExitCall(String uniquePropertiesIdentifier, String displayName, String exitType, boolean isAsyncExitCall) {
        // Rejected before the map is built, so an empty identifier never reaches the delegate.
        if (uniquePropertiesIdentifier == null || uniquePropertiesIdentifier.isEmpty()) {
            apiLogger.error("Supplied uniquePropertiesIdentifier must be non-null or empty");
            return NO_OP_EXIT_CALL;
        }
        if (displayName == null || displayName.isEmpty()) {
            apiLogger.error("Supplied displayName is invalid");
            return NO_OP_EXIT_CALL;
        }
        Map<String, String> uniqueProperties = new HashMap<String, String>(1);
        // Wraps the single identifier under the "api-exit" key, the same key the HTTP variant
        // fills with the URL.
        uniqueProperties.put("api-exit", uniquePropertiesIdentifier);
        return startExitCall(uniqueProperties, displayName, exitType, isAsyncExitCall);
    }

    public ExitCall startExitCall(Map<String,String> uniqueProperties, String displayName, String exitType, boolean isAsyncExitCall) {
        if (uniqueProperties == null || uniqueProperties.isEmpty()) {
            apiLogger.error("Supplied uniqueProperties must be non-null and contain at least one property");
            return NO_OP_EXIT_CALL;
        }
        if (displayName == null || displayName.isEmpty()) {
            apiLogger.error("Supplied displayName is invalid");
            return NO_OP_EXIT_CALL;
        }
        return transactionDelegate.startApiExitCall(isAsyncExitCall, uniqueProperties, displayName, exitType);
    }

    public ExitCall startHttpExitCall(Map<String, String> uniqueProperties, URL url, boolean isAsyncExitCall) {
        if (url == null) {
            apiLogger.error("Supplied url cannot be null");
            return NO_OP_EXIT_CALL;
        }
        // A URL that cannot become a URI, for example one with an unescaped space in its path, is
        // refused and gets the no-op exit call.
        if (isMalformedURL(url)) {
            apiLogger.error("Supplied url is malformed");
            return NO_OP_EXIT_CALL;
        }

        String identificationString = url.toString();

        // A null map is replaced with a new one. A non-null map is changed in place, so the
        // caller's map gains or overwrites the "api-exit" entry.
        if (uniqueProperties == null) {
            uniqueProperties = new HashMap<String, String>(1);
        }
        uniqueProperties.put("api-exit", identificationString);
        return transactionDelegate.startApiHttpExitCall(uniqueProperties, isAsyncExitCall);
    }

    // A URL that cannot be converted to a URI is treated as malformed
    private boolean isMalformedURL(URL url) {
        try {
            url.toURI();
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void markHandoff(Object handoffState) {
        transactionDelegate.markHandoff(handoffState, uniqueIdentifier);
    }

    /**
     * {@inheritDoc}
     */
    public void ignore() {
    }

    /**
     * {@inheritDoc}
     */
    public void markAsError(String message) {
        transactionDelegate.markTransactionAsError(message, uniqueIdentifier);
    }

    /**
     * Set the unique identifier of the Transaction
     * @param uniqueIdentifier The new name of the Transaction
     */
    public void setUniqueIdentifier(String uniqueIdentifier) {
        // Later calls that pass uniqueIdentifier, such as markHandoff, markAsError, ignoreSegment
        // and collectData, use the new value.
        this.uniqueIdentifier = uniqueIdentifier;
    }

    /**
     * {@inheritDoc}
     */
    public void endSegment() {
        transactionDelegate.endSegment(this);
    }

    /**
     * {@inheritDoc}
     */
    public void ignoreSegment() {
        transactionDelegate.ignoreSegment(uniqueIdentifier);
    }

    /**
     * Gets the unique identifier of this transaction.
     *
     * @return the unique identifier
     */
    @Override
    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    /**
     * Returns if this is an async transaction.
     *
     * @return true if this is an async transaction
     */
    @Override
    public boolean isAsyncTransaction() {
        return isAsyncTransaction;
    }

    public boolean isNestedTransaction() {
        return isNested;
    }

    /**
     * For Async transactions the end segment call for the originating snapshot segment can happen from transaction start scope thread.
     *
     * @return true if this is the originating segment and we can auto end it.
     */
    public boolean canEndOriginatingSegmentInTransactionStartThread() {
        // All three conditions must hold. Once markOriginatingSegmentEndedForAsync runs, this
        // stays false, so the segment can be auto-ended at most once.
        return isAsyncTransaction() && isOriginatingSegment && !hasOriginatingSegmentEnded;
    }

    /**
     * Returns the transaction handoff state, if any.
     *
     * @return the handoff state, if any
     */
    public Object getHandoffState() {
        return handoffState;
    }

    /**
     * Set a boolean flag indicating the end of this async transaction's originating segment.
     */
    public void markOriginatingSegmentEndedForAsync() {
        // There is no reset; after this the flag stays true for the life of the object.
        hasOriginatingSegmentEnded = true;
    }

    /**
     * Marks this Transaction as an originating segment.
     */
    public void markOriginatingSegment() {
        this.isOriginatingSegment = true;
    }

    @Override
    public String toString() {
        return "TransactionImpl{"
                + "uniqueIdentifier='" + uniqueIdentifier + '\''
                + ", transactionDelegate=" + transactionDelegate
                + ", handoffState=" + handoffState
                + ", isAsyncTransaction=" + isAsyncTransaction
                + '}';
    }

    public void collectData(final String key, final String value, final Set<DataScope> scopes){
        transactionDelegate.collectData(uniqueIdentifier, key, value, scopes);
    }

    public Map<String,String> getEumMetadata() {
        Map<String,String> retMap = new HashMap<String, String>();
        // Keys are numbered in insertion order with no gaps. For example, guid, account name and
        // snapshot type present, but no bt id or duration, give ADRUM_0, ADRUM_1 and ADRUM_2.
        int adrumCounter = 0;
        if (apiEumMetadata != null) {
            String guidHeader = apiEumMetadata.getGuidHeader();
            String gaHeader = apiEumMetadata.getGlobalAccountNameHeader();

            // Both headers are required; if either is missing, no ADRUM entries are returned at
            // all, even if the optional headers are present.
            if (guidHeader == null || gaHeader == null) {
                return retMap;
            }

            retMap.put(ADRUM_PREFIX+adrumCounter++, guidHeader);
            retMap.put(ADRUM_PREFIX+adrumCounter++, gaHeader);

            String btId = apiEumMetadata.getBtIdHeader();
            if (btId != null) {
                retMap.put(ADRUM_PREFIX+adrumCounter++, btId);
            }

            String btDuration = apiEumMetadata.getBtDurationHeader();
            if (btDuration != null) {
                retMap.put(ADRUM_PREFIX+adrumCounter++, btDuration);
            }

            String serverSnapshotType = apiEumMetadata.getServerSnapshotTypeHeader();
            if (serverSnapshotType != null) {
                retMap.put(ADRUM_PREFIX+adrumCounter++, serverSnapshotType);
            }

            String hasErrors = apiEumMetadata.getHasEntryPointErrorsHeader();
            if (hasErrors != null) {
                // No post-increment here because this is the last entry written.
                retMap.put(ADRUM_PREFIX+adrumCounter, hasErrors);
            }

        }
        // The map is always non-null; it is empty when no metadata has been set.
        return retMap;
    }

    public void setEumMetadata(ApiEumMetadata apiEumMetadata) {
        this.apiEumMetadata = apiEumMetadata;
    }

    public String getEntryType() {
        return entryType;
    }

    public void setEntryType(String entryType) {
        this.entryType = entryType;
    }
}
