/*
 * Declares the management view of the transaction monitor that TransactionMonitorInfoProvider
 * implements: configuration flags and limits, live counts and in-flight names, plus setDetailMode
 * and resetCounts, the two operations that change state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;

/**
 * TransactionMonitorInfoProvider MBean
 */

public interface TransactionMonitorInfoProviderMBean extends DoNotObfuscate
{

	boolean isDisabled();

	boolean isPaused();

	boolean isBTLockdownInEffect();

	boolean isEnableOnReceiveCorrelation();

	boolean isEnableCompletionListenerCorrelation();

	boolean isCollectUserDataSync();

	boolean isEnableDefaultHTTPErrorCode();

	boolean isCaptureErrorURLs();

	boolean isBTCPUMonitoringEnabled();

	int getMinSlowRequestCaptureTime();

	boolean isFallBackToWebServiceUri();

	boolean isUseOldServletSplitOnGetParameterRule();

	int getMaxDataGatherer();

	int getMaxDataLengthPerGatherer();

	int getMaxDataPointsPerGatherer();

	int getMinARTToCaptureBTCPU();

	int getHttpBackendResolutionFirstNSegments();

	int getHttpBackendResolutionLastNSegments();

	/**
	 * Zero unless the implementing provider's monitor is the concrete TransactionMonitor.
	 */
	int getNumberOfInflightTransactions();

	int getMaxLogMessagesPerSnapshot();

	boolean isCorrelationSplitDisabled();

	boolean isAxis2TransportCorrelationEnabled();

	boolean isIgnoreExitCallOnReEntry();

	boolean isPoolableHashMapEnabled();

	boolean isSaveAllExitCalls();

	int getMaxDeferredExitCallCount();

	boolean isEnableSoapHeaderCorrelation();

	boolean isEnableXmlIdentification();

	boolean isEnableJsonIdentification();

	long getDeleteOrphanedCRCsAfter();

	boolean isLocalOnlySQLCache();

	boolean isSpringIntegrationEntryPointDetectionEnabled();

	int getMaxMetricNameLength();

	boolean isNumMaxCorrelationHeaderSizeWarningsHit();


	int getMaxCorrelationHeaderSize();

	boolean isDevMode();

	int getCurrentServiceEndPoints();

	int getTransactionLimit();

	/**
	 * Newline-separated names, or an empty string when there are none.
	 */
	String getInflightTransactionNames();

	int getNumberOfStartedTransactions();

	int getNumberOfContinuingTransactions();

	/**
	 * One name and count per line while detail mode is on; otherwise a fixed notice.
	 */
	String getCountsByTransaction();

	/**
	 * Switching detail mode off discards all per-name counts collected so far.
	 */
	void setDetailMode(boolean detailMode);

	boolean isDetailMode();

	/**
	 * Zeroes the started and continuing totals and empties the per-name counts without changing
	 * detail mode.
	 */
	void resetCounts();

	/**
	 * Throws ClassCastException when the service's delegate is not a NewTransactionDelegate.
	 */
	long getNewTMHLSLookup();
}
