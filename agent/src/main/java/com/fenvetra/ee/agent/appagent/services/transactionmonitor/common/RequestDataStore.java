/*
 * Keeps the bookkeeping for one monitored request: exit calls, aggregated SQL queries, user and
 * analytics data, error log messages and keyed metadata. Exit calls enter through
 * setCurrentExitCall. They are then either appended to savedExitCalls by saveCurrentExitCall or
 * saveExitCall, within the limits read from the transaction monitor, or folded into per-backend
 * summaries by retainExitCallSummaryIfNotSaved. SQL queries go through addQuery into a lazily
 * created SqlQueryMapsHolder, keyed by target component and then by detail string, with repeats
 * merged. saveCRCQueries, getQueryMaps and getExitCallsForBackendMonitoring move those maps out or
 * hand them to callers. The POJO data gatherer starts as the shared empty instance and is replaced
 * by a per-request one on the first write.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSample;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.POJODataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.POJODataGathererHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo.AnalyticsPojoDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo.POJODataGathererInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SqlQueryMapsHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointTypeHelperLanguageSpecific;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.reflect.DataGathererErrorCheck;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.thread.ARequestThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Each instance is tied to an owner thread given at construction, which setOwnerThread can
 * replace.
 */
public class RequestDataStore extends ARequestThread implements IRequestDataStore
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.RequestDataStore");

    /**
     * Sets the first dimension of every per-backend array in retainStronglyTypedExit, which is
     * indexed by the exit type's enum ordinal, so each ordinal used there must be below this
     * count.
     */
    private static int NUM_EXIT_POINT_TYPES = TransactionExitPointTypeHelperLanguageSpecific.getNumExitPoints();

    /** A CurrentExitCall object keeps track of method call within Java which is generally also called as an exit call. This captures exit call information such as time elapsed, detail string if any etc. */
    private CurrentExitCall currentExitCall;

    /** All the exit calls saved as part of the BT processing */
    protected List<CurrentExitCall> savedExitCalls;

    /** Exit call counter for correlation purposes */
    private final AgentAtomicIntegerImpl correlatedExitCallCounter = new AgentAtomicIntegerImpl(0);

    /** Exit & Info point data gatherer per transactions. */
    private POJODataGatherer pojoDataGatherer = POJODataGatherer.EMPTY_DATA_GATHERER;

    /** All of the exit calls will be prefixed with this string for correlation */
    private String correlatedSequenceString;

    /**
     * Reused exit call through which detail strings are added as user data of this request's snapshot.
     */
    SnapshotExitCall oneSnapshotExitCall = null;

    /**
     * Advanced only by getNextErrorLogMessageCounter. addErrorLogMessage reads it against the
     * monitor's per-snapshot maximum but does not change it.
     */
    private volatile int errorLogMessageCounter = 0;
    private Thread ownerThread;

    /**
     * Counts calls to setOwnerThread, including calls that pass the thread already set. It is
     * volatile so a reader on another thread sees the latest value.
     */
    private volatile int threadSwitchCounter;

    /** Exit call counter for unique id purposes */
    private final IAgentAtomicInteger globalExitCallCounter = new AgentAtomicIntegerImpl(0);

    /** Number of unique SQL queries added to the query maps **/
    private int numberOfUniqueSQLQueries;

    /**
     * State associated with the request.
     */
    private final Map<RequestDataStoreMetadataType, RequestDataStoreMetadata> metadataMap;

    /**
     * Created on demand by getSqlQueryMapsHolder and dropped by recycleSqlQueryMaps and
     * getQueryMaps, after which the next access builds a new, empty holder.
     */
    SqlQueryMapsHolder sqlQueryMapsHolder;

    /**
     * A map to store unsaved exit types. The keys are backend ids,
     * and the values are array objects. The arrays will be sized
     * to fit all the known TransationExitPointTypes.
     * The entry at a position in the array will give the statistics
     * for the TransactionExitPointType with the same ordinal position
     * in the TransactionExitPointType enumeration
     *
     */
    private Map<String, int[][]> unsavedExitTypes;

    /**
     * The five slots of each per-exit-type int array built in retainStronglyTypedExit: call count,
     * summed elapsed time, the mapped exit-name id, error count, and the exit call counter.
     */
    public static final int NUMBER_OF_CALLS_INDEX = 0;

    public static final int TOTAL_TIME_INDEX = 1;

    /**
     * Holds the id that ExitTypeNameMapping gives for the exit name, not the enum ordinal; the
     * ordinal is the array's position in the outer array.
     */
    public static final int EXIT_TYPE_ORDINAL_INDEX = 2;

    public static final int ERROR_COUNT_INDEX = 3;

    /**
     * Filled only when the slot is first created, so it keeps the counter of the first call seen
     * for that backend and type, and later calls leave it unchanged.
     */
    public static final int EXIT_CALL_COUNTER_INDEX = 4;

    /**
     * Backend id, then exit subtype, then accumulated stats, used for generic exit types only. It
     * is created lazily by retainUnsavedGenericExit.
     */
    private Map<String, Map<String, ExitCallStats>> backendIdVsExitSubTypeVsExitStats;

    /**
     * Bounded by the monitor's maximum through incrementDeferredExitCallCounterIfPossible; nothing
     * in this class lowers it.
     */
    private int deferredExitCallCount = 0;

    /** Count of number of times we have dumped log info for this transaction for the purpose of hotspot learning */
    private int nHotspotLearningDumps = 0;

    /** Next time of hotspot learning dump */
    private long nextHotspotLearningDumpTime = 0;

    /** Custom Activity hand off count */
    private int nAsyncActivityHandOffs = 0;

    /** The count of nested custom exits detected below another async custom exit. This is for warning purposes */
    private int nNestedAsyncCallsInsideCustomExits = 0;

    /**
     * If the a16n limit has been hit, we warn the user. We really only need to do this once,
     * so we keep track of whether it has been done so we don't keep doing it.
     *
     **/
    private boolean isCustomActivityLimitWarnAlreadyLogged;

    /**
     * Stored and returned by reference through setDataGatherers and getDataGatherers.
     */
    private List<IRequestDataGatherer> dataGatherers;

    /**
     * Taken once at construction, and the source of every limit this class checks: exit calls,
     * saved exits, SQL queries, deferred exits and log messages.
     */
    private final ITransactionMonitor txMonitor;

    /**
     * Created as an empty ArrayList on first access by getCustomDataGatherers.
     */
    private List<IRequestDataGatherer> customDataGatherers;

    /**
     * Sentinel that SnapshotExitCallLocal.setDetailString compares by reference. An equal string
     * built elsewhere does not match and is stored as a real detail string.
     */
    private static final String RESET_EXIT_CALL = "!RESET!";

    public RequestDataStore(Thread ownerThread)
    {
        this.ownerThread = ownerThread;
        this.txMonitor = TransactionMonitoringService.getTransactionMonitor();

        // A plain HashMap, so metadata keys are unique, and putting an existing key replaces its
        // value.
        metadataMap = new HashMap<RequestDataStoreMetadataType, RequestDataStoreMetadata>();
    }

    @Override
    public Thread getOwnerThread()
    {
        return ownerThread;
    }

    @Override
    public void setOwnerThread(Thread t)
    {
        // Incremented before the swap, so after n calls the counter reads n whether or not the
        // thread actually changed.
        this.threadSwitchCounter++;
        this.ownerThread = t;
    }

    @Override
    public int getThreadSwitchCounter()
    {
        return threadSwitchCounter;
    }

    @Override
    public CurrentExitCall getCurrentExitCall()
    {
        return currentExitCall;
    }

    @Override
    public boolean isPojoDataGathererLimitReached()
    {
        // Before the first write this asks the shared empty gatherer, so the answer then comes
        // from that instance, not a per-request one.
        return pojoDataGatherer.isMethodDataLimitReached();
    }

    @Override
    public void setDataGatherers(List<IRequestDataGatherer> dataGatherers)
    {
        this.dataGatherers = dataGatherers;
    }

    @Override
    public List<IRequestDataGatherer> getDataGatherers()
    {
        return dataGatherers;
    }

    /**
     * @param isError an indicator if the exit call failed or not
     * @param context transaction on which the bookkeeping is being done
     */
    @Override
    public void retainExitCallSummaryIfNotSaved(boolean isError, ICurrentTransactionContext context)
    {
        // A summary is kept only when the current exit has a non-empty backend id, has no exit
        // call info, was not already saved (cecSaved), and the transaction is present and not
        // snapshotting. In every other case nothing is recorded.
        if (currentExitCall != null && !StringOperations.isEmpty(currentExitCall.getComponentID())
                && currentExitCall.getExitCallInfo() == null && !currentExitCall.isCecSaved() && context != null
                && !context.isSnapshotEnabled())
        {
            String compId = currentExitCall.getComponentID();
            TransactionExitPointType exitType = currentExitCall.getExitType();
            String exitSubtype = currentExitCall.getExitSubtype();
            // Generic exit types are tallied per subtype in backendIdVsExitSubTypeVsExitStats;
            // other types use the ordinal-indexed arrays in unsavedExitTypes.
            if (ExitTypeConfiguration.isGenericExitType(exitType, exitSubtype))
            {
                retainUnsavedGenericExit(isError, compId);
            }
            else
            {
                retainStronglyTypedExit(isError, compId);
            }
        }
    }

    /**
     * Example: a first exit to backend B1 taking 12 ms creates the slot as [0, 12, id, 0,
     * counter], and the increment below makes the count 1. A second failing call of 8 ms adds to
     * give time 20, count 2 and error count 1.
     */
    private void retainStronglyTypedExit(boolean isError, String compId)
    {
        if (unsavedExitTypes == null)
        {
            unsavedExitTypes = new HashMap<String, int[][]>();
        }
        // Get the value entry in the unSavedExitTypes
        int[][] exitInfo = unsavedExitTypes.get(compId);
        if (exitInfo == null)
        {
            /**
             * If the exitInfo is null, then we will create an array of size,
             * NUM_EXIT_POINT_TYPES and shove the extracted exitInfo at the
             * ordinal position of its type. All subsequent exits of the same
             * type will then be added to the previous entry for that type
             */
            exitInfo = new int[NUM_EXIT_POINT_TYPES][];
            unsavedExitTypes.put(compId, exitInfo);
        }
        // The ordinal picks the slot in the per-backend array, so exits of different types to the
        // same backend are counted separately.
        int exitTypeIndex = currentExitCall.getExitType().ordinal();
        int[] exitMetaData = exitInfo[exitTypeIndex];
        if (exitMetaData == null)
        {
            exitMetaData = new int[5]; // Array elements are initialized to 0

            // The count starts at 0 because the shared increment after the if/else counts this
            // first call. Time is assigned here, not added, so the first call's time is counted
            // once.
            exitMetaData[NUMBER_OF_CALLS_INDEX] = 0;
            exitMetaData[TOTAL_TIME_INDEX] = currentExitCall.getElapsedTime();
            exitMetaData[EXIT_TYPE_ORDINAL_INDEX] = ExitTypeNameMapping.getInstance().getIdForName(
                    currentExitCall.getExitName());
            exitMetaData[ERROR_COUNT_INDEX] = 0;
            exitMetaData[EXIT_CALL_COUNTER_INDEX] = currentExitCall.getExitCallCounter();
            exitInfo[exitTypeIndex] = exitMetaData;
        }
        else
        {
            exitMetaData[TOTAL_TIME_INDEX] = exitMetaData[TOTAL_TIME_INDEX] + currentExitCall.getElapsedTime();
        }
        // Increment the count of the exits
        exitMetaData[NUMBER_OF_CALLS_INDEX] = exitMetaData[NUMBER_OF_CALLS_INDEX] + 1;
        if (isError)
        {
            // Increment the count of the exits in error
            exitMetaData[ERROR_COUNT_INDEX] = exitMetaData[ERROR_COUNT_INDEX] + 1;
        }
    }

    /**
     * Mirrors retainStronglyTypedExit but keys the stats by exit subtype string, so several
     * subtypes of one generic type stay apart under the same backend.
     */
    private void retainUnsavedGenericExit(boolean isError, String compId)
    {
        if (backendIdVsExitSubTypeVsExitStats == null)
        {
            backendIdVsExitSubTypeVsExitStats = new HashMap<String, Map<String, ExitCallStats>>();
        }

        Map<String, ExitCallStats> exitSubtypeVsExitStats = backendIdVsExitSubTypeVsExitStats.get(compId);
        if (exitSubtypeVsExitStats == null)
        {
            exitSubtypeVsExitStats = new HashMap<String, ExitCallStats>();
            backendIdVsExitSubTypeVsExitStats.put(compId, exitSubtypeVsExitStats);
        }

        String exitPointSubtype = currentExitCall.getExitSubtype();
        ExitCallStats exitCallStats = exitSubtypeVsExitStats.get(exitPointSubtype);
        if (exitCallStats == null)
        {
            exitCallStats = new ExitCallStats();
            // Same pattern as the array case: count and errors start at zero and are bumped below,
            // and time is set once here and summed on later calls.
            exitCallStats.setCallCount(0);
            exitCallStats.setTotalTimeMs(currentExitCall.getElapsedTime());
            exitCallStats.setErrorCount(0);
            exitCallStats.setExitCallCounter(currentExitCall.getExitCallCounter());
            exitSubtypeVsExitStats.put(exitPointSubtype, exitCallStats);
        }
        else
        {
            exitCallStats.setTotalTimeMs(exitCallStats.getTotalTimeMs() + currentExitCall.getElapsedTime());
        }
        exitCallStats.incrementCallCount();
        if (isError)
        {
            exitCallStats.incrementErrorCount();
        }
    }

    @Override
    public void setCurrentExitCall(CurrentExitCall currentExitCall)
    {
        this.currentExitCall = currentExitCall;
    }

    @Override
    public boolean isExitCallLimitReached()
    {
        // The counter can fall again when addQueryInternal merges a repeated query, so this check
        // can return false after having returned true.
        return globalExitCallCounter.get() >= txMonitor.getSnapshotService().getMaxExitCalls();
    }

    @Override
    public int incrementGlobalExitCallCounter()
    {
        return globalExitCallCounter.incrementAndGet();
    }

    @Override
    public int getGlobalExitCallCounter()
    {
        return globalExitCallCounter.get();
    }

    @Override
    public void saveCRCQueries()
    {
        // Moves the live SQL maps into the CRC slots and clears the live ones. Any CRC maps stored
        // earlier are replaced, not merged.
        SqlQueryMapsHolder sqlQueryMapsHolder = getSqlQueryMapsHolder();
        // The false argument is used wherever maps are only read; true is passed only by
        // getSqlQueriesMap when addQueryInternal needs a map to write into.
        sqlQueryMapsHolder.setCrcQueriesMap(sqlQueryMapsHolder.getSqlQueriesMap(false));
        sqlQueryMapsHolder.setPsBatchCrcQueriesMap(sqlQueryMapsHolder.getPsBatchSqlQueriesMap(false));
        sqlQueryMapsHolder.setSqlQueriesMap(null);
        sqlQueryMapsHolder.setPsBatchSqlQueriesMap(null);
    }

    @Override
    public List<SnapshotExitCall> getCRCQueries()
    {
        SqlQueryMapsHolder sqlQueryMapsHolder = getSqlQueryMapsHolder();
        // When neither CRC map was saved, an empty list is returned instead of building one.
        if (sqlQueryMapsHolder.getCrcQueriesMap() == null && sqlQueryMapsHolder.getPsBatchCrcQueriesMap() == null)
        {
            return AgentCollectionHelper.emptyList();
        }
        return map2list(sqlQueryMapsHolder.getCrcQueriesMap(), sqlQueryMapsHolder.getPsBatchCrcQueriesMap());
    }

    /**
     * Flattens both two-level maps (component, then detail string) into one list. Entries of the
     * first map come first, each in the maps' own iteration order.
     */
    private ArrayList<SnapshotExitCall> map2list(Map<String, Map<String, SnapshotExitCall>> map,
            Map<String, Map<String, SnapshotExitCall>> map2)
    {
        ArrayList<SnapshotExitCall> list = new ArrayList<SnapshotExitCall>(1);
        if (map != null)
        {
            for (Map<String, SnapshotExitCall> componentQueryMap : map.values())
            {
                list.addAll(componentQueryMap.values());
            }
        }
        if (map2 != null)
        {
            for (Map<String, SnapshotExitCall> componentQueryMap : map2.values())
            {
                list.addAll(componentQueryMap.values());
            }
        }

        return list;
    }

    @Override
    public void recycleSqlQueryMaps()
    {
        // Lets the holder release its maps before the reference is dropped; a later
        // getSqlQueryMapsHolder call creates a fresh holder.
        if (null != sqlQueryMapsHolder)
        {
            sqlQueryMapsHolder.recycle();
        }

        sqlQueryMapsHolder = null;
    }

    public SqlQueryMapsHolder getSqlQueryMapsHolder()
    {
        if (null == sqlQueryMapsHolder)
        {
            // The pooling choice is read from the monitor once, when the holder is created, and
            // fixed for that holder's life.
            sqlQueryMapsHolder = new SqlQueryMapsHolder(txMonitor.isPoolableHashMapEnabled());
        }
        return sqlQueryMapsHolder;
    }

    @Override
    public boolean isSQLCaptureLimitReached()
    {
        // Counts only distinct queries stored by addQueryInternal; merged repeats do not add to
        // it.
        return numberOfUniqueSQLQueries >= txMonitor.getSnapshotService().getMaxJDBCCallsPerSnapshot();
    }

    @Override
    public void addQuery(SnapshotExitCall query)
    {
        // Prepared-statement batches and other queries go to separate maps, so the same SQL text
        // can have one entry in each.
        if (query.isPreparedStmtBatch())
        {
            addQueryInternal(query, true);
        }
        else
        {
            addQueryInternal(query, false);
        }
    }

    /** Add the query to the list of queries hashtable. */
    private void addQueryInternal(SnapshotExitCall query, boolean getPSBatchSqlQueriesMap)
    {

        // no detail string
        if (query.getDetailString() == null)
        {
            // These early returns happen before cecSaved is set, so the current exit stays unsaved
            // and can still be summarized by retainExitCallSummaryIfNotSaved.
            return;
        }

        // no target component
        if (query.getToComponentId() == null)
        {
            return;
        }

        // if the maximum number of unique sql queries have been access already, ignore new ones
        if (numberOfUniqueSQLQueries >= txMonitor.getSnapshotService().getMaxJDBCCallsPerSnapshot())
        {
            // The limit is checked before the lookup, so once it is reached even a repeat of a
            // stored query is dropped. Example: with a limit of 2 and two entries stored, a third
            // call with the first entry's text returns here without merging.
            return;
        }

        // See if exact match already exists
        Map<String, Map<String, SnapshotExitCall>> sqlQueriesMap = getSqlQueriesMap(getPSBatchSqlQueriesMap);
        // Lookup is two levels deep: target component id first, then the exact detail string
        // within that component.
        Map<String, SnapshotExitCall> componentQueryMap = getComponentQueryMap(query, sqlQueriesMap);
        SnapshotExitCall call = componentQueryMap.get(query.getDetailString());

        // if not, add the new query
        if (call == null)
        {
            // The first occurrence is stored by reference and counted as one unique query.
            componentQueryMap.put(query.getDetailString(), query);
            numberOfUniqueSQLQueries++;
        }
        else
        {
            // aggregate into a clone rather than the originally stored call object
            if (!call.isCloned())
            {
                // Only the first repeat builds a clone. The clone is marked cloned and replaces
                // the stored entry, so later repeats find isCloned true and aggregate into it
                // directly.
                SnapshotExitCall clonedCall = new SnapshotExitCall(call);
                clonedCall.setCloned(true);
                clonedCall.setDetailString(query.getDetailString());
                if (call.hasBindVariables())
                {
                    clonedCall.addBindVariables(call.getListOfBindVariables());
                }
                clonedCall.setPreparedStmtBatch(call.isPreparedStmtBatch());
                clonedCall.setQueryDroppedCount(call.getQueryDroppedCount());
                componentQueryMap.put(query.getDetailString(), clonedCall);
                call = clonedCall;
            }

            // increment the total
            call.addTimeTaken(query.getTimeTakenInMillis());
            // Example: a stored entry with count 1 and 5 ms merged with a repeat of count 1 and 7
            // ms becomes count 2 and 12 ms; error, batch and dropped counts add up the same way.
            call.incrementCount(query.getCount());
            call.incrementErrorCount(query.getErrorCount());
            call.setAddBatchCountForPS((call.getAddBatchCountForPS() + query.getAddBatchCountForPS()));
            if (query.hasBindVariables())
            {
                call.addBindVariables(query.getListOfBindVariables());
            }
            call.setQueryDroppedCount(call.getQueryDroppedCount() + query.getQueryDroppedCount());
            // A merged repeat does not keep a separate entry, so the global exit call counter goes
            // back down and the repeat does not count toward getMaxExitCalls.
            globalExitCallCounter.decrementAndGet();
        }

        if (currentExitCall != null)
        {
            // Marks the current exit as saved so that retainExitCallSummaryIfNotSaved skips it;
            // this is reached for both new and merged queries.
            currentExitCall.setCecSaved(true);
        }
    }

    /**
     * Creates the per-component map on first use, taking a pooled map from RequestDataStoreHelper
     * when the holder uses pooling, otherwise a new hash map.
     */
    private Map<String, SnapshotExitCall> getComponentQueryMap(SnapshotExitCall query,
            Map<String, Map<String, SnapshotExitCall>> sqlQueriesMap)
    {
        Map<String, SnapshotExitCall> componentQueryMap = sqlQueriesMap.get(query.getToComponentId());
        if (componentQueryMap == null)
        {
            if (getSqlQueryMapsHolder().isUsePoolingMaps())
            {
                componentQueryMap = RequestDataStoreHelper.checkoutComponentQueryMap();
            }
            else
            {
                componentQueryMap = CollectionHelper.createHashMap();
            }
            sqlQueriesMap.put(query.getToComponentId(), componentQueryMap);
        }
        return componentQueryMap;
    }

    private Map<String, Map<String, SnapshotExitCall>> getSqlQueriesMap(boolean getPSBatchSqlQueriesMap)
    {
        SqlQueryMapsHolder sqlQueryMapsHolder = getSqlQueryMapsHolder();
        if (getPSBatchSqlQueriesMap)
        {
            return sqlQueryMapsHolder.getPsBatchSqlQueriesMap(true);
        }
        else
        {
            return sqlQueryMapsHolder.getSqlQueriesMap(true);
        }

    }

    @Override
    public void saveExitCall(CurrentExitCall exitCall, IErrorObject errorObject)
    {
        saveExitCallInternal(exitCall, errorObject);
    }

    @Override
    public void saveCurrentExitCall(IErrorObject errorObject)
    {
        // The current exit is saved first, then each nested async call with its own error object.
        // Every one goes through the same limit checks, so some may be dropped.
        saveExitCallInternal(currentExitCall, errorObject);

        if (null != currentExitCall)
        {
            List<CurrentExitCall> nestedAsyncCalls = currentExitCall.getNestedAsyncCallsWhenNoSnapshotIsEnabled();
            if (null != nestedAsyncCalls)
            {
                int i;
                for (i = 0; i < nestedAsyncCalls.size(); i++)
                {
                    saveExitCallInternal(nestedAsyncCalls.get(i), nestedAsyncCalls.get(i).getErrorObject());
                }
            }
        }
    }

    @Override
    public void removeSavedExitCall(CurrentExitCall exitCall)
    {
        if (null != savedExitCalls)
        {
            // Removal uses the list's equality check and removes at most one matching entry.
            savedExitCalls.remove(exitCall);
        }
    }

    @Override
    public void setSavedExitCalls(List<CurrentExitCall> list)
    {
        // Replaces the list reference wholesale; later saves append to the list given here.
        this.savedExitCalls = list;
    }

    @Override
    public List<CurrentExitCall> getSavedExitCalls()
    {
        // Returns the live list when present, so callers see later additions; otherwise it returns
        // an empty list from AgentCollectionHelper.
        return savedExitCalls == null ? AgentCollectionHelper.<CurrentExitCall> emptyList() : savedExitCalls;
    }

    @Override
    public Map<String, int[][]> getUnSavedExitCalls()
    {
        return unsavedExitTypes == null ? AgentCollectionHelper.<String, int[][]> emptyMap() : unsavedExitTypes;
    }

    @Override
    public Map<String, Map<String, ExitCallStats>> getUnSavedGenericExitCalls()
    {
        if (backendIdVsExitSubTypeVsExitStats == null)
        {
            return AgentCollectionHelper.emptyMap();
        }
        return backendIdVsExitSubTypeVsExitStats;
    }

    @Override
    public boolean incrementDeferredExitCallCounterIfPossible()
    {
        // Example: with a maximum of 3, the first three calls return true and increment the count,
        // and the fourth and later calls return false.
        if (deferredExitCallCount < txMonitor.getMaxDeferredExitCallCount())
        {
            ++deferredExitCallCount;
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public List<SnapshotExitCall> getQueries()
    {
        SqlQueryMapsHolder sqlQueryMapsHolder = getSqlQueryMapsHolder();
        // When no live maps exist, only the saved CRC queries are returned. Otherwise live queries
        // come first, followed by CRC queries.
        if (sqlQueryMapsHolder.getSqlQueriesMap(false) == null
                && sqlQueryMapsHolder.getPsBatchSqlQueriesMap(false) == null)
        {
            return getCRCQueries();
        }

        ArrayList<SnapshotExitCall> allQueries = map2list(sqlQueryMapsHolder.getSqlQueriesMap(false),
                sqlQueryMapsHolder.getPsBatchSqlQueriesMap(false));

        allQueries.addAll(getCRCQueries());
        return allQueries;

    }

    @Override
    public Map<String, Map<String, SnapshotExitCall>>[] getQueryMaps()
    {
        // The helper builds the array from this store's maps. Dropping the holder afterwards means
        // the next query access starts with a new, empty holder.
        Map<String, Map<String, SnapshotExitCall>>[] maps = RequestDataStoreHelper.getArrayGenericQueryMap(this);
        // we lose reference to sqlQueryMapsHolder here, the returned maps now belong to the caller
        this.sqlQueryMapsHolder = null;
        return maps;
    }

    @Override
    public int getCorrelatedExitCallCounter()
    {
        // Separate from globalExitCallCounter: this counter is never decremented by query merging,
        // and SnapshotExitCallLocal uses it in user-data keys.
        return correlatedExitCallCounter.get();
    }

    @Override
    public int incrementAndGetExitCallCounter()
    {
        return correlatedExitCallCounter.incrementAndGet();
    }

    private void saveExitCallInternal(CurrentExitCall exitCall, IErrorObject errorObject)
    {
        /**
         * Limit the number of saved exit calls.
         */
        int maxSavedExitCalls = this.txMonitor.getMaxSavedExitCalls();
        // Skips when the global exit limit is reached, the call is null, the configured maximum is
        // zero or less, or the list is already full. Example: with a maximum of 2 and two saved, a
        // third exit is not saved, its cecSaved stays false, and it can still be summarized.
        if (isExitCallLimitReached() || exitCall == null || maxSavedExitCalls <= 0
                || (savedExitCalls != null && savedExitCalls.size() >= maxSavedExitCalls))
        {
            return;
        }

        // The error object is attached only once the call is known to be saved.
        exitCall.setErrorObject(errorObject);

        if (savedExitCalls == null)
        {
            savedExitCalls = new Vector<CurrentExitCall>();
        }
        // A call stack sample stamped with the exit's start time is attached only when the
        // snapshot service enables sampling for saved exit calls.
        if (txMonitor.getSnapshotService().isEnableSampleForSavedExitCalls())
        {
            CallStackSample newSample = new CallStackSample(exitCall.getStartTime(), ThreadUtil.getStackTrace(this));
            exitCall.setStackTrace(newSample);
        }
        savedExitCalls.add(exitCall);
        // Setting cecSaved keeps retainExitCallSummaryIfNotSaved from also counting this exit in
        // the unsaved summaries.
        exitCall.setCecSaved(true);
    }

    /**
     * Replaces the shared empty data gatherer with one owned by this request.
     */
    private synchronized void initUserDataGatherer()
    {
        // initialize user data gatherer.
        if (pojoDataGatherer == POJODataGatherer.EMPTY_DATA_GATHERER)
        {
            // Callers test the field without the lock to skip synchronizing in the common case.
            // This re-check under the lock means two threads that both saw the empty instance
            // create only one replacement.
            this.pojoDataGatherer = new POJODataGatherer();
        }
    }

    @Override
    public Map<String, String> getUserData()
    {
        // Until the first write this returns whatever the shared empty gatherer holds.
        return pojoDataGatherer.getUserData();
    }

    @Override
    public String getCorrelatedSequenceString()
    {
        return correlatedSequenceString;
    }

    @Override
    public void setCorrelatedSequenceString(String sequenceString)
    {
        this.correlatedSequenceString = sequenceString;
    }

    /**
     * Overrides setDetailString so that it writes into the owning store, not into this object: the
     * text becomes the current exit's detail string and is also added as a user-data entry.
     */
    static class SnapshotExitCallLocal extends SnapshotExitCall
    {
        private final RequestDataStore rds;

        SnapshotExitCallLocal(RequestDataStore rds)
        {
            this.rds = rds;
        }

        @Override
        public void setDetailString(String detailString)
        {
            // Nothing is recorded when there is no current exit or when the gatherer's method data
            // limit is reached; in that case even a reset is ignored.
            if (rds.currentExitCall == null || rds.pojoDataGatherer.isMethodDataLimitReached())
            {
                return;
            }

            // identity check against the reset marker
            if (detailString == RESET_EXIT_CALL)
            {
                // A reset clears the current exit's detail string and adds no user data.
                rds.currentExitCall.setDetailString(null);
                return;
            }

            // Store detailString in currentExitCall object for use by correlation
            rds.currentExitCall.setDetailString(detailString);

            // Example: exit name JDBC and correlated counter 3 give the key "Exit JDBC3", with the
            // value "select 1, time taken (ms) = 12" for a 12 ms call.
            StringBuilder uniqueExitName = new StringBuilder();
            uniqueExitName.append("Exit ").append(rds.currentExitCall.getExitName());
            uniqueExitName.append(rds.getCorrelatedExitCallCounter());
            StringBuilder value = new StringBuilder();
            value.append(detailString).append(", time taken (ms) = ").append(rds.currentExitCall.getElapsedTime());
            if (rds.pojoDataGatherer == POJODataGatherer.EMPTY_DATA_GATHERER)
            {
                rds.initUserDataGatherer();
            }
            rds.pojoDataGatherer.addData(uniqueExitName.toString(), value.toString());
        }

        @Override
        public boolean isWirePropagated()
        {
            return false;
        }
    }

    /**
     * @param reset if true, clears the detail string and properties of an existing exit call instance.
     * @return user data gatherer exit call for add user data.
     */
    @Override
    public SnapshotExitCall getSnapshotExitCall(boolean reset)
    {
        // One instance is kept per store. The reset applies only to an existing instance; it goes
        // through setDetailString, so it takes effect only when a current exit exists, while the
        // properties are nulled regardless.
        if (oneSnapshotExitCall == null)
        {
            oneSnapshotExitCall = new SnapshotExitCallLocal(this);
        }
        else if (reset)
        {
            oneSnapshotExitCall.setDetailString(RESET_EXIT_CALL);
            oneSnapshotExitCall.setProperties(null);
        }

        return oneSnapshotExitCall;
    }

    @Override
    public boolean addDataForMethod(Object invokedObject, String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue, int transformationID)
    {
        // Each write path swaps in a per-request gatherer before writing, so data is never added
        // to the shared empty instance.
        if (pojoDataGatherer == POJODataGatherer.EMPTY_DATA_GATHERER)
        {
            initUserDataGatherer();
        }
        return pojoDataGatherer.addDataForMethod(invokedObject, className, methodName, paramValues, thrownException,
                returnValue, transformationID);
    }

    @Override
    public void addInfoPointData(String informationPointID, int timeTaken)
    {
        // When info point data is disabled for snapshots, the data is dropped and no gatherer is
        // created.
        if (txMonitor.getSnapshotService().isEnableInfoPointDataInSnapshots())
        {
            if (pojoDataGatherer == POJODataGatherer.EMPTY_DATA_GATHERER)
            {
                initUserDataGatherer();
            }
            pojoDataGatherer.addInfoPointData(informationPointID, timeTaken);
        }
    }

    @Override
    public IErrorObject addErrorLogMessage(IErrorObject error)
    {
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        // Returns null when there is no current transaction or the counter is already above the
        // maximum. Example: with a maximum of 5, a counter of 5 still passes and 6 is rejected.
        if (ctc == null || errorLogMessageCounter > txMonitor.getMaxLogMessagesPerSnapshot())
        {
            return null;
        }

        final ErrorMonitor errorMonitor = txMonitor.getErrorMonitor();
        // Whether the message marks the transaction as an error comes from the error monitor's
        // setting.
        error.setIsTransactionError(errorMonitor.isMarkTransactionAsErrorOnErrorMessageLog());

        final ErrorProcessor errorProcessor = errorMonitor.getErrorRegistry().getErrorProcessor();
        // The id is assigned before reportError and before queuing, so both receive the error with
        // its id set.
        error.setId(errorProcessor.getErrorId(error));

        ctc.reportError(error);

        errorMonitor.getErrorRegistry().queueForLogErrorProcessing(error);

        return error;
    }

    @Override
    public int getNextErrorLogMessageCounter()
    {
        // Increments first, so the first call returns 1.
        errorLogMessageCounter++;
        return errorLogMessageCounter;
    }

    @Override
    public Object[] getExitCallsForBackendMonitoring()
    {
        SqlQueryMapsHolder sqlQueryMapsHolder = getSqlQueryMapsHolder();
        // Returns null when there are no saved exits, no live SQL queries and no CRC queries; the
        // prepared-statement batch maps are not part of this check. Because && binds tighter than
        // ||, the last two conditions form one clause.
        if (!((savedExitCalls != null && savedExitCalls.size() > 0)
                || (sqlQueryMapsHolder.getSqlQueriesMap(false) != null && sqlQueryMapsHolder.getSqlQueriesMap(false)
                        .size() > 0) || sqlQueryMapsHolder.getCrcQueriesMap() != null
                && sqlQueryMapsHolder.getCrcQueriesMap().size() > 0))
        {
            return null;
        }

        // Slot layout: tag "RDS", the saved exit list, live SQL map, CRC map, live batch map, and
        // batch CRC map. The maps are passed by reference, not copied.
        Object[] exitCalls = new Object[6];
        exitCalls[0] = "RDS";
        exitCalls[1] = savedExitCalls;
        exitCalls[2] = sqlQueryMapsHolder.getSqlQueriesMap(false);
        exitCalls[3] = sqlQueryMapsHolder.getCrcQueriesMap();
        exitCalls[4] = sqlQueryMapsHolder.getPsBatchSqlQueriesMap(false);
        exitCalls[5] = sqlQueryMapsHolder.getPsBatchCrcQueriesMap();
        sqlQueryMapsHolder = null;
        return exitCalls;
    }

    public boolean canTakeAdHocHotspotLearningThreadDump()
    {
        // Returns false for every call.
        return false;
    }

    @Override
    public int getNumOfCustomActivityHandOffs()
    {
        return this.nAsyncActivityHandOffs;
    }

    @Override
    public void incrementNumOfCustomActivityHandOffs()
    {
        this.nAsyncActivityHandOffs++;
    }

    @Override
    public void decrementNumOfCustomActivityHandOffs()
    {
        this.nAsyncActivityHandOffs--;
    }

    @Override
    public void addCustomActivityHandOff(SnapshotExitCall customActivity)
    {
        // Only the hand-off count changes; the activity itself is not stored.
        incrementNumOfCustomActivityHandOffs();
    }

    @Override
    public boolean isCustomActivityHandOffWarnAlreadyLogged()
    {
        return isCustomActivityLimitWarnAlreadyLogged;
    }

    @Override
    public void setCustomActivityHandOffWarnAlreadyLogged(boolean value)
    {
        isCustomActivityLimitWarnAlreadyLogged = value;
    }

    @Override
    public void incrementNestedAsyncCallsInsideCustomExits()
    {
        nNestedAsyncCallsInsideCustomExits++;
    }

    @Override
    public int getNumOfNestedAsyncCallsInsideCustomExits()
    {
        return nNestedAsyncCallsInsideCustomExits;
    }

    @Override
    public void addCustomDataGatherer(IRequestDataGatherer customDataGatherer)
    {
        // Creates the list on first use through getCustomDataGatherers, so adding never sees null.
        getCustomDataGatherers().add(customDataGatherer);
    }

    @Override
    public List<IRequestDataGatherer> getCustomDataGatherers()
    {
        if (customDataGatherers == null)
        {
            customDataGatherers = new ArrayList<IRequestDataGatherer>();
        }
        return customDataGatherers;
    }

    @Override
    public RequestDataStoreMetadata getRequestDataStoreMetadata(RequestDataStoreMetadataType rdsKey)
    {
        // Returns null when no metadata was stored for the key.
        return metadataMap.get(rdsKey);
    }

    @Override
    public boolean containsRequestDataStoreMetadataKey(RequestDataStoreMetadataType rdsKey)
    {
        if (metadataMap.containsKey(rdsKey))
        {
            return true;
        }

        return false;
    }

    @Override
    public RequestDataStoreMetadata removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType rdsKey)
    {
        return metadataMap.remove(rdsKey);
    }

    @Override
    public void setRequestDataStoreMetadata(RequestDataStoreMetadataType rdsKey, RequestDataStoreMetadata metadata)
    {
        metadataMap.put(rdsKey, metadata);
    }

    @Override
    public boolean addCustomSnapshotData(String key, Object value, Set<DataScope> dataScopes)
    {
        boolean consumed = false;

        // dataScopes must be non-null. The return value tells whether the SNAPSHOTS scope was
        // present and the value was handed to this request's gatherer.
        if (dataScopes.contains(DataScope.SNAPSHOTS))
        {
            if (pojoDataGatherer == POJODataGatherer.EMPTY_DATA_GATHERER)
            {
                initUserDataGatherer();
            }
            pojoDataGatherer.addData(key, value);
            consumed = true;
        }

        return consumed;
    }

    @Override
    public boolean addCustomAnalyticsData(String key, Object value, Set<DataScope> dataScopes)
    {
        boolean consumed = false;

        // Returns true whenever the ANALYTICS scope is present, even when no interceptor or
        // analytics gatherer exists and the value is therefore not stored.
        if (dataScopes.contains(DataScope.ANALYTICS))
        {
            // Analytics data goes to the interceptor's gatherer, not to this request's data gatherer
            POJODataGathererInterceptor interceptor = POJODataGathererHelper.getPojoDgInterceptorInstance();
            if (interceptor != null)
            {
                AnalyticsPojoDataGatherer analyticsPojoDataGatherer = interceptor.getAnalyticsPojoDataGatherer();
                if (analyticsPojoDataGatherer != null)
                {
                    analyticsPojoDataGatherer.addData(key, value);
                }
            }
            consumed = true;
        }

        return consumed;
    }

    @Override
    public boolean invokeTransformObjectAndAddData(Object data,
                                                   MethodInvocationDataGathererConfig invocationTransformerConfig,
                                                   DataGathererErrorCheck result)
    {
        // Uses the same lazy swap as the other write paths, then returns the gatherer's own result
        // for the transformation.
        if (pojoDataGatherer == POJODataGatherer.EMPTY_DATA_GATHERER)
        {
            initUserDataGatherer();
        }
        return pojoDataGatherer.transformObjectAndAddData(data, invocationTransformerConfig, result);
    }
}
