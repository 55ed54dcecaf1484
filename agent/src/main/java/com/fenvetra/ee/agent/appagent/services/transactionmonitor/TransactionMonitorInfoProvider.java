/*
 * Exposes transaction-monitor state as an MBean. Most getters forward straight to the
 * ITransactionMonitor taken from the service at construction and cache nothing. The class itself
 * keeps the started and continuing totals and, only in detail mode, a map of counts per
 * transaction name. Transaction code feeds those through the ITransactionMonitorInfoProvider
 * methods, while management clients read them, switch detail mode or reset them. In-flight figures
 * exist only when the monitor is the concrete TransactionMonitor, and the lookup figure needs the
 * service's delegate to be a NewTransactionDelegate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.AMBeanBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.NewTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.SlowAndStallRequestMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointRegistry;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class TransactionMonitorInfoProvider extends AMBeanBase implements TransactionMonitorInfoProviderMBean,
        ITransactionMonitorInfoProvider
{

    /**
     * volatile, so readers on other threads see the latest written total without taking a lock.
     */
    private volatile int numStartedTransactions;

    private volatile int numContinuingTransactions;

    private volatile boolean detailMode;

    /**
     * Maps transaction name to a mutable counter; it stays null until the first incrementTranCount
     * in detail mode creates it, so every reader checks for null first.
     */
    private volatile ConcurrentMap<String, ADInteger> mapOfCountsByTransaction;

    /**
     * Read from the service once in the constructor; if the service later returns a different
     * monitor, these getters keep using the first one.
     */
    private final ITransactionMonitor transactionMonitor;
    private final IServiceEndpointRegistry serviceEndpointRegistry;
    /**
     * Used after construction only by getNewTMHLSLookup, which asks it for the current delegate on
     * each call.
     */
    private final TransactionMonitoringService tms;

    /**
     * tms must be non-null and able to return its monitor now, because it is dereferenced here.
     */
    TransactionMonitorInfoProvider(
           IADLogger logger,
           TransactionMonitoringService tms,
           IServiceEndpointRegistry serviceEndpointRegistry)
    {
        super(logger);
        this.tms = tms;
        transactionMonitor = tms.getTransactionMonitorInstance();
        this.serviceEndpointRegistry = serviceEndpointRegistry;
    }

    protected String getMBeanTypeName()
    {
        return "TransactionMonitorInfoProvider";
    }

    /**
     * Adds incr as given, so a negative value lowers the total, and the int wraps past
     * Integer.MAX_VALUE.
     */
    public void incrementNumberOfStartedTransactions(int incr)
    {
        numStartedTransactions += incr;
    }

    public void incrementNumberOfContinuingTransactions(int incr)
    {
        numContinuingTransactions += incr;
    }

    /**
     * This getter and the plain forwarding getters after it read the monitor on every call, so
     * they always reflect whatever the monitor reports at that moment.
     */
    public boolean isDisabled()
    {
        return transactionMonitor.isDisabled();
    }

	public boolean isPaused() {
		return transactionMonitor.isPaused();
	}

	@Override
	public boolean isBTLockdownInEffect() {
		return transactionMonitor.isBTLockdownInEffect();
	}

	public boolean isEnableOnReceiveCorrelation() {
		return transactionMonitor.isEnableOnReceiveCorrelation();
	}

	public boolean isEnableCompletionListenerCorrelation() {
		return transactionMonitor.isEnableCompletionListenerCorrelation();
	}

    public boolean isCollectUserDataSync() {
		return transactionMonitor.isCollectUserDataSync();
	}

	public boolean isEnableDefaultHTTPErrorCode() {
		return transactionMonitor.isEnableDefaultHTTPErrorCode();
	}
    public boolean isCaptureErrorURLs() {
		return transactionMonitor.isCaptureErrorURLs();
	}

    /**
     * The name here differs from the monitor method it forwards to, isBTCpuTimeMonitoringEnabled.
     */
    public boolean isBTCPUMonitoringEnabled() {
		return transactionMonitor.isBTCpuTimeMonitoringEnabled();
	}

	public int getMinSlowRequestCaptureTime() {
		return transactionMonitor.getMinSlowRequestCaptureTime();
	}

	public boolean isFallBackToWebServiceUri() {
		return transactionMonitor.isFallBackToWebServiceUri();
	}

	public boolean isUseOldServletSplitOnGetParameterRule() {
  return transactionMonitor.isUseOldServletSplitOnGetParameterRule();
	}

	public int getMaxDataGatherer() {
		return transactionMonitor.getMaxDataGatherer();
	}

	public int getMaxDataLengthPerGatherer() {
		return transactionMonitor.getMaxDataLengthPerGatherer();
	}

	public int getMaxDataPointsPerGatherer() {
		return transactionMonitor.getMaxDataPointsPerGatherer();
	}

	public int getMinARTToCaptureBTCPU() {
		return transactionMonitor.getMinARTToCaptureBTCPU();
	}

	public int getHttpBackendResolutionFirstNSegments() {
	  // This returns the configured count of leading segments used for HTTP
	  // backend resolution.
	  return transactionMonitor.getHttpBackendResolutionFirstNSegments();
	}

	public int getHttpBackendResolutionLastNSegments() {
	  return transactionMonitor.getHttpBackendResolutionLastNSegments();
	}

	/**
	 * Returns 0 whenever the monitor is any other ITransactionMonitor implementation, because only
	 * the concrete TransactionMonitor offers the slow-and-stall monitor that counts in-flight
	 * work.
	 */
	@Override
	public int getNumberOfInflightTransactions() {
		int inflightTranCount = 0;
		if (transactionMonitor instanceof TransactionMonitor) {
			SlowAndStallRequestMonitor mon = ((TransactionMonitor) transactionMonitor).getSlowAndStallRequestMonitor();
			inflightTranCount = mon.getNumTransactions();
	  }
		return inflightTranCount;
	}
	@Override
	public int getMaxLogMessagesPerSnapshot() {
		return transactionMonitor.getMaxLogMessagesPerSnapshot();
	}
  @Override
  public boolean isCorrelationSplitDisabled()
  {
    return transactionMonitor.isCorrelationSplitDisabled();
  }

  @Override
  public boolean isAxis2TransportCorrelationEnabled()
  {
    return transactionMonitor.isAxis2TransportCorrelationEnabled();
  }

  @Override
  public boolean isIgnoreExitCallOnReEntry()
  {
    return transactionMonitor.isIgnoreExitCallOnReEntry();
  }
  
  @Override
  public boolean isPoolableHashMapEnabled()
  {
    return transactionMonitor.isPoolableHashMapEnabled();
  }

  
  @Override
  public boolean isSaveAllExitCalls()
  {
    return transactionMonitor.isSaveAllExitCalls();
  }

  @Override
  public int getMaxDeferredExitCallCount()
  {
    return transactionMonitor.getMaxDeferredExitCallCount();
  }

  @Override
  public boolean isEnableSoapHeaderCorrelation()
  {
    return transactionMonitor.isEnableSoapHeaderCorrelation();
  }

  @Override
  public boolean isEnableXmlIdentification()
  {
    return transactionMonitor.isEnableXmlIdentification();
  }

  @Override
  public boolean isEnableJsonIdentification()
  {
    return transactionMonitor.isEnableJsonIdentification();
  }

  @Override
  public long getDeleteOrphanedCRCsAfter()
  {
    return transactionMonitor.getDeleteOrphanedCRCsAfter();
  }

  @Override
  public boolean isLocalOnlySQLCache()
  {
    return transactionMonitor.isLocalOnlySQLCache();
  }

  @Override
  public boolean isSpringIntegrationEntryPointDetectionEnabled()
  {
    return transactionMonitor.isSpringIntegrationEntryPointDetectionEnabled();
  }

  @Override
  public int getMaxMetricNameLength()
  {
    return transactionMonitor.getMaxMetricNameLength();
  }

  @Override
  public boolean isNumMaxCorrelationHeaderSizeWarningsHit()
  {
    return transactionMonitor.isNumMaxCorrelationHeaderSizeWarningsHit();
  }

	public int getMaxCorrelationHeaderSize() {
		return transactionMonitor.getMaxCorrelationHeaderSize();
	}

	public boolean isDevMode() {
		return transactionMonitor.isDevMode();
	}

	/**
	 * The only getter that reads the service endpoint registry instead of the monitor.
	 */
	public int getCurrentServiceEndPoints()
	{
		return this.serviceEndpointRegistry.getCurrentServiceEndpointCount();
	}

	/**
	 * Reads the limit from the monitor's transaction registry, fetched anew on each call.
	 */
	public int getTransactionLimit()
	{
		return this.transactionMonitor.getTransactionRegistry().getTransactionLimit();
	}

	/**
	 * Turning detail mode off empties the existing per-name counts, so a later re-enable starts
	 * from zero; turning it on leaves the map as it is, or null until the first increment.
	 */
	public void setDetailMode(boolean detailMode) {
		this.detailMode = detailMode;
		if (!detailMode && mapOfCountsByTransaction != null) {
			mapOfCountsByTransaction.clear();
		}
	}

  public boolean isDetailMode() {
		return detailMode;
	}

	public int getNumberOfStartedTransactions() {
		return numStartedTransactions;
	}

	public int getNumberOfContinuingTransactions() {
		return numContinuingTransactions;
	}

	/**
	 * Joins the names with newlines and no trailing separator: names A and B give A, a newline,
	 * then B. It returns an empty string for a non-concrete monitor, a null array or an empty one.
	 */
	public String getInflightTransactionNames() {
		StringBuilder sb = new StringBuilder();
		if (transactionMonitor instanceof TransactionMonitor) {
			String[] tranArray = ((TransactionMonitor) transactionMonitor).getSlowAndStallRequestMonitor().getInflightTransactionNames();
			if (tranArray != null && tranArray.length > 0) {
				for (String nextTran : tranArray) {
					if (sb.length() > 0) {
						sb.append("\n");
					}
					sb.append(nextTran);
				}
			}
	  }
		return sb.toString();
	}

	/**
	 * Counts only while detail mode is on; calls made outside it are ignored entirely.
	 */
	public void incrementTranCount(String tranName) {
		if (detailMode) {
			// The map field is volatile, so the unlocked check is safe to read and the locked
			// recheck makes sure concurrent first callers create only one map.
			if (mapOfCountsByTransaction == null) {
				synchronized(this) {
					if (mapOfCountsByTransaction == null) {
						mapOfCountsByTransaction = new ADConcurrentHashMap<String, ADInteger>();
					}
				}
			}
			ADInteger currentCount = mapOfCountsByTransaction.get(tranName);
			// putIfAbsent settles a race between threads adding the same new name: if two threads
			// both see null for X, one inserts its zero counter and the other gets that counter
			// back as oldCount, so both increments land on one object.
			if (currentCount == null) {
				currentCount = new ADInteger(0);
				ADInteger oldCount = mapOfCountsByTransaction.putIfAbsent(tranName, currentCount);
				if (oldCount != null) {
					currentCount = oldCount;
				}

			}
			currentCount.increment();
		}
	}

	/**
	 * Each line is a name, a space and its count, such as X 2, separated by newlines in whatever
	 * order the map iterates. Outside detail mode it returns a fixed notice, and in detail mode
	 * before any count exists it returns an empty string.
	 */
	public String getCountsByTransaction() {
		StringBuilder sb = new StringBuilder();
		if (!detailMode) {
			sb.append("Not in detail mode - transaction counts not available");
		} else {
			if (mapOfCountsByTransaction != null) {
				Iterator<Map.Entry<String, ADInteger>> iter = mapOfCountsByTransaction.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, ADInteger> entry = iter.next();
					String tranName = entry.getKey();
					ADInteger count = entry.getValue();
					if (sb.length() > 0) {
						sb.append('\n');
					}
					sb.append(String.format("%s %d", tranName, count.get()));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Zeroes both totals and empties the per-name map but keeps the map object and leaves detail
	 * mode unchanged.
	 */
	public void resetCounts() {
		if (mapOfCountsByTransaction != null) {
			mapOfCountsByTransaction.clear();
		}
		numContinuingTransactions = 0;
		numStartedTransactions = 0;
	}

	/**
	 * Casts the service's current delegate on each call, so a delegate of any other type throws
	 * ClassCastException here.
	 */
	@Override
	public long getNewTMHLSLookup()
	{
		return ((NewTransactionDelegate)tms.getTransactionDelegateInstance()).getTMHLSLookup();
	}

}
