/*
 * Tracks one business transaction segment from start to end and turns its timing, errors and
 * resource figures into metrics. A caller starts the clock with init, initTransaction or
 * notifyTransactionIdentified. endSegment then computes the elapsed time minus paused time,
 * captures the request content length, and stores a threshold result and user experience on the
 * context. reportSegment afterwards pushes socket, resource, timing, heap, SLA, content-length and
 * thread-pool figures into the transaction's aggregators and the component and application
 * reporters. It reads the totalTime and threshold result that endSegment left behind, and shares
 * startTime, requestContentLength and the lazily built ErrorHandler with the other phases.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.boot.ThreadInterceptorStateChangeNotifier;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.PercentileAggregator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.InflightTransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ISocketUsageReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.List;

public class TransactionDataHandler {

  private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionDataHandler") ;

  /**
   * Instance of the resource handler class.
   */
  private final ResourceConsumptionHandler resourceHandler;

  /**
   * Instance of transaction error handler
   */
  private ErrorHandler errorHandler;


/**
 * One occurrence, reported to the call, stall, extremely-slow and slow counters once per finished
 * transaction.
 */
private static final int INCREMENT_VALUE = 1;


  /**
   * The business transaction.
   */
  private final AgentBusinessTransaction transaction;


  /**
   * Upstream components of this transaction; used to initialise the aggregators and to look up the
   * content length aggregator.
   */
  private final List<ComponentLink> callerChain;

  /**
   * Start time of the business transaction.
   */
  private long startTime;

  /**
   * Timestamp identifying starting point of the business transaction. This value will
   * be set if this business transaction is being initiated as an async continuation of a
   * transaction on a different tier.
   */
  private long skewAdjustedBeginTimestamp;

  /**
   * Total time taken to complete the business transaction.
   */
  private int totalTime;

  /**
   * The current transaction context.
   */
  private final ICurrentTransactionContext context;


  private final ITransactionMonitor txMonitor;

  /**
   * Null until extractRequestData finds a servlet request; while null, reportContentLengthIfAny
   * reports nothing.
   */
  private Integer requestContentLength;

  /**
   * Takes the transaction and caller chain from the context and the monitor from
   * TransactionMonitoringService. The ResourceConsumptionHandler is built from the same sources,
   * so both objects observe the same transaction.
   */
  public TransactionDataHandler(ICurrentTransactionContext context) {
    this(context,
         context.getTransaction(),
         context.getCallerComponentList(),
         TransactionMonitoringService.getTransactionMonitor(),
         new ResourceConsumptionHandler(TransactionMonitoringService.getTransactionMonitor(),
                                        context.getTransaction(),
                                        context,
                                        context.getCallerComponentList()));
  }

  /**
   * Lets callers supply every collaborator directly; it starts no timing and no resource
   * monitoring.
   */
  protected TransactionDataHandler(ICurrentTransactionContext context,
                                   AgentBusinessTransaction transaction,
                                   List<ComponentLink> callerChain,
                                   ITransactionMonitor txMonitor,
                                   final ResourceConsumptionHandler resourceHandler) {

    this.context = context;
    this.transaction = transaction;
    this.callerChain = callerChain;
    this.txMonitor = txMonitor;
    this.resourceHandler = resourceHandler;



  }

  /**
   * Starts timer for business transaction processing
   */
  public void init(ITransactionEntryPointInterceptor txOwner, long txStartTime) {

    this.startTime = txStartTime;

    // A parse failure is only logged, so the field keeps its previous value, which is 0 on a fresh
    // handler.
    String skewAdjustedBeginTimestamp = context.getSkewAdjustedBeginTimestamp();
    if (skewAdjustedBeginTimestamp != null) {
      try {
        this.skewAdjustedBeginTimestamp = Long.parseLong(skewAdjustedBeginTimestamp);
      } catch (NumberFormatException e) {
        logger.error(String.format("%s caught attempting to convert skewAdjustedBeginTimestamp %s", e, skewAdjustedBeginTimestamp), e);
      }
    }

    // The EUM start notice is sent only when EUM is enabled, and it uses the entry point type of
    // the interceptor that owns the transaction.
    if (AgentEUMConfiguration.getInstance().isEnabled()) {
      IBTContext btContext = txMonitor.getBTContext();
      btContext.getEUMContext().notifyBTStart(txOwner.getEntryPointType());
    }
  }


  /**
   * Starts timing at the current clock reading rather than at a request start time.
   */
  public void initTransaction(ITransactionEntryPointInterceptor entryPointObject) {
    init(entryPointObject, ClockUtils.getCurrentTime());
  }

  /**
   * Resource monitoring is started separately from init, so a caller that wants resource metrics
   * must call this as well.
   */
  public void initResourceMonitoring() {
    resourceHandler.startResourceMonitoring();
  }

  /**
   * Starts timer for business transaction processing using the current request context.
   */
  public void notifyTransactionIdentified(String identifierObjectStr) {

    // Using the request context's start time measures the transaction from when the request began,
    // not from when it was identified. Without a request context, only a warning is logged and
    // startTime keeps its old value.
    ICurrentRequestContext requestContext = txMonitor.getCurrentRequestContext();
    if (requestContext != null) {
      init(requestContext.getTransactionOwner(), requestContext.getStartTimeStamp());
    } else {
      logger.warn("Identified transaction without current request context [" + identifierObjectStr + "]");
    }
  }

  /**
   * Returns start time of the business transaction.
   */
  public long getStartTime() {
    return startTime;
  }

  /**
   * Retrieves total time taken for the business transaction completion.
   *
   * @return Business transaction completion time in milliseconds.
   */
  public int getTotalTime() {
    return totalTime;
  }

  public void setTotalTime(int totalTime){
    this.totalTime = totalTime;
  }

  /**
   * Stops resource monitoring and computes the elapsed time, excluding paused time.
   */
  public int computeTotalTime(ICurrentTransactionContext context) {

    // Monitoring is stopped before the clock is read, so resource figures cover the same span as
    // the time.
    resourceHandler.stopResourceMonitoring();

    long startTime = this.startTime;
    long currentTime = ClockUtils.getCurrentTime();

    InflightTransactionInfo inflightInfo = txMonitor.getInflightTransactionInfo(context);
    // For example, start 1000, now 1450 and a pause of 50 give 1450 - 1000 - 50 = 400; with no
    // inflight info, the pause counts as 0.
    return (int) (currentTime - startTime - ((inflightInfo != null) ? inflightInfo.getPauseTime() : 0));
  }

  /**
   * Ends the segment: computes total time, reports end-to-end latency if applicable,
   * extracts request data and evaluates the user experience.
   */
  public void endSegment(ICurrentRequestContext currentRequestContext) {

    // Stored in the field so that reportSegment can reuse the same figure later.
    totalTime = computeTotalTime(context);

    // End-to-end latency is handled only for an async continuation with ETE latency defined and a
    // parsed timestamp above 0.
    if (context.isEteLatencyDefinedTransaction()
            && context.isAsyncContinuationTransaction()
            && skewAdjustedBeginTimestamp > 0) {

      TransactionIdentificationContext tic = context.getTransactionIdentificationContext();

      if (tic != null) {
        if (tic.isETELatencyLastThreadOnTierConfigPresent()) {

          AsyncMetricReporter asyncMetricReporter = txMonitor.getAsyncMetricReporter();
          // Whether the segment ended is passed on below, so segment metrics are reported in both
          // cases.
          boolean  segmentEnded = asyncMetricReporter.endE2eLatencySegment(tic);

          if (segmentEnded && logger.isDebugEnabled()) {

            AsyncTransactionConfig config = tic.getAsyncTransactionConfigForEndOnThisTier();
            if (config != null) {
              logger.debug(String.format("End-to-End latency metric updated for transaction %s Config used: %s",
               context.getTransaction().getDisplayName(),
               config));
            }
          }

          asyncMetricReporter.reportEteLatencySegmentMetrics(tic, segmentEnded);
        }
      }
    }
    
    // The content length captured here is reported later by reportContentLengthIfAny during
    // reportSegment.
    extractRequestData(currentRequestContext);
    evaluateUserExperience(context, totalTime);

  }

  /**
   * A stalled request skips the threshold calculator and gets a STALL result. When an error is
   * present, the experience becomes ERROR and the message is cleared, but the stored result keeps
   * its scorecard value. Nothing happens when there is no transaction.
   */
  public void evaluateUserExperience(ICurrentTransactionContext context, int totalTime) {

    if (transaction != null) {

      ThresholdCompareResult compareResult;

      if (context.isStalledRequest()) {
        compareResult = new ThresholdCompareResult(ThresholdCompareResult.Result.STALL, context.getStallEventMsg(), null);
      } else {
        compareResult = txMonitor.getThresholdCalculator().evaluateThreshold(transaction, totalTime);
      }

      ThresholdCompareResult.Result scorecardResult = compareResult.getResult();

      context.setThresholdCompareResult(compareResult);
      if (hasError()) {
        context.getThresholdCompareResult().setMessage("");
        context.setRequestExperience(RequestUserExperience.ERROR);
      } else {
        context.setRequestExperience(ThresholdCompareResult.convertToRequestUserExperience(scorecardResult));
      }
    }

  }

  /**
   * Both the raw HttpServletRequest and the wrapper's underlying request must be present before
   * the content length is read.
   */
  private void extractRequestData(ICurrentRequestContext currentRequestContext) {
    if ((currentRequestContext != null)
          && (currentRequestContext.getHttpServletRequest() != null)) {
      ServletRequest servletRequest = currentRequestContext.getServletRequest();

      if ((null != servletRequest)
          && (servletRequest.getRequest() != null)) {
        int contentLen = servletRequest.getContentLength();
        this.requestContentLength = contentLen;
      }
    }
  }

  /**
   * Reports the component business transaction metrics
   * @param context
   */
  public void reportSegment(ICurrentTransactionContext context) {
    reportSocketUsage(context);
    resourceHandler.reportMetrics(totalTime);
    reportMetric(context, totalTime);

    transaction.getPerformanceDataHolder().getResponseTimeAggregator().flushMetricsForCurrentThread();

    logger.debugParams("Reported Entry point Metrics for bt >{}<", transaction);
  }

  /**
   * On the first report for a transaction, this attaches the caller chain, creates the aggregators
   * and registers the transaction with the threshold calculator. The flag is checked again, so
   * nothing is reported if initialisation left the aggregators uninitialised.
   */
  public void reportMetric(ICurrentTransactionContext context, int totalTime) {
    if (transaction != null) {

      if (!transaction.getPerformanceDataHolder().isAggregatorsInitialized()) {
        transaction.setCallerChain(callerChain);
        transaction.getPerformanceDataHolder().initAggregators(callerChain);
        // Let the threshold calculator know of the transaction
        txMonitor.getThresholdCalculator().calculateThresholds(transaction);
      }

      if (transaction.getPerformanceDataHolder().isAggregatorsInitialized()) {
        incrementInvocationCount();
        reportTimeTaken(totalTime);

         long heapAllocations = context.getNumberOfHeapAllocations();
         // Only the log is conditional; heap allocations are reported below even when they are 0.
         if( logger.isTraceEnabled() && heapAllocations > 0 ) {
           logger.trace(String.format(
             "Number of heap allocations for transaction %s running on thread %s is %d",
             transaction.getDisplayName(), ThreadUtil.getName(Thread.currentThread()), heapAllocations));
         }
        reportHeapAllocations(heapAllocations);

        txMonitor.getApplicationMetricReporter().updateResourceMetricsForTranEnd(context.getResourceUsageHolder());

        ComponentMetricReporter componentMetricReporter = txMonitor.getComponentMetricReporter();
        componentMetricReporter.updateResourceMetricsForTranEnd(context.getResourceUsageHolder());	

        // Clears this thread's in-transaction flag before SLA, content length and thread pool
        // reporting, which run after the transaction counts as ended.
        ThreadInterceptorStateChangeNotifier.getInstance().setTransactionStateForThread(false);
        reportSLAViolations(context, totalTime);
        reportContentLengthIfAny(context);
        reportUseOfThreadPool(context, totalTime);
        // Runs last, after every metric for this transaction has been reported.
        context.incrementResourceAggregatorsAtEndOfTran();
      }
    }
  }

  /**
   * Each missing link (transaction, data holder, aggregator) quietly drops the value instead of
   * failing.
   */
  public void reportTimeTakenForAnalyticsStackTraceCapture(long timeTaken) {

    if (transaction == null) {
      return;
    }
    BTPerformanceDataHolder dataHolder = transaction.getPerformanceDataHolder();
    if(dataHolder == null) {
      return;
    }
      IMetricAggregator agg = dataHolder.getTimeSpentCapturingAnalyticsStackTraceAggregator();
      if(agg != null) {
        agg.report(timeTaken);
      }
    }
  
  /**
   * Follows the same null-guard pattern as the stack trace variant, but feeds the auto data
   * collection aggregator.
   */
  public void reportTimeTakenForAnalyticsAutoDataCollection(long totalTime) {

    if (transaction == null) {
      return;
    }
    
    BTPerformanceDataHolder dataHolder = transaction.getPerformanceDataHolder();
    
    if(dataHolder == null) {
      return;
    }
    
    IMetricAggregator agg = dataHolder.getTimeSpentCollectingAnalyticsAutoDataAggregator();
      
    if(agg != null) {
      agg.report(totalTime);
    }
  }

  /**
   * Thread pool time is reported only when the context is tied to a pool, and it is then recorded
   * both per business transaction and per application and component.
   */
  private void reportUseOfThreadPool(ICurrentTransactionContext context, long totalTime) {
     IThreadPoolResource threadPoolResource = context.getAssociatedThreadPool();
     if(threadPoolResource != null) {
       reportThreadPoolUsageByBT(threadPoolResource, transaction.getPerformanceDataHolder(),  context, totalTime);
       reportThreadPoolUsageForApp(threadPoolResource, totalTime);
     }
  }

  /**
   * The application reporter is null-checked and credited under this component's ID string; the
   * component reporter gets the same time.
   */
  private void reportThreadPoolUsageForApp(IThreadPoolResource threadPool, long totalTime) {
    ApplicationMetricReporter applicationMetricReporter = txMonitor.getApplicationMetricReporter();
    if(applicationMetricReporter != null) {
    applicationMetricReporter.incrementTimeRunningOnThreadPool(
      threadPool,
      TransactionMonitoringService.getComponentIDString(),
      totalTime);
    }
    ComponentMetricReporter componentMetricReporter = txMonitor.getComponentMetricReporter();
    componentMetricReporter.incrementTimeRunningOnThreadPool(totalTime);
  }

  private void reportThreadPoolUsageByBT(IThreadPoolResource threadPool, BTPerformanceDataHolder performanceDataHolder, ICurrentTransactionContext ctc, long totalTime ) {
    performanceDataHolder.incrementTimeRunningOnThreadPool(
      TransactionMonitoringService.getComponentIDString(),
      threadPool,
      ctc.getCallerComponentList(),
      totalTime,
      ctc);
  }

  /**
   * The context's running content length is increased only when an aggregator exists for this
   * caller chain, so the two stay in step.
   */
  private void reportContentLengthIfAny(ICurrentTransactionContext currentTranContext) {
    Integer nullableContentLen = this.requestContentLength;
    if(nullableContentLen != null) {
      int contentLen = nullableContentLen.intValue();
      IMetricAggregator contentLengthAggregator = transaction.getPerformanceDataHolder().getContentLengthAggregator(callerChain);
      if (null != contentLengthAggregator) {
        contentLengthAggregator.report(contentLen);
        if(currentTranContext != null){
          currentTranContext.incrementContentLength(contentLen);
        }
      }
    }
  }


    /**
     * Adds one call to the calls-per-minute aggregator.
     */
    private void incrementInvocationCount() {
        transaction.getPerformanceDataHolder().getCallsPerMinAggregator().report(INCREMENT_VALUE);
    }


  /**
   * Response time always goes to the response time aggregator and to component and application
   * load. Percentiles are recorded only when the property enables them, the transaction opts in
   * and an aggregator exists.
   */
  private void reportTimeTaken(int timeTaken) {
    BTPerformanceDataHolder btPerformanceDataHolder = transaction.getPerformanceDataHolder();
    btPerformanceDataHolder.getResponseTimeAggregator().report(timeTaken, true);
    if (btPerformanceDataHolder.getPercentileMethodProperty().isPercentileMetricsEnabled()) {

      if (transaction.doReportPercentiles()) {
        PercentileAggregator percentileAggregator =  btPerformanceDataHolder.getPercentileAggregatorFoResponseTime();
        if (percentileAggregator != null) {
          percentileAggregator.report(timeTaken);
        }
      }

    }

    txMonitor.getComponentMetricReporter().addToComponentLoadOccurrence(timeTaken, context);
    txMonitor.getApplicationMetricReporter().addToApplicationLoadOccurrence(timeTaken, context);
  }


/**
 * A missing BT heap aggregator skips only the BT-level report; the component and application
 * totals still get the count.
 */
private void reportHeapAllocations(long numHeapAllocations) {
    IMetricAggregator aggr = transaction.getPerformanceDataHolder().getHeapAllocationsAggregator();
    if (null != aggr ) {
      aggr.report(numHeapAllocations, true);
    }
    txMonitor.getComponentMetricReporter().addToComponentHeapAllocations(numHeapAllocations, context); 
    txMonitor.getApplicationMetricReporter().addToApplicationHeapAllocations(numHeapAllocations, context);
  }

  /**
   * Reports errors, stalls, slow and normal requests according to the scorecard result.
   */
  private void reportSLAViolations(ICurrentTransactionContext context, int timeTaken) {

    if (transaction != null) {

      ThresholdCompareResult compareResult = context.getThresholdCompareResult();
      ThresholdCompareResult.Result scorecardResult = compareResult.getResult();

      if (hasError()) {
        getErrorHandler().reportErrors();
      }
      else if ((scorecardResult == ThresholdCompareResult.Result.STALL) ||
          (scorecardResult == ThresholdCompareResult.Result.ABANDONED)) {

          context.getTransaction().getPerformanceDataHolder().getStallRequestsAggregator().report(INCREMENT_VALUE, true);
          txMonitor.getComponentMetricReporter().addToComponentStallOccurance(context);
          txMonitor.getApplicationMetricReporter().addToApplicationStalls(context);
      } else if (scorecardResult == ThresholdCompareResult.Result.EXTREMELY_SLOW) {
          context.getTransaction().getPerformanceDataHolder().getExtremelySlowRequestsAggregator().report(INCREMENT_VALUE, true);
          txMonitor.getComponentMetricReporter().addToComponentVerySlowOccurance(context);
          txMonitor.getApplicationMetricReporter().addToCriticalScorecardCounter(context);
      } else if (scorecardResult == ThresholdCompareResult.Result.SLOW) {
          context.getTransaction().getPerformanceDataHolder().getSlowRequestsAggregator().report(INCREMENT_VALUE, true);
          txMonitor.getComponentMetricReporter().addToComponentSlowOccurance(context);
          txMonitor.getApplicationMetricReporter().addToWarningScorecardCounter(context);
      } else if(scorecardResult == ThresholdCompareResult.Result.BELOW_THRESHOLD ) {
          context.getTransaction().getPerformanceDataHolder().getNormalResponseTimeAggregator().report(timeTaken, true);
          txMonitor.getApplicationMetricReporter().addToNormalAverageResponseTimeCounter(timeTaken, context);
      }

      if (logger.isDebugEnabled()) {
        logger.debug("For " + transaction + ", time [" + timeTaken + "], experience [" +
            context.getRequestExperience() +  "], " +
            compareResult.getMessage() + ", background:" + context.isBackgroundTask());
      }
    }
  }

  /**
   * Nothing is reported unless stats are available. Each of the six read and write aggregators is
   * checked for null on its own, so a missing one skips only its own figure.
   */
  private void reportSocketUsage(ISocketUsageReporter socketUsageReporter) {
     BTPerformanceDataHolder holder = transaction.getPerformanceDataHolder();
     IMetricAggregator agg;

     if (socketUsageReporter.areStatsAvailable()) {

       // Socket Reads
       agg = holder.getNumSocketReadsReporter();
       if(agg != null) {
         agg.report(socketUsageReporter.getNumSocketReads());
       }

       agg = holder.getSocketReadTimeReporter();
       if(agg != null) {
         agg.report(socketUsageReporter.getSocketReadTime());
       }

       agg = holder.geNumSocketBytesReadReporter();
       if(agg != null) {
         agg.report(socketUsageReporter.getSocketReadBytes());
       }

       // Socket Writes
       agg = holder.getNumSocketWritesReporter();
       if(agg != null) {
         agg.report(socketUsageReporter.getNumSocketWrites());
       }

       agg = holder.getSocketWriteTimeReporter();
       if(agg != null) {
         agg.report(socketUsageReporter.getSocketWriteTime());
       }

       agg = holder.getNumSocketBytesWrittenReporter();
       if(agg != null) {
         agg.report(socketUsageReporter.getSocketWriteBytes());
       }

     }
  }

  public ResourceConsumptionHandler getResourceHandler() {
    return resourceHandler;
  }

  public boolean hasError() {
      // Returns false while no handler has been created, which means no error has been reported
      // through getErrorHandler.
      return (errorHandler != null) ? errorHandler.hasError() : false;
  }

  /**
   * Double-checked creation under this object's lock means concurrent callers get one handler per
   * transaction.
   */
  public ErrorHandler getErrorHandler() {
      if (errorHandler == null) {
          synchronized(this) {
              if (errorHandler == null) {
                  IAgentSchedulerManager schedulerManager = AgentSchedulerManager.getInstance();
                  // Individual errors for this transaction are maintained here
                  errorHandler = new ErrorHandler(transaction, txMonitor, schedulerManager);
              }
          }
      }
      return errorHandler;
  }

  /**
   * Replaces the start time recorded by init, which changes the result of the next
   * computeTotalTime.
   */
  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }
}
