/*
 * Holds the state of one outgoing exit call made during a monitored transaction while the call is
 * in progress: its identifiers, timing, error, socket statistics, heap allocations, owned
 * resources and nested async calls. Three of the four constructors take a regular or a fast
 * interceptor, which supplies the exit type and subtype, and record a start time. The exit type's
 * ns-metrics setting decides whether that start time is in nanoseconds or milliseconds.
 * endExitCall then fixes the elapsed time, which getElapsedTime narrows to an int. Socket counters
 * build up through socketBytesRead and socketBytesWritten and are read back through the
 * ISocketUsageReporter getters. Resource tracking is handed to a per-call CECResourceUsageHolder.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSample;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ISocketUsageReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionExitPointInterceptor;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointTypeHelper;
import com.fenvetra.ee.metrics.UnresolvedComponentUtil;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stores  data that is aggregated until exit is exited
 */
public class CurrentExitCall implements ISocketUsageReporter, IExitCall {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CurrentExitCall");

    /**
     * Set only by the constructor that takes a regular interceptor. isOriginatingCall compares
     * against it, and it takes precedence over fastInterceptor when the exit type, subtype and
     * class name are resolved.
     */
    private ATransactionExitPointInterceptor originatingMethod;

    /**
     * Computed once when the class is initialised and shared by every instance.
     */
    public static final String UNRESOLVED_HOST_INFO = UnresolvedComponentUtil.generateUnknownHostInfo();

    /**
     * Used to turn nanosecond values into milliseconds in getStartTimeInMillis and getElapsedTime.
     */
    private static final long NANOS_PER_MILLI = 1000000;

    private boolean doNotResolve;
    /**
     * An identifier for the call.
     */
    private String componentID;

    /**
     * Backend identifier of the call, kept apart from the componentID.
     */
    private String backendCallID;

    private String backendCachableString;

    /**
     * Host information of the exit call.
     */
    private ExitCallInfo exitCallInfo;
    /**
     * The unit follows timeStampsInNanos: nanoseconds when it is true, otherwise milliseconds.
     */
    private long startTime;
    private boolean componentIsAForeignAppId;
    /**
     * Passed with componentID to build the cached snapshot component id.
     */
    private AExitComponent exitComponent;
    private boolean propogatedContext;
    private boolean disablePropogation;
    /**
     * Stays 0 until endExitCall runs, and is kept in the same unit as startTime.
     */
    private long elapsedTime;
    private IErrorObject errorObject;
    private int exitCallCounter;
    private DeferredExitCallMetric deferredExitCallMetric;
    private CallStackSample stackTrace;
    private String exitPointContext;
    private String detailString; //variable used to hold any arbitrary details about the call
    private boolean cecSaved = false;

    /**
     * Starts true and changes only through setCorrelationEnabledByBackendConfig, which
     * setMatchedConfig also calls when it is given a non-null config.
     */
    private boolean correlationEnabledByBackendConfig = true;
    private AgentBackendDiscoveryConfig matchedConfig = null;

    /**
     * Set only by the constructor that takes caller-supplied start times, and it makes
     * isSynchronous return false.
     */
    private boolean usesAsyncAPI = false;

    private boolean customActivity;

    private String snapshotSequenceString;

    /** Backend id of the exit component */
    private long exitId;

    /**
     * Holds the value of the shared counter taken when the instance was built, so calls made later
     * get larger ids.
     */
    private final Object cecId;
    /**
     * Static, so one sequence is shared by every instance in the class loader, and nothing here
     * resets it.
     */
    private static IAgentAtomicLong cecCounter = new AgentAtomicLongImpl(0);
    /**
     * Decided once when the start time is set up. Both endExitCall and getElapsedTime read it.
     */
    private boolean timeStampsInNanos = false;

    /**
     * Nested async calls collected while a snapshot is enabled.
     */
    private List<SnapshotExitCall> nestedAsyncCallsWhenSnapshotIsEnabled = null;

    /**
     * Nested async calls collected while no snapshot is enabled.
     */
    private List<CurrentExitCall> nestedAsyncCallsWhenNoSnapshotIsEnabled = null;

    /**
     * Socket usage
     */
    private long timeSpentInSocketRead;
    /**
     * These socket accumulators start at zero and only ever grow through socketBytesRead and
     * socketBytesWritten.
     */
    private long timeSpentInSocketWrite;
    private long bytesReadFromSocket;
    private long bytesWrittenToSocket;
    private int numSocketReads;
    private int numSocketWrites;
    /**
     * Built on first use and never rebuilt, so later changes to componentID or exitComponent do
     * not show up in it.
     */
    private String componentIdForSnapshotExitCall;//only used transiently for snapshot exit calls

    /**
     * Null until setSocketEvents is called. The getter returns an empty serializable list in that
     * case.
     */
    private Collection<SocketEvent> socketEvents;

    /**
     * Heap allocation count of the constructing thread at start, used as the baseline for
     * getHeapAllocationsInExit.
     */
    private long heapAllocationCountAtStart;

    /**
     * One holder per exit call, so resource times are not shared between calls.
     */
    private final CECResourceUsageHolder resourceUsageHolder=new CECResourceUsageHolder();

    private AFastTransactionExitPointInterceptor fastInterceptor;

    /**
     * Example: 3 s in nanoseconds is 3,000,000,000, which is above Integer.MAX_VALUE
     * (2,147,483,647), so this returns false and getElapsedTime reports 3000 ms.
     */
    @Override
    public boolean isTimeElapsedInNanos() {
        // A nanosecond elapsed time too large for an int is given in milliseconds instead.
        return timeStampsInNanos && elapsedTime <= Integer.MAX_VALUE;
    }

    public AgentBackendDiscoveryConfig getMatchedConfig() {
        return matchedConfig;
    }

    /**
     * A null config is stored but leaves the correlation flag as it was.
     */
    public void setMatchedConfig(AgentBackendDiscoveryConfig matchedConfig) {
        this.matchedConfig = matchedConfig;
        if(this.matchedConfig != null){
            setCorrelationEnabledByBackendConfig(matchedConfig.isCorrelationEnabled());
        }
    }

    /**
     * The interceptor must be stored before the start time is set up, because getExitType reads it
     * to choose the clock.
     */
    public CurrentExitCall(ATransactionExitPointInterceptor exitInterceptor) {
        cecId = cecCounter.incrementAndGet();
        this.originatingMethod = exitInterceptor;
        setUpExitCallStartTime();
    }


    private void setUpExitCallStartTime() {
        // The clock is chosen once, at start, from the exit type's ns-metrics setting. startTime
        // and elapsedTime then stay in that unit, and isTimeElapsedInNanos reports which unit
        // getElapsedTime returns.
        if (this.getExitType()!=null && TransactionMonitoringService.isExitTypeEnabledForNsMetrics(EnumHelper.getOrdinal(this.getExitType()))) {
            startTime = ClockUtils.getNanoTime();
            timeStampsInNanos = true;
        } else {
            startTime = ClockUtils.getCurrentTime();
        }
        initializeHeapAllocationCounter();
    }

    /**
     * Example: a nanosecond start time of 5,000,000 gives 5 ms. Millisecond start times are
     * returned unchanged.
     */
    public long getStartTimeInMillis(){
        return timeStampsInNanos ? startTime / NANOS_PER_MILLI : startTime;
    }

    /**
     * Sets the start time from times supplied by the caller.
     */
    private void setUpExitCallStartTime(long startTimeInMS, long startTimeInNS) {
        if (this.getExitType()!=null && TransactionMonitoringService.isExitTypeEnabledForNsMetrics(EnumHelper.getOrdinal(this.getExitType()))) {
            startTime = startTimeInNS;
            timeStampsInNanos = true;
        } else {
            startTime = startTimeInMS;
        }
        initializeHeapAllocationCounter();
    }

    /**
     * The count is read for the current thread, so it matches only if getHeapAllocationsInExit is
     * later called on the same thread.
     */
    private void initializeHeapAllocationCounter() {
        heapAllocationCountAtStart = AHeapCounter.currentHeapCounter.getForCurrentThread();
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("Number of heap allocations for exit started on thread %s is %d", ThreadUtil.getName(Thread.currentThread()), heapAllocationCountAtStart));
        }
    }

    /**
     * No interceptor and no start-time setup: startTime and the heap baseline stay 0, and
     * getExitType returns null.
     */
    public CurrentExitCall() {
        cecId = cecCounter.incrementAndGet();
    }
    
    /**
     * Same as the regular-interceptor constructor, but the exit type comes from the fast
     * interceptor.
     */
    public CurrentExitCall(AFastTransactionExitPointInterceptor exitInterceptor) {
        cecId = cecCounter.incrementAndGet();
        this.fastInterceptor = exitInterceptor;
        setUpExitCallStartTime();
    }

    /**
     * Used for async API calls: the start times are supplied by the caller rather than read from
     * the clock, and the call is marked as asynchronous.
     */
    public CurrentExitCall(AFastTransactionExitPointInterceptor exitInterceptor, long startTimeInMS, long startTimeInNS) {
        cecId = cecCounter.incrementAndGet();
        this.fastInterceptor = exitInterceptor;
        this.usesAsyncAPI = true;
        setUpExitCallStartTime(startTimeInMS, startTimeInNS);
    }

    public List<SnapshotExitCall> getNestedAsyncCallsWhenSnapshotIsEnabled() {
        return nestedAsyncCallsWhenSnapshotIsEnabled;
    }

    /**
     * The list is created on the first add with a small initial capacity, so the getter returns
     * null until then.
     */
    public void addNestedAsyncCallWhenSnapshotIsEnabled(SnapshotExitCall nestedAsyncCallWhenSnapshotIsEnabled) {
        if (null == this.nestedAsyncCallsWhenSnapshotIsEnabled) {
            this.nestedAsyncCallsWhenSnapshotIsEnabled = new ArrayList<SnapshotExitCall>(2);
        }
        this.nestedAsyncCallsWhenSnapshotIsEnabled.add(nestedAsyncCallWhenSnapshotIsEnabled);
    }

    /**
     * Returns null if nothing has been added yet, so callers must check for it.
     */
    public List<CurrentExitCall> getNestedAsyncCallsWhenNoSnapshotIsEnabled() {
        return nestedAsyncCallsWhenNoSnapshotIsEnabled;
    }

    public void addAsyncCallWhenNoSnapshotIsEnabled(CurrentExitCall nestedAsyncCallWhenNoSnapshotIsEnabled) {
        if (null == this.nestedAsyncCallsWhenNoSnapshotIsEnabled) {
            this.nestedAsyncCallsWhenNoSnapshotIsEnabled = new ArrayList<CurrentExitCall>(2);
        }
        this.nestedAsyncCallsWhenNoSnapshotIsEnabled.add(nestedAsyncCallWhenNoSnapshotIsEnabled);
    }

    /**
     * Removes the first element equal to the argument. It does nothing if the list was never
     * created.
     */
    public void removeNestedAsyncCallWhenNoSnapshotIsEnabled(CurrentExitCall asyncCall) {
        if (null != this.nestedAsyncCallsWhenNoSnapshotIsEnabled) {
            this.nestedAsyncCallsWhenNoSnapshotIsEnabled.remove(asyncCall);
        }
    }

    /**
     * False both when the list was never created and when it is empty.
     */
    public boolean hasNestedAsyncCallsWhenSnapshotIsEnabled() {
        return (null != nestedAsyncCallsWhenSnapshotIsEnabled && nestedAsyncCallsWhenSnapshotIsEnabled.size() > 0);
    }

    @Override
    public String getComponentID() {
        return componentID;
    }

    /**
     * Lazily builds the formatted component id used for snapshot exit calls.
     */
    public String getComponentIDForSnapshotExitCall() {
        if (this.componentIdForSnapshotExitCall == null) {
            this.componentIdForSnapshotExitCall
                = ExitComponentHelper.constructFormattedExitComponentIdentifier(exitComponent, componentID);
        }
        return componentIdForSnapshotExitCall;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Example: "A123" is stored as "123", while "B123" is stored unchanged.
     */
    public void setComponentID(String componentID) {
        // Only a single leading "A" prefix is stripped, so "AAx" becomes "Ax". The argument must
        // be non-null, since startsWith is called on it straight away.
        if (componentID.startsWith("A")) {
            componentID = componentID.substring("A".length());
        }
        this.componentID = componentID;
    }

    /**
     * When we finish cache the time elapsed for use later 
     */
    public void endExitCall() {
        if (timeStampsInNanos) {
            this.elapsedTime =  ClockUtils.getNanoTime() - startTime;
        } else {
            this.elapsedTime = ClockUtils.getCurrentTime() - startTime;
        }
    }

    @Override
    public int getElapsedTime() {
        // The long is narrowed to int here. At 1,000,000 ns per ms, an int holds a little over 2
        // seconds in nanoseconds, so longer nanosecond times are converted to milliseconds first,
        // as isTimeElapsedInNanos then reports.
        return (int) (timeStampsInNanos && !isTimeElapsedInNanos() ? elapsedTime / NANOS_PER_MILLI : elapsedTime);
    }

    @Override
    public String getExitPointIDInString() {
        // Always null for this type.
        return null;
    }

    @Override
    public String getAnalyticsExitCallType() {
        return getExitName();
    }

    @Override
    public boolean isSynchronous() {
        // Async-API calls are never synchronous. Otherwise the exit name decides, and a call with
        // no resolvable exit name counts as synchronous.
        if (this.usesAsyncAPI) {
            return false;
        } else {
            if (this.getAnalyticsExitCallType() != null) {
                return TransactionExitPointTypeHelper.isSynchronous(this.getAnalyticsExitCallType());
            }
            return true;
        }
    }

    public ExitCallInfo getExitCallInfo() {
        return exitCallInfo;
    }

    public void setExitCallInfo(ExitCallInfo exitCallInfo) {
        this.exitCallInfo = exitCallInfo;
    }

    /* compares the originating interceptor instance by reference */
    public boolean isOriginatingCall(ITransactionExitPointInterceptor exitInterceptor) {
        return (EqualsUtil.safeCompareRefs(originatingMethod, exitInterceptor));
    }

    /**
     * Matches only when the given state object is this very exit call.
     */
    public boolean isOriginatingCall(Object state) {
        return (EqualsUtil.safeCompareRefs(this, state));
    }

    public boolean hasPropogatedContext() {
        return propogatedContext;
    }

    public void setPropogatedContext(boolean propogatedContext) {
        this.propogatedContext = propogatedContext;
    }

    public TransactionExitPointType getExitType() {
        // The regular interceptor wins over the fast one. Null is returned only when neither is
        // set.
        return originatingMethod!= null ?
               originatingMethod.getExitPointType() : (fastInterceptor!=null?fastInterceptor.getExitPointType():null);
    }

    public String getExitSubtype() {
        return originatingMethod!=null? originatingMethod.getExitPointName():
            (fastInterceptor!=null?fastInterceptor.getExitPointName():null);

    }

    public String getExitName() {
        // For a generic exit type the subtype name is reported. Otherwise the enum name of the
        // exit type is used, or null if there is none.
        if (ExitTypeConfiguration.isGenericExitType(getExitType(), getExitSubtype())) {
            return getExitSubtype();
        }
        return getExitType() != null ? EnumHelper.getName(getExitType(), getExitType()) : null;
    }

    public boolean isDisablePropogation() {
        return disablePropogation;
    }

    public void setDisablePropogation(boolean disablePropogation) {
        this.disablePropogation = disablePropogation;
    }

    @Override
    public String toString() {
        // Uses the class of whichever interceptor is present, in the same precedence as
        // getExitType.
        Class methodClass=(originatingMethod!=null? originatingMethod.getClass():(fastInterceptor!=null?fastInterceptor.getClass():null));
        return "CurrentExitCall[" +
               " exitPoint Class=" + (methodClass!=null? ReflectionUtilityCommon.getClassSimpleName(methodClass):null) +  " exitPoint Type=" + this.getExitType() +
               ", componentID='" + componentID + '\'' +
               ", backendID='" + backendCallID + '\'' +
               ", exitCallInfo=" + exitCallInfo +
               ", hashcode=" + System.identityHashCode(this) +
               ']';
    }

    public void setErrorObject(IErrorObject errorObject) {
        this.errorObject = errorObject;
    }

    public void setExitCallCounter(int counter) {
        this.exitCallCounter = counter;
    }

    public int getExitCallCounter() {
        return exitCallCounter;
    }

    @Override
    public IErrorObject getErrorObject() {
        return errorObject;
    }

    public boolean hasHostInfo() {
        // True as soon as any one of the three identifiers has been set.
        return componentID != null || backendCallID != null || exitCallInfo != null;
    }

    public void setBackendCallID(String backendCallID) {
        this.backendCallID = backendCallID;
    }

    @Override
    public String getBackendCallID() {
        return backendCallID;
    }

    public String getBackendCachableString() {
        return backendCachableString;
    }

    public void setBackendCachableString(String backendCachableString) {
        this.backendCachableString = backendCachableString;
    }

    public void setDeferredExitCallMetric(DeferredExitCallMetric deferredExitCallMetric) {
        this.deferredExitCallMetric = deferredExitCallMetric;
    }

    public DeferredExitCallMetric getDeferredExitCallMetric() {
        return deferredExitCallMetric;
    }

    public void setStackTrace(CallStackSample stackTrace) {
        this.stackTrace = stackTrace;
    }

    public CallStackSample getStackTrace() {
        return stackTrace;
    }

    /**
     * Always false here.
     */
    public boolean isHighVolume() {
        return false;
    }

    public String getExitPointContext() {
        return exitPointContext;
    }

    public void setExitPointContext(String exitPointContext) {
        this.exitPointContext = exitPointContext;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    public String getDetailString() {
        return detailString;
    }

    public boolean isCecSaved() {
        return cecSaved;
    }

    public void setCecSaved(boolean cecSaved) {
        this.cecSaved = cecSaved;
    }

    public void setCorrelationEnabledByBackendConfig(boolean value) {
        correlationEnabledByBackendConfig = value;
    }

    public boolean isCorrelationEnabledByBackendConfig() {
        return correlationEnabledByBackendConfig;
    }

    public boolean isCustomActivity(){
    	return customActivity;
    }
    
    public void setCustomActivity(boolean customActivity){
    	 this.customActivity = customActivity;
    }

    public String getSnapshotSequenceString() {
        return snapshotSequenceString;
    }
    
    public void setSnapshotSequenceString(String snapshotSequenceString) {
        this.snapshotSequenceString = snapshotSequenceString;
    }

    public Object getCecId() {
        return cecId;
    }

    public long getExitId() {
        return exitId;
    }

    /**
     * Only the backend id is copied, and the component itself is not stored. A null component or a
     * null backend id leaves exitId unchanged.
     */
    public void setExitId(AExitComponent exitComponent) {
        if (exitComponent != null && exitComponent.getBackendId() != null) {
            this.exitId = exitComponent.getBackendId().get();
        }
    }

    /**
     * Each call adds one read plus its time and bytes. Example: reads of 5 and 7 time units give
     * numSocketReads 2 and timeSpentInSocketRead 12.
     */
    void socketBytesRead(long readTime, long bytesRead)
    {
        timeSpentInSocketRead += readTime;
        bytesReadFromSocket += bytesRead;
        numSocketReads++;
    }

    /**
     * Same accumulation as reads, for the write counters.
     */
    void socketBytesWritten(long writeTime, long bytesWritten)
    {
        timeSpentInSocketWrite += writeTime;
        bytesWrittenToSocket += bytesWritten;
        numSocketWrites++;
    }

    @Override
    public int getNumSocketReads()
    {
        return this.numSocketReads;
    }

    @Override
    public long getSocketReadTime()
    {
        return this.timeSpentInSocketRead;
    }

    @Override
    public long getSocketReadBytes()
    {
        return this.bytesReadFromSocket;
    }

    @Override
    public int getNumSocketWrites()
    {
        return this.numSocketWrites;
    }

    @Override
    public long getSocketWriteTime()
    {
        return this.timeSpentInSocketWrite;
    }

    @Override
    public long getSocketWriteBytes()
    {
        return this.bytesWrittenToSocket;
    }

    @Override
    public boolean areStatsAvailable()
    {
        // The counts rise with every read or write, so this becomes true after the first socket
        // event of either kind.
        return (this.numSocketReads + this.numSocketWrites) > 0;
    }

    public void setComponentIsAForeignAppId(boolean componentIsAForeignAppId) {
        this.componentIsAForeignAppId = componentIsAForeignAppId;
    }

    @Override
    public boolean isDoNotResolve()
    {
        return this.doNotResolve;
    }
    public void setDoNotResolve(boolean doNotResolve)
    {
        this.doNotResolve=doNotResolve;
    }

    @Override
    public boolean isComponentIsAForeignAppId()
    {
        return componentIsAForeignAppId;
    }

    public void setSocketEvents(Collection<SocketEvent> events)
    {
        socketEvents = events;
    }

    public Collection<SocketEvent> getSocketEvents()
    {
        // Never returns null, so callers can iterate without checking.
        if (socketEvents == null)
        {
            return CollectionHelper.emptySerializableList();
        }
        return socketEvents;
    }

    public long getHeapAllocationsInExit() {
        // Example: a baseline of 1000 and a current count of 1250 gives 250. A current count below
        // the baseline, for example when called on a different thread, is clamped to 0.
        long heapAllocationsInExit = AHeapCounter.currentHeapCounter.getForCurrentThread() - heapAllocationCountAtStart;
        if (heapAllocationsInExit < 0) {
            heapAllocationsInExit = 0;
        }
        if (logger.isTraceEnabled() && heapAllocationsInExit > 0) {
            logger.trace(String.format("Number of heap allocations occurring in exit on thread %s is %d", ThreadUtil.getName(Thread.currentThread()), heapAllocationsInExit));
        }
        return heapAllocationsInExit;
    }

    public AExitComponent getExitComponent()
    {
        return exitComponent;
    }

    public void setExitComponent(AExitComponent exitComponent) {
        this.exitComponent = exitComponent;
    }

    /**
     * Cleanup runs first so that time for resources still held is added before the map is
     * returned.
     */
    public Map<IResource,Map<String,ADLong>> cleanupAndGetMapOfResourceTimes() {
        resourceUsageHolder.cleanupResourcesAndIncrementResourceTime();
        return resourceUsageHolder.getMapOfResourceUsage();
    }


    /**
     * The real resource object is the key and its IResource descriptor is the value.
     */
    void notifyResourceOwned(IResource resource, Object realResource){
        resourceUsageHolder.addResourceOwned(realResource, resource);
    }

    /**
     * Removal is by the real resource alone, and the IResource argument is not used.
     */
    void notifyResourceNotOwned(IResource resource, Object realResource){
        resourceUsageHolder.removeResourceOwned(realResource);
    }
    /**
     * Adds time directly to the named metric of the resource, without any ownership tracking.
     */
    public void incrementResourceTime(IResource resource,String metricName, long time) {
        resourceUsageHolder.incrementResourceTime(resource,metricName,time);
    }


}
