/*
 * Holds the identity of one transaction segment as it is handed across threads or tiers: the
 * request guid, the caller chain of component links, the snapshot sequence string and the business
 * transaction id. It also carries async and end-to-end latency timestamps, async transaction
 * configs, counters and a tracing span. The public constructor builds it from a current
 * transaction context, and the copy constructor duplicates another instance with fresh counters;
 * both set their fields through initialize. Child segment sequence strings are derived from
 * primarySnapshotSequenceString and childCounter. Two contexts are equal only when they are the
 * same instance, but a context matches a TransactionIdentifier by comparing guid, chain and
 * sequence; the hash is cached and cleared by the setters of those fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.opentelemetry.api.NoOpSpan;
import com.appdynamics.opentelemetry.api.OtelSpan;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ETELatencyTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfigType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

/**
 * {@link TransactionIdentificationContext} represents the context for identifying a transaction, as well as linking
 * it to other related activities.
 * <p/>
 */
public class TransactionIdentificationContext implements ITransactionIdentifier, ITransactionContinuationInfo

{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionIdentificationContext");
    /**
     * Shared by all instances; each new instance takes the next value for
     * uniqueValueForEqualsComparison, so two separately built contexts compare unequal even when
     * every other field matches.
     */
    static IAgentAtomicLong sequence = new AgentAtomicLongImpl(0L);
    /**
     * Built with the no-arg constructor, so its retention counter starts at 1 and its other fields
     * are null, false or zero.
     */
    public static final TransactionIdentificationContext disableDownStreamTxDetectionMarker = new TransactionIdentificationContext();
    private String requestGuid;
    private List<ComponentLink> callerChain;
    private boolean snapshotEnabled;
    private boolean devModeEnabled;
    private boolean disableDownStreamTxDetection;
    private OtelSpan otelSpan;

    /**
     * The "primary" sequence string. This sequence string is used to identify a
     * segment of the transaction that is executed on this tier. When marked for reuse, child segment sequence strings
     * get the child counter appended as a uniquifier.
     */
    private String primarySnapshotSequenceString;
    private boolean isMarkedForReuse;
    /**
     * Each call to generateChildSegmentSnapshotSequenceString increments it first, so the first
     * child segment gets 1.
     */
    private IAgentAtomicInteger childCounter = new AgentAtomicIntegerImpl(0);

    private String skewAdjustedOriginTimeStamp;

    private long btID;

    private volatile AsyncTimestamp asyncTimestamp;
    private volatile ETELatencyTimestamp eteLatencyTimestamp;

    /**
     * The name of the registered Add
     */
    private String addRegisteredName;

    /**
     * Assigned once while the instance is built; equals compares only this value when the other
     * object is also a context.
     */
    private final long uniqueValueForEqualsComparison = sequence.getAndIncrement();

    /**
     * 0 means not yet computed. Setters that change the guid, caller chain or sequence reset it to
     * 0. A hash that really comes out as 0 is recomputed on every call.
     */
    private int cachedHashCode = 0;
    /**
     * Filled by the first call to getRequestGuidOrCorrelationHeader that finds a non-empty caller
     * chain, then returned as is on later calls.
     */
    private String cachedCorrelationHeader = null;
    private boolean doNotResolve;
    /**
     * A weak reference, so this context does not keep the exit call reachable; the getter returns
     * null once it has been collected.
     */
    private WeakReference<SnapshotExitCall> asyncExitCallWeakRef;
    /**
     * The public constructor passes this same counter into initialize, so it keeps its initial
     * value of 1; the copy constructor replaces it with a new counter seeded from the source.
     */
    private IAgentAtomicInteger retentionCount = new AgentAtomicIntegerImpl(1);
    private AgentBusinessTransaction agentBusinessTransaction;
    private Set<AsyncTransactionConfig> asyncTransactionConfigs; // Async transaction configurations carried with this transaction.
    /**
     * The total number of in-process, asynchronous segments
     */
    private IAgentAtomicInteger asyncSegmentCount;
    private boolean fromDispatchHandOff;
    private WeakReference<ICurrentTransactionContext> originalCTC;
    private TraceContext traceContext;

    /**
     * Dereferences ctc and ctc.getTransaction(), so neither may be null. The weak reference points
     * at ctc's original context when one exists, otherwise at ctc. After the span lookup, otelSpan
     * is never null.
     */
    public TransactionIdentificationContext(ICurrentTransactionContext ctc, boolean disableDownStreamTxDetection, boolean cloneCallerChain, String requestGuid)
    {
        WeakReference<ICurrentTransactionContext> ctcWeakReference;
        if (ctc.getOriginalCTC() != null)
        {
            ctcWeakReference = new WeakReference<ICurrentTransactionContext>(ctc.getOriginalCTC());
        }
        else
        {
            ctcWeakReference = new WeakReference<ICurrentTransactionContext>(ctc);
        }
        // With no injector, both the SDK lookup and the parent fallback are skipped, and the span
        // becomes NoOpSpan.
        ServiceComponent serviceComponent = LifeCycleManager.getInjector();
        if (serviceComponent != null)
        {
            this.otelSpan = serviceComponent.getOpenTelemetryModule().getOtelSdk().peekSpan();
            if (this.otelSpan==null)
            {
                // Used only when the SDK has no active span; the span is inherited from the
                // context that ctc currently holds.
                TransactionIdentificationContext parent=ctc.getTransactionIdentificationContext();
                if (parent!=null)
                {
                    this.otelSpan=parent.getOtelSpan();
                }
            }
        }
        if (this.otelSpan==null)
        {
            this.otelSpan= NoOpSpan.INSTANCE;
        }
        // The caller chain is shared with ctc unless cloneCallerChain is true. The in-process
        // segment counter is passed by reference, so segment counts stay shared with ctc.
        initialize(requestGuid, ctc.getTransaction().getId(), ctc.getCallerComponentList(), ctc.getCorrelatedSequenceString(), ctc.getSkewAdjustedBeginTimestamp(), ctc.isSnapshotEnabled(), ctc.isDevModeEnabled(), cloneCallerChain, ctc.getTransaction(), disableDownStreamTxDetection, ctc.getInProcessSegmentsCounter(),retentionCount,ctc.getTraceContext(),ctcWeakReference,otelSpan);
    }

    @Override
    public OtelSpan getOtelSpan() {
        return otelSpan;
    }

    public void setOtelSpan(OtelSpan otelSpan) {
        this.otelSpan = otelSpan;
    }

    /**
     * The async segment and retention counters become new counters holding the source's current
     * values, so later changes on either side stay apart. The caller chain is always cloned. The
     * guid, business transaction, trace context, original-context reference and span are shared.
     * Fields not passed to initialize, such as timestamps, async configs, the reuse mark and
     * childCounter, start at their defaults.
     */
    protected TransactionIdentificationContext(TransactionIdentificationContext tic)
    {
        IAgentAtomicInteger asyncSegCounterClone = null;
        if (tic.asyncSegmentCount !=null)
        {
            asyncSegCounterClone= new AgentAtomicIntegerImpl(tic.asyncSegmentCount.get());
        }
        IAgentAtomicInteger retentionCount=null;


        if (tic.retentionCount!=null)
        {
        	retentionCount=new AgentAtomicIntegerImpl(tic.retentionCount.get());
        }

        initialize(tic.requestGuid, tic.btID, tic.callerChain, tic.primarySnapshotSequenceString, tic.skewAdjustedOriginTimeStamp, tic.snapshotEnabled, tic.devModeEnabled, true, tic.agentBusinessTransaction, tic.disableDownStreamTxDetection, asyncSegCounterClone,retentionCount,tic.traceContext,tic.originalCTC,tic.getOtelSpan());

    }

    

    /**
     * Sets the identity fields for both constructors. It does not touch cachedHashCode, which is
     * still 0 on a new instance, so the first hashCode call computes it.
     */
    private void initialize(String requestGuid, long btID, List<ComponentLink> callerChain, String snapshotSequenceString, String skewAdjustedOriginTimeStamp, boolean snapshotEnabled, boolean devModeEnabled, boolean cloneCallerChain, AgentBusinessTransaction agentBusinessTransaction, boolean disableDownStreamTxDetection, IAgentAtomicInteger asyncSegCount,IAgentAtomicInteger retentionCount,TraceContext traceContext, WeakReference<ICurrentTransactionContext> originalCTC,OtelSpan otelSpan)
    {
        this.disableDownStreamTxDetection = disableDownStreamTxDetection;
        this.requestGuid = requestGuid;
        this.btID = btID;
        if (cloneCallerChain)
        {
            this.callerChain = CustomActivityUtil.clonedCallerChain(callerChain);
        }
        else
        {
            this.callerChain = callerChain;
        }
        this.primarySnapshotSequenceString = snapshotSequenceString;
        this.skewAdjustedOriginTimeStamp = skewAdjustedOriginTimeStamp;
        this.snapshotEnabled = snapshotEnabled;
        this.devModeEnabled = devModeEnabled;
        this.agentBusinessTransaction = agentBusinessTransaction;
        this.asyncSegmentCount = asyncSegCount;
        this.retentionCount=retentionCount;
        this.originalCTC = originalCTC;
        this.traceContext=traceContext;
        this.otelSpan=otelSpan;
    }

    /**
     * Leaves every field at its default, including a null span and a null originalCTC reference.
     */
    public TransactionIdentificationContext()
    {
    }

    
    public void setAsyncTimestamp(AsyncTimestamp timestamp)
    {
        this.asyncTimestamp = timestamp;
    }

    public AsyncTimestamp getAsyncTimestamp()
    {
        return this.asyncTimestamp;
    }

    public ETELatencyTimestamp getETELatencyTimestamp()
    {
        return this.eteLatencyTimestamp;
    }

    public void setETELatencyTimestamp(ETELatencyTimestamp timestamp)
    {
        this.eteLatencyTimestamp = timestamp;
    }

    public AgentBusinessTransaction getBusinessTransaction()
    {
        return this.agentBusinessTransaction;
    }

    public SnapshotExitCall getAsyncExitCall()
    {
        // Null when no exit call was ever set or when the referenced one has been collected.
        return (this.asyncExitCallWeakRef != null) ? this.asyncExitCallWeakRef.get() : null;
    }

    public void setAsyncExitCall(SnapshotExitCall asyncExitCall)
    {
        this.asyncExitCallWeakRef = new WeakReference<SnapshotExitCall>(asyncExitCall);
    }

    public String getAddRegisteredName()
    {
        return this.addRegisteredName;
    }

    public void setAddRegisteredName(String id)
    {
        this.addRegisteredName = id;
    }
    
	@Override
	public String getRequestGuid()
	{
		return this.requestGuid;
	}

	@Override
	public void setRequestGuid(String requestId)
	{
		this.requestGuid = requestId;
		// The guid is part of the cached hash, so the hash is cleared here.
		this.cachedHashCode = 0;
	}

	@Override
	public List<ComponentLink> getCallerChain()
	{
		return this.callerChain;
	}

	@Override
	public void setCallerChain(final List<ComponentLink> callerChain)
	{
		this.callerChain = callerChain;
		this.cachedHashCode = 0;
	}

	@Override
	public boolean isSnapshotEnabled()
	{
		return this.snapshotEnabled;
	}

	@Override
	public void setSnapshotEnabled(boolean snapshotEnabled)
	{
		this.snapshotEnabled = snapshotEnabled;
	}

	@Override
	public boolean isDevModeEnabled() {
		return devModeEnabled;
	}

	@Override
	public void setDevModeEnabled(boolean devModeEnabled) {
		this.devModeEnabled = devModeEnabled;
	}

	@Override
	public void markForMultipleUse()
	{
		// There is no matching reset; once set, every later child sequence string gets a suffix.
		isMarkedForReuse = true;
	}

	@Override
	public String getPrimarySnapshotSequenceString()
	{
		return primarySnapshotSequenceString;
	}
	
	/**
	 * Always increments childCounter. When marked for reuse, the result is the primary string plus
	 * the count, e.g. primary "3" gives "3|1", then "3|2". Otherwise it returns the primary string
	 * unchanged on every call and logs a warning only on the second call.
	 */
	@Override
	public String generateChildSegmentSnapshotSequenceString()
	{
		int seq = childCounter.incrementAndGet();
		if (isMarkedForReuse)
		{
			String newId = snapshotSequenceWithSuffix(seq);

			logger.traceParams("Synthesized child segment snapshot sequence {}", new Object[]{newId});

			return newId;
		} else
		{
			// A warning is logged only at count 2, so repeated reuse logs just once per context.
			if (seq == 1)
			{
				//First child segment has same id as primary sequence.
				return primarySnapshotSequenceString;
			} else if (seq == 2)
			{
				logger.warn("Going to reuse " + primarySnapshotSequenceString + " for segment identification");
			}

			//all future segments reuse the same Id as well
			return primarySnapshotSequenceString;
		}
	}

	public void setPrimarySnapshotSequenceString(String snapshotSequenceString)
	{
		this.primarySnapshotSequenceString = snapshotSequenceString;
		this.cachedHashCode = 0;
	}

	/**
	 * Appends the exit call counter to the snapshot sequence for the downstream call.
	 * 
	 * @param exitCallCounter the counter to append
	 */
	public void prepareSnapshotSequenceStringForDownstream(int exitCallCounter)
	{
		// Replaces the primary string itself, so repeated calls stack suffixes: "5" with counter 2
		// gives "5|2", and then counter 3 gives "5|2|3". The hash is cleared because the sequence
		// is part of it.
		this.primarySnapshotSequenceString = snapshotSequenceWithSuffix(exitCallCounter);
		this.cachedHashCode = 0;
	}

	/**
	 * A null or empty primary string yields only the number, e.g. seq 7 gives "7" with no leading
	 * separator.
	 */
	private String snapshotSequenceWithSuffix(int seq)
	{
		StringBuilder snapshotSequenceString = new StringBuilder();
		if (primarySnapshotSequenceString != null)
		{
			snapshotSequenceString.append(primarySnapshotSequenceString);
		}
		if (snapshotSequenceString.length() > 0)
		{
			snapshotSequenceString.append("|");
		}
		snapshotSequenceString.append(seq);
		return snapshotSequenceString.toString();
	}

	@Override
	public String getSkewAdjustedOriginTimeStamp()
	{
		return skewAdjustedOriginTimeStamp;
	}

	@Override
	public void setSkewAdjustedOriginTimeStamp(String skewAdjustedOriginTimeStamp)
	{
		this.skewAdjustedOriginTimeStamp = skewAdjustedOriginTimeStamp;
	}

	@Override
	public long getBtID()
	{
		return btID;
	}

	@Override
	public void setBtID(long btID)
	{
		this.btID = btID;
	}

    public ICurrentTransactionContext getOriginalCTC()
    {
        // Returns null once the referenced context has been collected.
        return originalCTC.get();
    }

    @Override
	public int hashCode()
	{
		// Combines fields in the same order as TransactionIdentifier.calculateHashCode: the guid
		// hash, then 31*h plus each link's hash, then 31*h plus the sequence hash. A context and
		// an identifier with equal fields therefore hash alike. Example: a null guid, an empty
		// chain and a null sequence give 0.
		if (cachedHashCode != 0)
		{
			return cachedHashCode;
		}
		if (requestGuid != null)
		{
			cachedHashCode = requestGuid.hashCode();
		}
		if (callerChain != null && !callerChain.isEmpty())
		{
			for (ComponentLink cl : callerChain)
			{
				cachedHashCode = 31 * cachedHashCode + cl.hashCode();
			}
		}
		if (primarySnapshotSequenceString != null)
		{
			cachedHashCode = 31 * cachedHashCode + primarySnapshotSequenceString.hashCode();
		}
		return cachedHashCode;
	}

    @Override
    public boolean equals(Object other)
    {
        // Between two contexts, only the construction serial counts, so a copy made by the copy
        // constructor is not equal to its source.
        if (other instanceof TransactionIdentificationContext)
        {
            return this.uniqueValueForEqualsComparison == ((TransactionIdentificationContext) other).uniqueValueForEqualsComparison;
        }
        // Compares field by field against an identifier parsed from an incoming header;
        // TransactionIdentifier.equals compares the same three fields, so both directions agree.
        if (other instanceof TransactionIdentifier)
        {
            TransactionIdentifier _other = (TransactionIdentifier) other;
            return EqualsUtil.safeCompareStrings(requestGuid, _other.getRequestGuid()) && EqualsUtil.safeCompareCollections(callerChain, _other.getCallerChain())
                    && EqualsUtil.safeCompareStrings(primarySnapshotSequenceString, _other.getPrimarySnapshotSequenceString());
        }
        return false;
    }

    public void recycle()
    {
    }

    /**
     * With a non-empty caller chain, the correlation header is built once by TransactionCorrelator
     * and cached; later setter calls do not rebuild it. With a null or empty chain, the plain
     * request guid is returned.
     */
    public String getRequestGuidOrCorrelationHeader()
    {
        String rid;
        if (callerChain != null && !callerChain.isEmpty())
        {
            if (cachedCorrelationHeader == null)
            {
                cachedCorrelationHeader = TransactionCorrelator.getCorrelationHeader(this);
            }
            rid = cachedCorrelationHeader;
        }
        else
        {
            rid = requestGuid;
        }
        return rid;
    }

    public boolean isDisableDownStreamTxDetection()
    {
        return disableDownStreamTxDetection;
    }

    public boolean isDoNotResolve()
    {
        return this.doNotResolve;
    }

    @Override
    public void setDoNotResolve(boolean doNotResolve)
    {
        this.doNotResolve = doNotResolve;
    }


    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[ requestGuid [").append(requestGuid).append("]");
        sb.append(", btID [").append(btID).append("]");
        sb.append(", callerChain [");
        if (callerChain != null)
        {
            for (int i = 0; i < callerChain.size(); i++)
            {
                ComponentLink cl = callerChain.get(i);
                if (i > 0)
                {
                    sb.append(", ");
                }
                sb.append(cl.toString());
            }
        }
        sb.append("]");
        sb.append(", snapshotSeqString [").append(primarySnapshotSequenceString).append("], snapshotEnabled [").append(snapshotEnabled).append("]");
        sb.append(", skewAdjustedTimestamp [").append(skewAdjustedOriginTimeStamp).append("]");
        sb.append(", checkAndDisableDownStreamTxDetection [").append(disableDownStreamTxDetection).append("]");
        sb.append(", asyncTimestamp [").append(this.asyncTimestamp).append("]");
        sb.append(" ]");
        return sb.toString();
    }

    public void setRetentionCount(int retentionCount)
    {
        // Writes into the existing counter object, so any holder of the same counter sees the new
        // value.
        this.retentionCount.set(retentionCount);
    }

    public int decrementAndGetRetentionCount()
    {
        return this.retentionCount.decrementAndGet();
    }

    public int getRetentionCount()
    {
        return this.retentionCount.get();
    }

    public Set<AsyncTransactionConfig> getAsyncTransactionConfigs()
    {
        return asyncTransactionConfigs;
    }

    @Override
    public void setAsyncTransactionConfigs(Set<AsyncTransactionConfig> configs)
    {
        this.asyncTransactionConfigs = configs;
    }

    /**
    *
    *
    * @return flag indicating whether this is a transaction marked for ETE Latency.
    */
   public boolean isDefinedETELatencyTransaction()
   {
       // True when at least one async transaction config is carried; null and empty sets both give
       // false.
       if (this.asyncTransactionConfigs != null && this.asyncTransactionConfigs.size() > 0)
       {
           return true;
       }
       else
       {
           return false;
       }
   }

    public boolean isETELatencyLastThreadOnTierConfigPresent()
    {
        boolean returnValue = false;

        // Goes through the same tier-matching lookup as getAsyncTransactionConfigForEndOnThisTier,
        // so a config meant for another tier does not count.
        if (this.isETELatencyConfigTypePresent(AsyncTransactionConfigType.LAST_THREAD_ON_TIER)!=null)
        {
        	returnValue = true;
        }

        return returnValue;
    }

    public boolean isETELatencyDemarcatorConfigPresent()
    {
        boolean returnValue = false;

        if (this.isETELatencyConfigTypePresent(AsyncTransactionConfigType.CLASS_METHOD_DEMARCATION)!=null)
        {
        	returnValue = true;
        }

        return returnValue;
    }

    public AsyncTransactionConfig getAsyncTransactionConfigForEndOnThisTier()
    {
        return this.isETELatencyConfigTypePresent(AsyncTransactionConfigType.LAST_THREAD_ON_TIER);
    }

    /**
     * Returns the first carried config of the given type, or null when there is none or the set is
     * null. Only LAST_THREAD_ON_TIER configs are also filtered by the current tier's component ID;
     * for other types the first one of that type wins.
     */
    private AsyncTransactionConfig isETELatencyConfigTypePresent(AsyncTransactionConfigType configType)
    {
    	AsyncTransactionConfig returnObject = null;

        if (this.asyncTransactionConfigs != null)
        {
            for (AsyncTransactionConfig nextConfig : this.asyncTransactionConfigs)
            {
                if (nextConfig.getConfigType() == configType)
                {
                    //Ensure that for a 'LAST_THREAD_ON_TIER' config type, the Application Component ID of the configuration matches the
                    //Application Component ID of the current tier.
                    if (configType == AsyncTransactionConfigType.LAST_THREAD_ON_TIER)
                    {
                        // Read from the transaction monitor's configuration channel for each
                        // config of this type it checks.
                        IConfigurationChannel config = TransactionMonitoringService.getTransactionMonitor().getConfigChannel();
                        if (config.getComponentID() != nextConfig.getApplicationComponentId())
                        {
                            continue;
                        }
                    }
                    returnObject = nextConfig;
                    break;
                }
            }
        }

        return returnObject;
    }

	@Override
	public IAgentAtomicInteger getAsyncSegmentCounter() {
		return asyncSegmentCount;
	}

	@Override
	public void setAsyncSegmentCounter(IAgentAtomicInteger ctr) {
		this.asyncSegmentCount = ctr;
	}

    @Override
    public void setFromDispatchHandOff(boolean fromDispatch)
    {
        this.fromDispatchHandOff=fromDispatch;
    }

    @Override
    public boolean isFromDispatchHandOff()
    {
        return this.fromDispatchHandOff;
    }

	@Override
	public TraceContext getTraceContext() {
		return this.traceContext;
	}

	@Override
	public void setTraceContext(TraceContext traceContext) {
		this.traceContext=traceContext;
	}
	
}
