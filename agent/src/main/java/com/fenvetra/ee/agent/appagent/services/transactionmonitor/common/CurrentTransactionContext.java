/*
 * Holds the per-thread state of one monitored business transaction segment: its identity and
 * request GUID, error reporting, snapshot and snapshot-cluster handling, socket and resource
 * statistics, and buffered exit-call metrics. The constructor reads the business transaction,
 * dev-mode configuration and the monitor's BT context once, so it must run on or for the thread
 * the segment belongs to. Errors go to this context's data handler and, depending on
 * configuration, also to the original context from the identification context. Only that original
 * context creates a snapshot cluster; other contexts delegate to it. The segment must be ended
 * with endSegment before it is reported, and buffered metrics are pushed out by flushMetrics.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotCluster;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotExitCallSummary;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.ISnapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ETELatencyTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.GeneralPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ExtraDetailThrowableErrorWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ProxyErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.SimpleStringError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StringError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StringErrorWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.IThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggerMessageErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.RegisteredBTKeyWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.MetricDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.TurboMetricDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.IMonitoredObject;
import com.fenvetra.ee.agent.util.IntegerHashCodeGenerator;
import com.fenvetra.ee.agent.util.ObjectMonitor;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.collection.hppc.LongArrayList;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointTypeHelper;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurrentTransactionContext extends RequestDataStoreDelegate implements ICurrentTransactionContext, IMonitoredObject
{

	/**
	 * One logger shared by all instances; callers check isDebugEnabled or isTraceEnabled first so
	 * that message strings are only built when they will be written.
	 */
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CurrentTransactionContext");

	/**
	 * Shared by every instance; each constructor call takes the next value from it, and that value
	 * is the only input to equals and hashCode.
	 */
	private static final IntegerHashCodeGenerator integerHashCodeGenerator = new IntegerHashCodeGenerator();

    private AgentBusinessTransaction parentBusinessTransaction; // The business transaction that had originated previous to this business transaction.  Null if none exist.
	
	/**
	 * Must be set through setDataHandler before error, start-time, total-time or segment methods
	 * are used, because those methods dereference it directly.
	 */
	private TransactionDataHandler transactionDataHandler;
	
	/**
	 * Starts as the helper's empty list. isAsync, isAsyncContinuationTransaction and reportError
	 * treat the last entry as the link from the immediate caller.
	 */
	private List<ComponentLink> callerComponentList = AgentCollectionHelper.emptyList();

	/**
	 * Decides two things: whether reportError builds a key from the BT id plus the caller list,
	 * and whether isAsyncContinuationTransaction inspects the caller link.
	 */
	private boolean continuingTransaction;

	/**
	 * Gates snapshot finishing in prepareToFinishSnapshot and the recording of resource wait
	 * delays in notifyWaitingForResource.
	 */
	private boolean snapshotEnabled;
	
	//used for dev mode
	private boolean devModeEnabled;

	private RequestUserExperience requestExperience;

	/**
	 * Copied from the business transaction in the constructor when one is given; it can be changed
	 * later through the setter.
	 */
	private boolean doNotPropagate;
	
	/**
	 * Used as the request GUID only when new async correlation is off. toString prints this field,
	 * never the identification context's GUID.
	 */
	private String transactionIdentifier;
	
	private boolean multiThreadedTransaction;

    /**
     * Starts true. Once it is false, setUpSnapshotCluster will no longer create a cluster. It is
     * volatile so a change made by one thread is seen by others.
     */
    private volatile boolean activeTransaction = true;

    // obsolete, only kept for the interface
    private volatile boolean transactionEnded = false;

    // this is set when the call to ctc.endSegment has completed.
    protected boolean segmentEnded = false;

	private String activityName;
	
	// Set when the request is marked slow by the agent's InflightChecker
	private String slowInflightRequestMessage;
	
	/**
	 * Filled in by callers through the setter; nothing in this class reads it.
	 */
	private ThresholdCompareResult thresholdCompareResult;
	
	/**
	 * Accessed as headerChain through the getter and setter. The setter logs every change at debug
	 * level.
	 */
	private HeaderChain headerchain;
	
	/**
	 * Kept as a string exactly as given. The setter logs at debug level only when the value is
	 * empty or the literal text "null".
	 */
	private String skewAdjustedBeginTimestamp;
	
	/**
	 * A non-null message is the only thing isStalledRequest checks.
	 */
	private String stallEventMsg;

	private boolean markedSlowByInflightChecker;

	private boolean backgroundTask = false;
	
	private String glueOperationName;

	private IMatchPointPayload payload;
	private boolean eueHeaderAddedToResponse;
	private boolean errorCodeSet;
	private String correlationHeader;
	private boolean doNotResolve;
	
	private IMatchPointPayload ownerMatchPointPayload = null;
	/**
	 * Running total from incrementContentLength. Because it is an int, sums above
	 * Integer.MAX_VALUE wrap around to negative values.
	 */
	private int contentLength;

	/**
	 * Set and read only when the agent properties report .NET; on any other platform it stays
	 * false.
	 */
	private volatile boolean invalidated;

	/**
	 * The snapshot attached to this context by setSnapshot. createSnapshot builds a new one but
	 * does not store it here.
	 */
	private Snapshot snapshot;

	/**
	 * Created lazily, and only on the hosting context, which is the one whose identification
	 * context names itself as the original. Non-hosting contexts leave this null.
	 */
	private SnapshotCluster snapshotCluster;

	/**
	 * Under new async correlation, getRequestGUID creates it lazily through the id manager. It
	 * also supplies the original context and the ETE latency timestamp.
	 */
	private TransactionIdentificationContext transactionIdentificationContext;

	private long snapshotCacheId;

	/**
	 * When null, the entry class and entry method come from RootNode.ROOT_NODE.
	 */
	private RootNode rootNode;
	
	/**
	 * Volatile because createSnapshot reads it and may pass it on; its client request GUID becomes
	 * the snapshot's EUM GUID.
	 */
	private volatile EUMContext eumContext;

	/**
	 * Stays null until the first addServiceEndPointId call creates the list; getServiceEndPointIds
	 * can therefore return null.
	 */
	private LongArrayList serviceEndPointIds;

	/*
	 * The amount of time spent in socket{Read,Write} calls that are started within an exit call
	 */
	private long timeSpentInSocketReadWithinExit, timeSpentInSocketWriteWithinExit;
	/*
	 * The number of bytes read/written from socket{Read,Write} calls that are started within an exit call
	 */
	private long bytesReadFromSocketWithinExit, bytesWrittenToSocketWithinExit;
	/*
	 * The number of socket{Read,Write} calls that are started within an exit call
	 */
	private int numSocketReadsWithinExit, numSocketWritesWithinExit;
	/*
	 * The amount of time spent in socket{Read,Write} calls that are started outside of an exit call
	 */
	private long timeSpentInSocketReadOutsideOfExit, timeSpentInSocketWriteOutsideOfExit;
	/*
	 * The number of bytes read/written from socket{Read,Write} calls that are started outside of an exit call
	 */
	private long bytesReadFromSocketOutsideOfExit, bytesWrittenToSocketOutsideOfExit;
	/*
	 * The number of socket{Read,Write} calls that are started outside of an exit call
	 */
	private int numSocketReadsOutsideOfExit, numSocketWritesOutsideOfExit;

	/**
	 * Nesting depth of active socket reads. startOfSocketRead and endOfSocketRead change it and
	 * return the new depth, so balanced calls bring it back to zero.
	 */
	private int currentSocketReadMethodsActive;

	/**
	 * Write-side counterpart of the read depth counter, maintained by startOfSocketWrite and
	 * endOfSocketWrite.
	 */
	private int currentSocketWriteMethodsActive;

	/**
	 * Defaults to true, so BT metrics are reported unless a caller turns them off.
	 */
	private boolean reportBTMetrics = true;

	private boolean requiresAsyncRootNodeInCallGraph;
	
	private String classNameAnchorForCustomRootNodeInCallGraph;
	
	private String methodNameAnchorForCustomRootNodeInCallGraph;
	
	private long numberOfHeapAllocations;

	// Map of exit call metrics keyed by custom exit point id
	private HashMap<Long, TurboMetricDataHolder> turboExitMap;

	/** Boolean indicating if this CTC is used for ete latency transactions **/
	private boolean eteLatencyDefinedTransaction;

	/**
	 * When true, isAsyncContinuationTransaction returns true without inspecting the caller list.
	 */
	private boolean isAsync2ContinuingTransaction;

	/**
	 * Captured only when the snapshot service asks for leak monitoring. getLogStringIfStillAlive
	 * prints a summary of it.
	 */
	private StackTraceElement[] stackTraceAtStart;
	/**
	 * Taken from the BT context at construction and never replaced. It can be null, so every use
	 * checks for null first.
	 */
	private final CrossAppBreadCrumb crossAppBreadCrumb;

	private boolean componentIdCorrected = false;
	/**
	 * Clock reading taken at construction, so it marks when this node's context was created, not
	 * the transaction start held by the data handler.
	 */
	private final long nodeBeginTimestamp;
	private final AgentBusinessTransaction businessTransaction;
	/**
	 * Protected so subclasses can reach the same monitor: id manager, snapshot service, BT context
	 * and error propagation settings.
	 */
	protected final ITransactionMonitor txMonitor;
	/**
	 * Holds one MetricDataHolder per aggregator. reportMetrics replaces a holder when the time
	 * unit changes.
	 */
	private final Map<GeneralPerformanceDataHolder, MetricDataHolder> metricMap = new HashMap<GeneralPerformanceDataHolder, MetricDataHolder>();
	/**
	 * The generated value that equals and hashCode both use, so two distinct instances can compare
	 * equal only if the generator repeats a value.
	 */
	private final int hashCode;
	private final IAgentProperties agentProperties;

	/** Number of child segments this CTC has in process */
	private IAgentAtomicInteger inProcessSegmentsCount;

	/**
	 * Read from the BT context at construction; null when the thread is not running on a monitored
	 * pool.
	 */
	private IThreadPoolResource threadPoolCurrentlyRunningOn;
	/**
	 * Left at zero unless a thread pool resource was found at construction.
	 */
	private long timeWaitingForThreadPool;
	/**
	 * The resource currently blocking this transaction. It is volatile so other threads can
	 * observe it through getWaitingForResource.
	 */
	private volatile IResource resourceWaitingFor;
	/**
	 * Replaced with a new clock reading each time a wait on a non-null resource starts; it stays
	 * null until the first such wait.
	 */
	private IAgentAtomicLong timeWaitStarted;
	/**
	 * Collects resource time per resource and metric name. incrementResourceAggregatorsAtEndOfTran
	 * reports it to the BT at the end of the transaction.
	 */
	private final ResourceUsageHolder resourceUsageHolder = new ResourceUsageHolder();

	private boolean asyncTransaction; // Marks transactions that runs asynchronously either by an async call, or a background task (e.g. timertask/executor)
	
	private boolean startOfAsync; // Marks transactions that are the start of a discovered async in this process, e.g. the origination of an async call
	
	
	private boolean dispatched;  // marks transactions that are part of async dispatched thread

    private boolean socketEventNotified = false;
	
	private TraceContext traceContext;

	public CurrentTransactionContext(AgentBusinessTransaction bt) {
		// Binds the context to the calling thread and uses the global transaction monitor and
		// agent properties.
		this(bt, ThreadUtil.getCurrentThread(), TransactionMonitoringService.getTransactionMonitor(), AgentProperties.getInstance());
	}

	public CurrentTransactionContext(AgentBusinessTransaction bt, ITransactionMonitor txMonitor) {
		// Same as the single-argument form, but with a caller-supplied monitor.
		this(bt, ThreadUtil.getCurrentThread(), txMonitor, AgentProperties.getInstance());
	}

	public CurrentTransactionContext(AgentBusinessTransaction bt, Thread targetThread) {
		// Binds to a thread other than the caller's, for contexts prepared on behalf of another
		// thread.
		this(bt, targetThread, TransactionMonitoringService.getTransactionMonitor(), AgentProperties.getInstance());
	}
	
	public CurrentTransactionContext(AgentBusinessTransaction bt, Thread targetThread, ITransactionMonitor txMonitor, IAgentProperties aProperties) {
		// The thread-local manager comes from the monitor, so the monitor passed in must not be
		// null.
		super(targetThread, txMonitor.getThreadLocalManager());
		businessTransaction = bt;
		// Taken before anything else can observe the instance, so hashCode is fixed for the
		// instance's whole life.
		hashCode = integerHashCodeGenerator.getNextHashCode();
		this.txMonitor = txMonitor;
		this.agentProperties = aProperties;
		// A null business transaction is allowed; propagation then stays false and dev mode is not
		// checked.
		if (bt != null) {
			this.setDoNotPropagate(bt.isDoNotPropagate());
			long btid = businessTransaction.getId();
			// Dev mode is turned on only when the originating BT id is configured for dev mode on
			// this node under the monitor's current dev-mode setting.
			if (txMonitor.getDevModeConfigHandler().isOriginatingBTConfiguredForDevMode(btid, txMonitor.getNodeID(), txMonitor.isDevMode())) {
				this.setDevModeEnabled(true);
            }
		}
		if (txMonitor.getSnapshotService().isShouldMonitorLeak()) {
			// Uses Thread.currentThread() rather than targetThread, so the trace is that of the
			// creating thread.
			stackTraceAtStart = ThreadUtil.getStackTrace(Thread.currentThread());
		}
		// Registers with the object monitor, which uses the IMonitoredObject methods below to log
		// instances that are still alive.
		ObjectMonitor.getInstance().register(this);

		nodeBeginTimestamp = ClockUtils.getCurrentTime();
		IBTContext btContext = txMonitor.getBTContext();
		// Read once here; the fields derived from it stay final for the life of the context.
		crossAppBreadCrumb = btContext.getCrossAppBreadCrumb();

		// get the resources needed for thread pool monitor
		threadPoolCurrentlyRunningOn = btContext.getThreadPoolResourceRunningOnThread();
		if (threadPoolCurrentlyRunningOn != null) {
			// The wait time is only meaningful when a pool resource is attached; otherwise
			// getTimeWaitingForThreadPool returns 0.
			timeWaitingForThreadPool = btContext.getTimeWaitingForThreadPool();
		}
		// Each context starts with its own counter at 0 until a shared counter is installed.
		inProcessSegmentsCount = new AgentAtomicIntegerImpl(0);
	}

	public void setReportBTMetrics(boolean reportBTMetrics) {
		this.reportBTMetrics = reportBTMetrics;
	}
	
	public boolean isReportBTMetrics() {
		return reportBTMetrics;
	}

	public void setInvalidated() {
		// Off .NET this call has no effect, so isInvalidated keeps returning false.
		if (agentProperties.isDotNet()) {
			this.invalidated = true;
		}
	}
	
	public boolean isInvalidated() {
		if (agentProperties.isDotNet()) {
			return invalidated;
		}
		// CTCs are only ever invalidated on .NET
		return false;
	}

	public AgentBusinessTransaction getTransaction() {
		return businessTransaction;
	}
	
	public ICurrentTransactionContext getOriginalCTC() {
		ICurrentTransactionContext original = getTrueOriginalCTC();
		// When the identification context names this context as its own original, the result is
		// null, so callers never treat the context as its own parent.
		return original == this ? null : original;  // don't allow self-reference
	}
	
	private ICurrentTransactionContext getTrueOriginalCTC() {
		// Without an identification context there is no original, and null is returned.
		if (this.getTransactionIdentificationContext() != null) {
			return  this.getTransactionIdentificationContext().getOriginalCTC();
		}
		return null;
	}

	public String getTransactionName() {
		if (businessTransaction != null) {
			return businessTransaction.getDisplayName();
		}
		return null;
	}

	public TransactionDataHandler getDataHandler() {
		return transactionDataHandler;
	}

	public void setDataHandler(TransactionDataHandler transactionDataHandler) {
		this.transactionDataHandler = transactionDataHandler;
	}

	public void setCallerComponentList(List<ComponentLink> callerComponentList) {
		this.callerComponentList = callerComponentList;
	}

	public boolean isContinuingTransaction() {
		return continuingTransaction;
	}

	public void setContinuingTransaction(boolean continuingTransaction) {
		this.continuingTransaction = continuingTransaction;
	}

	public ISnapshot getISnapshot() {
		return getSnapshot();
	}

	public boolean isSnapshotEnabled() {
		return snapshotEnabled;
	}

	public void setSnapshotEnabled(boolean snapshotEnabled) {
		this.snapshotEnabled = snapshotEnabled;
	}
	
	public void setDevModeEnabled(boolean devModeEnabled)
	{
		this.devModeEnabled = devModeEnabled;
	}

	public boolean isDevModeEnabled()
	{
		return devModeEnabled;
	}

	public String getRequestGUID() {
		// The static flag decides where the GUID lives: the identification context when new async
		// correlation is on, the transactionIdentifier field when it is off.
		if (TransactionMonitoringService.useNewAsyncCorrelation) {
			if (this.transactionIdentificationContext == null) {
				// Lazy creation means the first call to this getter can allocate the
				// identification context as a side effect.
				transactionIdentificationContext = txMonitor.getIdManager()
						.initializeTransactionIdentificationContext(this);
			}
			return this.transactionIdentificationContext.getRequestGuid();
		} else {
			return transactionIdentifier;
		}
	}

	public void setRequestGUID(String requestGUID) {
		if (TransactionMonitoringService.useNewAsyncCorrelation) {
			// Passes the current context, which may still be null, to the id manager together with
			// the new GUID.
			txMonitor.getIdManager().resetTransactionIdentificationContext(transactionIdentificationContext,
					requestGUID, this);
		} else {
			this.transactionIdentifier = requestGUID;
		}
	}

	public Snapshot createSnapshot(String policyName, String reason, SnapshotPolicyHandler snapshotPolicyHandler) {
		return createSnapshot(policyName, reason, snapshotPolicyHandler, null);
	}

	public Snapshot createSnapshot(String policyName, String reason, SnapshotPolicyHandler snapshotPolicyHandler,
			SnapshotExitCallSummary exitCallSummary) {
		// When there is no EUM context, the snapshot is built with a null EUM GUID.
		String eumGUID = eumContext != null ? eumContext.getClientRequestGUID() : null;
		String parentGUID = null;
		String parentSnapshotExitGUID = null;
		String parentApplicationId = null;
		// Parent GUIDs and the parent application id are copied only when a breadcrumb exists and
		// it allows snapshots for the cross-app BT; otherwise all three stay null.
		if (crossAppBreadCrumb != null && crossAppBreadCrumb.isSnapshotEnabledForCrossAppBT()) {
			
			parentGUID = crossAppBreadCrumb.getParentTranGUID();
			parentSnapshotExitGUID = crossAppBreadCrumb.getParentExitGUID();
			parentApplicationId = crossAppBreadCrumb.getFromAppId();
		}	
		Snapshot snapshot = new Snapshot(this, txMonitor.getSnapshotService(), policyName, reason,
				snapshotPolicyHandler, exitCallSummary, eumGUID, parentGUID);
		// Optional parent fields are set only when present, so the snapshot's defaults are left
		// alone when they are absent.
		if (parentSnapshotExitGUID != null) {
			snapshot.setParentSnapshotExitGUID(parentSnapshotExitGUID);
		}
		
		if (parentApplicationId != null) {
			snapshot.setParentSnapshotApplicationId(parentApplicationId);
		}	
		
		// Dereferences the business transaction, so with debug logging on this needs a non-null
		// transaction.
		if (logger.isDebugEnabled())
			logger.debug("Snapshot [" + this.getTransaction().getDisplayName() + "] with GUID ["+this.getRequestGUID()+"] set with EUM GUI ["+eumGUID+"]");
		if (eumContext != null) {
			// Tells the EUM context a snapshot was taken under this policy, passing false for its
			// second argument.
			eumContext.notifySnapshotTaken(policyName, false);
		}
		// The caller receives the new snapshot; it is not stored in the snapshot field, which only
		// setSnapshot changes.
		return snapshot;
	}
	
	public Snapshot getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(Snapshot snapshot) {
		this.snapshot = snapshot;
	}

	public SnapshotCluster provideSnapshotCluster(SnapshotPolicyHandler snapshotPolicyHandler) {
		// Three cases. If the hosting context is this one, the cluster is created lazily here. If
		// it is another context, the request is delegated there. If there is no identification
		// context, null is returned.
		ICurrentTransactionContext hostingCTC = getTrueOriginalCTC();
		if (hostingCTC == this) {
			if (this.snapshotCluster == null) {
				setUpSnapshotCluster(snapshotPolicyHandler);
				// Still null after setup means the transaction was already inactive, so no cluster
				// will be created for it.
				if (this.snapshotCluster == null) {
					SnapshotCluster.logger().debugParams("Too late to create SnapshotCluster, transaction context inactive for GUID {}", new Object[]{getRequestGUID()});
				}
			} 
			return this.snapshotCluster;	
		} else if (hostingCTC != null) {
			return hostingCTC.provideSnapshotCluster(snapshotPolicyHandler);
		} else {
			return null;
		}
	}

	private void setUpSnapshotCluster( SnapshotPolicyHandler snapshotPolicyHandler) {
		// Locks on this instance so that two threads cannot both create a cluster. The inner null
		// check covers the thread that waited for the lock while another thread created it.
		synchronized (this) {
			if (isActiveTransaction()) {
				if(this.snapshotCluster == null) {
					this.snapshotCluster = new SnapshotCluster(snapshotPolicyHandler, this);
				}
			}
		}
	}


	public void shutDownSnapshotCluster() {
		// Reads the field once into a local so the null check and the unpin call act on the same
		// object.
		SnapshotCluster cluster = snapshotCluster;
		if (cluster != null) {
			cluster.unpin();
		}
	}

	public List<ComponentLink> getCallerComponentList() {
		return callerComponentList;
	}

	public boolean isErrorInTransaction() {
		// Needs setDataHandler to have been called first.
		return transactionDataHandler.hasError();
	}

	public String getErrorDetail() {
		if (transactionDataHandler.hasError()) {
			return transactionDataHandler.getErrorHandler().getErrorDescription();
		} else {
			return null;
		}
	}
	
	public void setDoNotPropagate(boolean doNotPropagate) {
		this.doNotPropagate = doNotPropagate;
	}
	
	public boolean isDoNotPropagate() {
		return this.doNotPropagate;
	}
	
	public boolean reportError(IErrorObject error) {
		// Only transaction errors on a BT with a non-zero id are handled. Everything else returns
		// false and is neither keyed nor recorded.
		AgentBusinessTransaction abt = this.getTransaction();
		if (error.isTransactionError() && abt != null && abt.getId() != 0) {
			// Only these concrete error types get a registered BT key attached; any other type is
			// still reported, just without a key.
			if (error instanceof ProxyErrorObject || error instanceof ThrowableErrorObject
					|| error instanceof LoggerMessageErrorObject || error instanceof ErrorPageObject
					|| error instanceof StringErrorWrapper || error instanceof SimpleStringError
					|| error instanceof HttpErrorCodeObject) {
				long btId = abt.getId();
				// A continuing segment with a caller list is keyed by the BT id plus the caller
				// chain. Any other case, such as an originating segment or a null list, is keyed
				// by the BT id alone.
				if (this.continuingTransaction && this.callerComponentList != null) {
					RegisteredBTKeyWrapper btRegInfo = new RegisteredBTKeyWrapper(new RegisteredBTInfo(btId,
							this.callerComponentList));
					error.setRegisteredBTKey(btRegInfo);
				} else {
					RegisteredBTKeyWrapper btRegInfo = new RegisteredBTKeyWrapper(new Long(abt.getId()));
					error.setRegisteredBTKey(btRegInfo);
				}
			}
			return reportErrorForTransaction(error);
		}
		return false;
	}

	protected boolean reportErrorForTransaction(IErrorObject error) {
			ICurrentTransactionContext original = getOriginalCTC();
			// ENABLED propagates to any original context. PARTIAL_DISABLE propagates only when the
			// original is async. Any other value never propagates.
			boolean shouldPropForAll = txMonitor.isEnableAllRSDErrorProp() == TransactionSnapshotProperty.Config3WayValue.ENABLED;
			boolean shouldPropForAsync = txMonitor.isEnableAllRSDErrorProp() == TransactionSnapshotProperty.Config3WayValue.PARTIAL_DISABLE;
			if (original != null && (shouldPropForAll || (shouldPropForAsync && original.isAsyncTransaction()))) {
				// Propagated copies are wrapped so the original context's error carries a prefix
				// naming the async segment; the unwrapped error is not sent there.
				if (error instanceof IThrowableErrorObject) {
					IErrorObject topLevelError = new ExtraDetailThrowableErrorWrapper((IThrowableErrorObject) error,
							"Caused by Async Segment: ");
					original.getDataHandler().getErrorHandler().reportError(topLevelError);
				} else if (error instanceof StringError) {
					IErrorObject topLevelError = new StringErrorWrapper(error, "Caused by Async Segment: ");
					original.getDataHandler().getErrorHandler().reportError(topLevelError);
				} else if (logger.isDebugEnabled()) {
					logger.debug("The error object type cannot be recognized.Error is not propagated to original CTC");
				}
			}
		// The error is always recorded on this context as well, and the result returned is that of
		// this local report, not of any propagation.
		return this.getDataHandler().getErrorHandler().reportError(error);
	}
	
	public Collection<IErrorObject> getErrors() {
		// Returns null rather than an empty collection when no error was recorded.
		if (this.getDataHandler().hasError()) {
			return this.getDataHandler().getErrorHandler().getErrors();
		} else {
			return null;
		}
	}

	public String getTransactionIdentifier() {
		return transactionIdentifier;
	}

	public void setTransactionIdentifier(String transactionIdentifier) {
		this.transactionIdentifier = transactionIdentifier;
	}

	public boolean isActiveTransaction() {
		return activeTransaction;
	}

    public void setActiveTransaction(boolean activeTransaction) {
        this.activeTransaction = activeTransaction;
    }

    @Deprecated
    public boolean isTransactionEnded() {
        return transactionEnded;
    }

    @Deprecated
    public void setTransactionEnded(boolean transactionEnded) {
        this.transactionEnded = transactionEnded;
    }
    
	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}
	
	public String getSlowInflightRequestMessage() {
		return this.slowInflightRequestMessage;
	}
	
	public boolean isSlowInflightRequest(){
		return (this.slowInflightRequestMessage != null);
	}
	
	public void setSlowInflightRequestMessage(String slowCheckerSnapshotMessage) {
		this.slowInflightRequestMessage = slowCheckerSnapshotMessage;
	}
	
	public ThresholdCompareResult getThresholdCompareResult() {
		return thresholdCompareResult;
	}

	public void setThresholdCompareResult(ThresholdCompareResult thresholdCompareResult) {
		this.thresholdCompareResult = thresholdCompareResult;
	}
	
	public HeaderChain getHeaderChain() {
		return headerchain;
	}

	public void setHeaderChain(HeaderChain headerchain) {
		this.headerchain = headerchain;
		if (logger.isDebugEnabled())
			logger.debug("Header chain for CTC " + this.toString() + " has been set to " +
					(headerchain != null ? headerchain.toString() : "null"));
	}
	public boolean isAsync() {
		// A null or empty caller list yields false. Otherwise only the last link is checked; for
		// three links, index 2 decides.
		boolean async = false;
		if (this.callerComponentList != null) {
			int callerListSize = this.callerComponentList.size();
			async = (callerComponentList.size() == 0) ? false : (callerComponentList.get(callerListSize - 1))
					.isCapturingThreadFork();
		}
		return async;
	}
	
	public RequestUserExperience getRequestExperience() {
		return requestExperience;
	}

	public void setRequestExperience(RequestUserExperience requestExperience) {
		this.requestExperience = requestExperience;
	}
	
	public boolean isStalledRequest() {
		// Any non-null message, even an empty one, counts as stalled.
		return this.stallEventMsg == null ? false : true;
	}
	
	public void setStallEventMsg(String stallEventMsg) {
		this.stallEventMsg = stallEventMsg;
	}

	public String getStallEventMsg() {
		return stallEventMsg;
	}

	public boolean isMarkedSlowByInflightChecker() {
		return markedSlowByInflightChecker;
	}

	public String getSkewAdjustedBeginTimestamp() {
		return skewAdjustedBeginTimestamp;
	}

	public void setSkewAdjustedBeginTimestamp(String skewAdjustedBeginTimestamp) {
		// Logs only suspicious values, meaning empty strings, null, or the literal text "null", so
		// normal timestamps are set without logging.
		if (logger.isDebugEnabled() && (!StringOperations.isNotEmpty(skewAdjustedBeginTimestamp)
				|| skewAdjustedBeginTimestamp.equals("null")))
			logger.debug("Setting the skewAdjustedBeginTimestamp = [" + skewAdjustedBeginTimestamp + "]");
		this.skewAdjustedBeginTimestamp = skewAdjustedBeginTimestamp;
	}

	public long getNodeBeginTimestamp() {
		return nodeBeginTimestamp;
	}

	public void setMarkedSlowByInflightChecker(boolean markedSlowByInflightChecker) {
		this.markedSlowByInflightChecker = markedSlowByInflightChecker;
	}

	public boolean isMultiThreadedTransaction() {
		return multiThreadedTransaction;
	}

	public void setMultiThreadedTransaction(boolean multiThreadedTransaction) {
		this.multiThreadedTransaction = multiThreadedTransaction;
	}
	
	public boolean isBackgroundTask()
	{
		return backgroundTask;
	}
	
	public void setBackgroundTask(boolean isBG)
	{
		this.backgroundTask = isBG;
	}
	
    public String getGlueOperationName() {
		return glueOperationName;
	}

	public void setGlueOperationName(String glueOperationName) {
		this.glueOperationName = glueOperationName;
	}
    
	@Override
	public IMatchPointPayload getPayload() {
		return this.payload;
	}

	@Override
	public void setPayload(IMatchPointPayload payload) {
		this.payload = payload;
	}
	
	public boolean isEueHeaderAddedToResponse() {
		return eueHeaderAddedToResponse;
	}

	public void setEueHeaderAddedToResponse(boolean eueHeaderAddedToResponse) {
		this.eueHeaderAddedToResponse = eueHeaderAddedToResponse;
	}
	
	public boolean isErrorCodeSet() {
		return errorCodeSet;
	}

	public void setErrorCodeSet(boolean errorCodeSet) {
		this.errorCodeSet = errorCodeSet;
	}
	
	public IRequestDataStore getRequestDataStore() {
		return requestDataStoreDelegate;
	}
	
	public String getCorrelationHeader() {
		return correlationHeader;
	}

	public void setCorrelationHeader(String correlationHeader) {
		this.correlationHeader = correlationHeader;
	}
	
	public TraceContext getTraceContext() {
		return traceContext;
	}
	
	public void setTraceContext(TraceContext traceContext) {
		this.traceContext = traceContext;
	}
	
	public IMatchPointPayload getOwnerMatchPointPayload() {
		return ownerMatchPointPayload;
	}

	public void setOwnerMatchPointPayload(
			IMatchPointPayload ownerMatchPointPayload) {
		this.ownerMatchPointPayload = ownerMatchPointPayload;
	}
	
	public boolean isDoNotResolve() {
		return doNotResolve;
	}

	public void setDoNotResolve(boolean doNotResolve) {
		this.doNotResolve = doNotResolve;
	}
	
	public void incrementContentLength(int contentLength) {
		this.contentLength += contentLength;
	}

	public int getContentLength() {
		return contentLength;
	}
	
	public boolean equals(Object o) {
		if (this == o) return true;
		// Requires the exact same runtime class, so a subclass instance never equals a base
		// instance.
		if (o == null || getClass() != o.getClass()) return false;

		CurrentTransactionContext that = (CurrentTransactionContext) o;

		// Compares the generated hash values, not transaction fields. Two contexts for the same BT
		// are different unless their generated values match.
		return hashCode == that.hashCode;
	}

	public TransactionIdentificationContext getTransactionIdentificationContext() {
		return this.transactionIdentificationContext;
	}

	public void setTransactionIdentificationContext(TransactionIdentificationContext transactionIdentificationContext) {
		this.transactionIdentificationContext = transactionIdentificationContext;
	}

	public long getSnapshotCacheId() {
		return snapshotCacheId;
	}

	public void setSnapshotCacheId(long snapshotCacheId) {
		this.snapshotCacheId = snapshotCacheId;
	}

	public String getRootNodeEntryClass() {
		// Falls back to the shared default root node until setRootNode provides one.
		if (rootNode != null) {
			return (rootNode.getEntryClass());
		} else {
			return (RootNode.ROOT_NODE.getEntryClass());
		}
	}

	public String getRootNodeEntryMethod() {
		if (rootNode != null) {
			return (rootNode.getEntryMethod());
		} else {
			return (RootNode.ROOT_NODE.getEntryMethod());
		}
	}

	public void setRootNode(RootNode rootNode) {
		this.rootNode = rootNode;
    }

	public boolean mustTakeSnapshot() {
		// The current request context and its servlet request can be absent, for example on a
		// non-servlet entry; the result is then false.
		ICurrentRequestContext requestContext = txMonitor.getBTContext().getCurrentRequestContext();
		if (requestContext != null && requestContext.getServletRequest() != null) {
			String mustTakeSnapshot = requestContext.getServletRequest().getHeader("appdynamicssnapshotenabled");
			// Boolean.parseBoolean is case-insensitive, so "TRUE" and "true" both force a
			// snapshot; a missing header or any other text gives false.
			return mustTakeSnapshot != null ? Boolean.parseBoolean(mustTakeSnapshot) : false;
		} else {
    		return false;
        }
    }

	public int hashCode() {
		// Matches equals, since both rely only on the generated value.
		return hashCode;
	}

    public AgentBusinessTransaction getParentBusinessTransaction() {
        return parentBusinessTransaction;
    }

    public void setParentBusinessTransaction(AgentBusinessTransaction aParentBusinessTransaction) {
        this.parentBusinessTransaction = aParentBusinessTransaction;
    }

	@Override
    public void setEUMContext(EUMContext eumContext) {
        this.eumContext = eumContext;
    }

	@Override
    public EUMContext getEUMContext() {
        return eumContext;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        String entryPointTypeString;
        if (businessTransaction != null) {
            // The entry point type is added only when a business transaction is present.
            entryPointTypeString = ", entryPointType=" + businessTransaction.getEntryPointType();
        } else {
            entryPointTypeString = "";
        }
        sb.append("CurrentTransactionContext[").append("businessTransactions=" + businessTransaction).append(entryPointTypeString);
        if (transactionIdentifier != null) {
            // Prints only the legacy identifier field, so under new async correlation this part is
            // usually left out.
            sb.append(", Transaction / Request GUID=" + transactionIdentifier);
        }

        if (getCurrentExitCall() != null) {
            sb.append(", currentExitCall=" + getCurrentExitCall());
        } else {
        	sb.append(", currentExitCall=[NULL]");
        }
        if (continuingTransaction) {
            sb.append(", continuingTransaction=" + continuingTransaction);
        }
        if (snapshotEnabled) {
            sb.append(", snapshotEnabled=" + snapshotEnabled);
        }
        if (markedSlowByInflightChecker) {
        	sb.append(", markedSlowByInflightChecker=" + markedSlowByInflightChecker);
        }
        if (correlationHeader != null) {
        	sb.append(", correlationHeader=" + correlationHeader);
        }
        // Prints the JVM identity hash, which differs from the generated value returned by
        // hashCode.
        sb.append(", hashcode=" + System.identityHashCode(this));
        sb.append(']');
        return sb.toString();
    }

   public LongArrayList getServiceEndPointIds() {
		return serviceEndPointIds;
	}

	public void addServiceEndPointId(long serviceEndPointId) {
		// Created on the first add, so there is no allocation for transactions that never touch a
		// service endpoint.
		if (null == serviceEndPointIds) {
			serviceEndPointIds = new LongArrayList();
		}
		this.serviceEndPointIds.add(serviceEndPointId);
	}
	
	/**
	 * Updates the bytes read stats for the transaction
	 * @param readTime
	 * @param bytesRead
	 */
	public void socketBytesRead(long readTime, long bytesRead) {
		// When socket collection is disabled globally, the call is ignored and no counter changes.
		if (TransactionMonitoringService.isSocketCollectionEnabled()) {
			CurrentExitCall cec = getCurrentExitCall();
			// A read inside an exit call is also credited to that exit call, so exit-call totals
			// are a subset of the within-exit counters here.
			if (cec != null) {
				cec.socketBytesRead(readTime, bytesRead);
				this.timeSpentInSocketReadWithinExit += readTime;
				this.bytesReadFromSocketWithinExit += bytesRead;
				this.numSocketReadsWithinExit++;	
			} else {
				// A read outside any exit call counts only here.
				this.timeSpentInSocketReadOutsideOfExit += readTime;
				this.bytesReadFromSocketOutsideOfExit += bytesRead;
				this.numSocketReadsOutsideOfExit++;
			}
		}
	}

	/**
	 * Updates the bytes written stats for the transaction
	 * @param writeTime
	 * @param bytesWritten
	 */
	public void socketBytesWritten(long writeTime, long bytesWritten) {
		// Same gate as for reads: nothing is counted while socket collection is off.
		if (TransactionMonitoringService.isSocketCollectionEnabled()) {
			CurrentExitCall cec = getCurrentExitCall();
			// A write inside an exit call is credited both to that exit call and to the
			// within-exit counters here.
			if (cec != null) {
				cec.socketBytesWritten(writeTime, bytesWritten);
				this.timeSpentInSocketWriteWithinExit += writeTime;
				this.bytesWrittenToSocketWithinExit += bytesWritten;
				this.numSocketWritesWithinExit++;	
			} else {
				this.timeSpentInSocketWriteOutsideOfExit += writeTime;
				this.bytesWrittenToSocketOutsideOfExit += bytesWritten;
				this.numSocketWritesOutsideOfExit++;
			}
		}
	}

	/**
	 * CTC method to get the number of socket read methods called during the transaction.
	 * This does not necessarily match with the total of number of bytes read from the
	 * socket because a socketread() call may not always read bytes
	 */
	public int getNumSocketReads() {
		// Total read calls, inside plus outside exit calls. For example, 3 inside and 2 outside
		// give 5.
		return this.numSocketReadsWithinExit + this.numSocketReadsOutsideOfExit;
	}

	public long getSocketReadTime() {
		// Sums read time from inside and outside exit calls, in whatever units callers passed to
		// socketBytesRead.
		return this.timeSpentInSocketReadWithinExit + this.timeSpentInSocketReadOutsideOfExit;
	}

	public long getSocketReadBytes() {
		// Total bytes read across both buckets.
		return this.bytesReadFromSocketWithinExit + this.bytesReadFromSocketOutsideOfExit;
	}

	/**
	 * CTC method to get the number of socket write methods called during the transaction.
	 * This does not necessarily match with the total of number of bytes written to the
	 * socket because a socketwrite() call may not always write bytes
	 */
	public int getNumSocketWrites() {
		// Total write calls, inside plus outside exit calls.
		return this.numSocketWritesWithinExit + this.numSocketWritesOutsideOfExit;
	}

	public long getSocketWriteTime() {
		// Sums write time from both buckets.
		return this.timeSpentInSocketWriteWithinExit + this.timeSpentInSocketWriteOutsideOfExit;
	}

	public long getSocketWriteBytes() {
		// Total bytes written across both buckets.
		return this.bytesWrittenToSocketWithinExit + this.bytesWrittenToSocketOutsideOfExit;
	}

	public int startOfSocketRead() {
		// Pre-increment, so the first active read returns 1.
		return ++this.currentSocketReadMethodsActive;
	}

	public int endOfSocketRead() {
		// Returns the depth left after this read ends; it returns 0 once all nested reads have
		// ended.
		return --this.currentSocketReadMethodsActive;
	}

	public int startOfSocketWrite() {
		// Pre-increment, so the first active write returns 1.
		return ++this.currentSocketWriteMethodsActive;
	}

	public int endOfSocketWrite() {
		// Returns the depth left after this write ends.
		return --this.currentSocketWriteMethodsActive;
	}

	public boolean areStatsAvailable() {
		// True as soon as any read or write call has been counted, even one that moved zero bytes.
		return this.numSocketReadsWithinExit + this.numSocketReadsOutsideOfExit
				+ this.numSocketWritesWithinExit + this.numSocketWritesOutsideOfExit > 0;
	}

	public void reportMetrics(boolean isElapsedTimeInNanos,boolean isError, GeneralPerformanceDataHolder metricAggregator, long value) {
		// Keyed by aggregator identity as defined by its equals and hashCode.
		MetricDataHolder found = this.metricMap.get(metricAggregator);
		// A holder cannot mix time units. If a value arrives in nanos while the holder counts
		// millis, or the reverse, the old holder is flushed and replaced so the two units are
		// never summed.
		if (found != null && found.isElapsedTimeNanos() != isElapsedTimeInNanos) {
			found.flushMetrics();
			found = null;
		}
		if (found == null) {
			found = new MetricDataHolder(metricAggregator, isElapsedTimeInNanos);
			// The put replaces any existing entry, so the flushed holder is dropped from the map.
			this.metricMap.put(metricAggregator, found);
		}
		found.report(value, isError);
	}
	
	public void reportTurboMetrics (boolean isElapsedTimeInNanos,
			TurboMetricDataHolder metricDataHolder, long value, 
			boolean isError) {

		// The unit flag is not consulted here; the value goes straight to the holder obtained from
		// getTurboMetricHolder.
		metricDataHolder.report(value, isError);
	}
    
	public TurboMetricDataHolder getTurboMetricHolder(
			long customExitPointId,
			boolean timeElapsedInNanos) {
		
		// Created on first use, so contexts without custom exit points never allocate this map.
		if (this.turboExitMap == null) {
	 		this.turboExitMap = 
	 			new HashMap<Long, TurboMetricDataHolder>();	
		}
		TurboMetricDataHolder metricDataHolder = 
			this.turboExitMap.get(customExitPointId);
		
		if (metricDataHolder == null) {
			metricDataHolder = new TurboMetricDataHolder();	
			this.turboExitMap.put(customExitPointId, metricDataHolder);
		}
		
		return metricDataHolder;
	}
	
	@Override
    public boolean shouldLogIfStillAlive() {
        // Every context that is still registered is reported by the object monitor.
        return true; // always log if still alive
        
    }
    
    
    @Override
    public String getLogStringIfStillAlive() {
        StringBuilder sb = new StringBuilder(toString());
        // Adds both the active flag and the deprecated ended flag, which prepareToFinishSnapshot
        // still sets.
        sb.append(String.format("\n   isActive = %s   transactionEnded = %s", 
                Boolean.toString(this.activeTransaction), Boolean.toString(this.transactionEnded)));        

        if (this.snapshot != null) {
            sb.append("\nSnapshot:  ").append(this.snapshot.toString());
        }
        

		if (this.stackTraceAtStart != null) {
			// Present only when leak monitoring was on at construction.
			String stackSummary = ThreadUtil.getStackSummary(stackTraceAtStart);
			sb.append("\nStack Trace at start of transaction:\n").append(stackSummary);
		}
        return sb.toString();
    }

	public void flushMetrics() {
		// Flushes the regular holders first, then any turbo holders. The maps are not cleared, so
		// the same holders remain in place afterwards.
		flushMetrics(metricMap.values());
		if (this.turboExitMap != null) {
			flushMetrics (this.turboExitMap.values());
		}
	}
	
	private void flushMetrics(Collection<? extends MetricDataHolder> metricDataHolders) {
		// Each holder is flushed independently.
		for (MetricDataHolder metricDataHolder : metricDataHolders) {
			metricDataHolder.flushMetrics();
		}
	}
	
	/**
	 * Whether the call graph of this transaction needs an async root node.
	 */
	@Override
	public boolean isRequiresAsyncRootNodeInCallGraph() {
		// Set by callers through the setter; stored here only.
		return requiresAsyncRootNodeInCallGraph;
	}

	/**
	 * Sets whether the call graph of this transaction needs an async root node.
	 * @param requiresAsyncRootNode
	 */
	@Override
	public void setRequiresAsyncRootNodeInCallGraph(boolean requiresAsyncRootNode) {
		this.requiresAsyncRootNodeInCallGraph = requiresAsyncRootNode;
	}
	@Override
	public String getClassNameAnchorForCustomRootNodeInCallGraph() {
		// Stored here for callers building the call graph; nothing in this class reads it.
		return classNameAnchorForCustomRootNodeInCallGraph;
	}
	@Override
	public void setClassNameAnchorForCustomRootNodeInCallGraph(
			String className) {
		this.classNameAnchorForCustomRootNodeInCallGraph=className;
		
	}
	@Override
	public String getMethodNameAnchorForCustomRootNodeInCallGraph() {
		return methodNameAnchorForCustomRootNodeInCallGraph;
	}
	@Override
	public void setMethodNameAnchorForCustomRootNodeInCallGraph(
			String methodName) {
		this.methodNameAnchorForCustomRootNodeInCallGraph=methodName;
		
	}

	/**
	 * Assigns the data gatherer configs to the delegate so it can do pass-through api calls to setDataGatherers()
	 */
	public void setDataGatherers(List<IRequestDataGatherer> dataGatherers) {
		// Delegates straight to the request data store; this context keeps no copy.
		requestDataStoreDelegate.setDataGatherers(dataGatherers);		
	}

	/**
	 * Returns the requestDataGatherers from the Delegate so pass-through calls can be made from the CurrentTransactionContext
	 */
	public List<IRequestDataGatherer> getDataGatherers() {
		return requestDataStoreDelegate.getDataGatherers();		
	}
	/**
	 * Indicates if this transaction is defined for ete latency metrics reporting
	 * @return boolean
	 */
	public boolean isEteLatencyDefinedTransaction() {
		return eteLatencyDefinedTransaction;
	}

	/**
	 * Sets that this transaction should report ete latency metrics.
	 * @param eteLatencyDefinedTransaction
	 */
	public void setEteLatencyDefinedTransaction(boolean eteLatencyDefinedTransaction) {
		this.eteLatencyDefinedTransaction = eteLatencyDefinedTransaction;
	}

	/**
	 * Returns true if this transaction is async and continuing
	 * @return boolean
	 */
	@Override
	public boolean isAsyncContinuationTransaction() {

		// The explicit async-2 flag wins; the caller link is inspected only when that flag is
		// false.
		boolean bReturn = isAsync2ContinuingTransaction;

		if (!bReturn) {
			// Requires a continuing segment with at least one caller link; the last link is the
			// immediate caller.
			if (continuingTransaction && callerComponentList.size() >= 1) {
				ComponentLink componentLink = callerComponentList.get(callerComponentList.size() - 1);
				if (componentLink != null && componentLink.getExitPointType() != null) {
					// The exit point type is resolved to its name, with the type itself as the
					// fallback argument. Any type the helper does not treat as synchronous marks
					// the segment as an async continuation.
					bReturn = !TransactionExitPointTypeHelper.isSynchronous(EnumHelper.getName(
							componentLink.getExitPointType(), componentLink.getExitPointType()));
				}
			}
		}
		return bReturn;
	}

	/**
	 * Indicates if this transaction has had its ete latency metrics reported.
	 * @return boolean
	 */
	public boolean hasETELatencyLatencyTimeBeenReported()
	{
		boolean bReturn = false;

		// Without an identification context or a latency timestamp, the result is false.
		if (transactionIdentificationContext != null)
		{
			ETELatencyTimestamp ETELatencyTimestamp1 = transactionIdentificationContext.getETELatencyTimestamp();
			if (ETELatencyTimestamp1 != null)
			{
				bReturn = ETELatencyTimestamp1.isMetricHasBeenReported();
			}
		}
		return bReturn;
	}
	
	public void setIsAsync2ContinuingTransaction(boolean isAsync2ContinuingTransaction) {
		this.isAsync2ContinuingTransaction = isAsync2ContinuingTransaction;
	}
	
	/**
	 * @return parent transaction GUID from the cross app bread crumb, or null if there is none
	 */
	public String getParentTransactionGUID() {
		return crossAppBreadCrumb != null ? crossAppBreadCrumb.getParentTranGUID() : null;
	}
	
	/**
	 * Indicates if snapshot is enabled for cross app transaction
	 * Valid only for cross application transactions.
	 */
	public boolean isSnapshotEnabledForCrossAppBT() {
		return crossAppBreadCrumb != null && crossAppBreadCrumb.isSnapshotEnabledForCrossAppBT();
	}


	/**
	 * @return the number of heapAllocations
	 */
	public long getNumberOfHeapAllocations() {
		return numberOfHeapAllocations;
	}
	
	public void setNumberOfHeapAllocations(long numHeapAllocations) {
		this.numberOfHeapAllocations = numHeapAllocations;
	}
	
	public int incrementAndGetInProcessSegmentsCount() {
			// Atomic, so segments on different threads that share the same counter each receive a
			// distinct count.
			return inProcessSegmentsCount.incrementAndGet();
		}
	        
	/*
        * Set the async segment counter so the parent and child segments share the same counter
        */
        @Override
        public void setInProcessSegmentsCounter(IAgentAtomicInteger asyncSegmentCounter) {
        // After this call, increments from parent and child segments go to one shared counter, and
        // the previous counter is no longer used here.
        inProcessSegmentsCount=asyncSegmentCounter;
     }

	@Override
	public IAgentAtomicInteger getInProcessSegmentsCounter() {
		return inProcessSegmentsCount;
	}

	/**
	* Whether the component id of this transaction has been corrected.
	*/
	@Override
        public boolean isComponentIdCorrected() { 
        	return componentIdCorrected;
        }

	@Override
        public void setComponentIdCorrected(boolean isCorrected) { 
        	componentIdCorrected = isCorrected;
        }

	/**
	 * @return The thread pool associated with this transaction
	 */
        @Override
        public IThreadPoolResource getAssociatedThreadPool() { 
        	return threadPoolCurrentlyRunningOn;
        }

	/**
	 * Passes the owned resource on to the current exit call, if any.
	 *
	 * @param resource The resource to associate with this exit call
	 * @param realResource the actual resource object
	 */
	@Override
	public void notifyResourceOwned(IResource resource, Object realResource) {
		// The trace message is built only when tracing is on, because toString walks several
		// fields.
		if (logger.isTraceEnabled()) {
			logger.trace(String.format("notifyResourceOwned() called for resource=\"%s\" ctc=\"%s\"",
					(resource != null) ? resource.toString() : "null", toString()));
		}

		CurrentExitCall currentExitCall = this.getCurrentExitCall();
		// Without a current exit call, ownership is not recorded anywhere.
		if (currentExitCall != null) {
			currentExitCall.notifyResourceOwned(resource, realResource);
		}
	}

	/**
	 * Tells the current exit call, if any, that the resource is no longer owned.
	 *
	 * @param resource The resource associated with this exit call
	 * @param realResource The actual resource object
	 */
	@Override
	public void notifyResourceNotOwned(IResource resource, Object realResource) {
		if (logger.isTraceEnabled()) {
			logger.trace(String.format("notifyResourceNotOwned() called for resource=\"%s\" ctc=\"%s\"",
					(resource != null) ? resource.toString() : "null", toString()));
		}

		CurrentExitCall currentExitCall = this.getCurrentExitCall();
		// Same rule as notifyResourceOwned: without a current exit call, nothing changes.
		if (currentExitCall != null) {
			currentExitCall.notifyResourceNotOwned(resource, realResource);
		}
	}

	public void incrementResourceTime(IResource resource, String metricName, long time) {
		if (logger.isTraceEnabled()) {
			logger.trace(String.format("incrementResourceTime() called for resource=\"%s\" ctc=\"%s\" type=\"%s\"",
					(resource != null) ? resource.toString() : "null", toString(), (metricName != null) ? metricName
							: "null"));
		}
		// Always recorded at the transaction level, whether or not an exit call is active.
		resourceUsageHolder.incrementResourceTime(resource, metricName, time);

		CurrentExitCall currentExitCall = this.getCurrentExitCall();
		// Also credited to the active exit call, so exit-call resource time is a subset of the
		// transaction's.
		if (currentExitCall != null) {
			currentExitCall.incrementResourceTime(resource, metricName, time);
		}
	}

	public void incrementResourceAggregatorsAtEndOfTran() {
		AgentBusinessTransaction bt = this.getTransaction();
		// Only registered BTs with a positive id report resource data. The transaction must be
		// non-null when this is called.
		if (bt.getId() > 0) {
			BTPerformanceDataHolder btPerformanceDataHolder = bt.getPerformanceDataHolder();
			Map<IResource, Map<String, ADLong>> resourceMap = resourceUsageHolder.getMapOfResourceUsage();
			// No resource usage was recorded, so there is nothing to report.
			if (resourceMap == null) {
				return;
			}
			for (IResource resource : resourceMap.keySet()) {
				Map<String, ADLong> nextMapForResource = resourceMap.get(resource);
				for (String metricName : nextMapForResource.keySet()) {
					ADLong time = nextMapForResource.get(metricName);
					// Reports each pair of resource and metric name once, with the accumulated
					// total. For example, a resource used for 30 and then 20 under one metric is
					// reported once as 50.
					btPerformanceDataHolder.reportResourceData(TransactionMonitoringService.getComponentIDString(),
							resource, metricName, this.getCallerComponentList(), time.get(), this);
				}
			}
		}
	}
	
	/**
	 * @return the ResourceUsageHolder for this CTC
	 */
	@Override
	public ResourceUsageHolder getResourceUsageHolder() {
		return resourceUsageHolder;
	}

	/**
	 * Set the current resource we are waiting for
	 *
	 * @param resource The current resource we are blocking on.
	 */
	@Override
	public void notifyWaitingForResource(IResource resource) {
		// A non-null resource starts or restarts the wait clock. A null resource ends the current
		// wait, if there is one.
		if (resource != null) {
			timeWaitStarted = new AgentAtomicLongImpl(ClockUtils.getCurrentTime());
		} else if (resourceWaitingFor != null) {
			// A delay is recorded only when snapshots are enabled and a wait was actually timed.
			// For example, a wait started at 1000 and ended at 1250 records 250 with start time
			// 1000.
			if (isSnapshotEnabled() && timeWaitStarted.get() > 0) {
				Snapshot snapshot = getSnapshot();
				if (snapshot != null) {
					long timeOwned = ClockUtils.getCurrentTime() - timeWaitStarted.get();
					snapshot.addDelayForResource(resourceWaitingFor, timeWaitStarted.get(), timeOwned);
				}
			}
		}
		// Updated last, so the delay above is attributed to the resource that was waited on before
		// this call.
		resourceWaitingFor = resource;
	}

	/**
	 * Return the Resource we are currently waiting for;
	 *
	 * @return The IResource we are currently locked on
	 */
	public IResource getWaitingForResource() {
		return resourceWaitingFor;
	}

	/**
	 * This method is used to retrieve the time spent waiting for thread pool. If the transaction's thread is
	 * not running on a thread pool, this method returns 0.
	 * e.g., This the time a request to be processed was waiting for a thread from tomcat thread pool to be assigned to continue processing.
	 *
	 * @return Time spent waiting for thread pool.
	 */
	public long getTimeWaitingForThreadPool() {
		// Stays 0 when no thread pool resource was found at construction.
		return timeWaitingForThreadPool;
	}

	/**
	 * This is called when the transaction is async.
	 *
	 * @param asyncTransaction boolean indicating if this transaction is async
	 */
	public void setAsyncTransaction(boolean asyncTransaction) {
		this.asyncTransaction = asyncTransaction;
	}

	/**
	 * This indicates if this transaction is an aysnc.
	 *
	 * @return boolean indicating if this transaction is async
	 */
	public boolean isAsyncTransaction() {
		return asyncTransaction;
	}

	/**
	 *  This is called to indicate an Async Call
	 *
	 * @param startAsync boolean indicating if this transaction is start of an async call
	 */
	public void setStartOfAsync(boolean startAsync) {
			this.startOfAsync=startAsync;
			
	}
	public boolean isStartOfAsync() {
		return this.startOfAsync;
	}
	

	/**
	 * This is called when the transaction is to indicate a dispatched request
	 *
	 * @param dispatched boolean indicating if this transaction is a dispatch
	 */
	public void setDispatched(boolean dispatched) {
		this.dispatched = dispatched;
	}

	/**
	 * This indicates if this transaction is a dispatch.
	 *
	 * @return boolean indicating if this transaction is a dispatch
	 */
	public boolean isDispatched() {
		return dispatched;
	}

    @Override
    public boolean isRegistered() {
        // An absent BT counts as not registered.
        return businessTransaction != null && businessTransaction.isRegistered();
    }

	public boolean isSocketEventNotified() {
		return socketEventNotified;
	}

	@Override
	public void setSocketEventNotified(boolean isSocketEventNotifiedOnMethodBegin) {
		socketEventNotified = isSocketEventNotifiedOnMethodBegin;
    }
    
    /**
     * @return the starTime of the transaction
     */
    public long getStartTime() {
        // Start time is stored in the data handler, so setDataHandler must come first.
        return transactionDataHandler.getStartTime();
    }
    
    public void setStartTime(long startTime) {
        transactionDataHandler.setStartTime(startTime);
    }

    /**
     * Ends the segment on the data handler, only once.
     */
    public void endSegment(ICurrentRequestContext currentRequestContext) {
        // Makes the call idempotent: repeated calls end the data handler's segment once and do
        // nothing afterwards.
        if (!segmentEnded) {
            transactionDataHandler.endSegment(currentRequestContext);
            segmentEnded = true;
        }
    }

    /**
     * Reports the segment; endSegment must have been called before.
     */
    public void reportSegmentUnlessInExecutorMode() {
    	// Enforces the required order endSegment then report; once the segment has ended, the
    	// report can be triggered again.
    	if (segmentEnded) {
    		doReportSegment();
    	} else {
    		throw new IllegalStateException("The segment has not ended, meaning this method was invoked prior to endSegment");
    	}
    }
    
    // reporting step, overridable by subclasses
    protected void doReportSegment() {
    	// Subclasses can replace how the report is made while keeping the ordering check in the
    	// public method.
    	transactionDataHandler.reportSegment(this);
    }
    
    public void setTotalTime(int totalTime) {
        // Delegates to the data handler, which holds the timing values.
        transactionDataHandler.setTotalTime(totalTime);
    }
    
    public int getTotalTime() {
        return transactionDataHandler.getTotalTime();
    }
    
  	/**
	 * Prepares the snapshot, if any, to be finished and marks the transaction as ended.
	 */
	public synchronized void prepareToFinishSnapshot() {
		
		// Synchronized on the instance, the same lock used for creating the snapshot cluster. The
		// snapshot is prepared only when snapshots are enabled and one is attached. The deprecated
		// ended flag is set in every case.
		if (isSnapshotEnabled() && snapshot != null) {
			snapshot.prepareFinishSnapshot();
		}
		this.setTransactionEnded(true);
	}

}
