/*
 * Times each intercepted method call and, when it ran for at least MIN_LEAF_TIME_SAMPLE clock
 * units, asks the snapshot service to collect a sample for that leaf in the current transaction.
 * The begin callback returns the start time as its state, and the end callback reads that state
 * back as a Long to get the duration. Parameters and return values are not requested, since only
 * timing is used.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.interceptor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;

public class LeafSamplingInterceptor extends AFastTrackedMethodInterceptor
{

  private static final int ID = FastInterceptorClassRegistry.Id.LeafSamplingInterceptor.ordinal();
  private static final String NAME = "com.fenvetra.LeafSamplingInterceptor";
  private static final String DESCRIPTION = "diag.snapshot.LeafSampling";

  private static final IADLogger logger = ADLoggerFactory.getLogger(NAME);

  /**
   * In the units of ClockUtils.getCurrentTime; compared with >=, so a duration of exactly 10 is
   * sampled.
   */
  private static final int MIN_LEAF_TIME_SAMPLE = 10;

  public LeafSamplingInterceptor()
  {
  }

  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
  {
    return ClockUtils.getCurrentTime();
  }

  public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                 Throwable thrownException, Object returnValue, int transformationId)
  {
    // A null state means no start time is available for this call, so it is skipped.
    Long longState = (Long) state;
    if (longState == null)
    {
      return;
    }
    long leafStartTime = longState;
    long leafEndTime = ClockUtils.getCurrentTime();

    //Only collect samples for leaves lasting at least MIN_LEAF_TIME_SAMPLE
    if (leafEndTime - leafStartTime >= MIN_LEAF_TIME_SAMPLE)
    {
      TransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
      ICurrentTransactionContext context = transactionMonitor.getCurrentTransaction();
      // Leaves run outside any transaction are not sampled.
      if (context != null)
      {
        transactionMonitor.getSnapshotService().collectSampleForLeaf(context, leafStartTime);
      }
    }
  }

  public int getInterceptorId()
  {
    return ID;
  }

  @Override
  public String getName()
  {
    return NAME;
  }

  public String getDescription()
  {
    return DESCRIPTION;
  }

  /**
   * Begin only reads the clock, so argument arrays are not needed.
   */
  public boolean shouldPassParamsToOnMethodBegin()
  {
    return false;
  }

  @Override
  public boolean shouldCallOnMethodEnd()
  {
    return true;
  }

  public boolean shouldPassReturnValueToOnMethodEnd()
  {
    return false;
  }
}
