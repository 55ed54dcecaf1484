/*
 * Reports to the current transaction's snapshot that the intercepted class and method finished, so
 * the snapshot can record them as methods in a loop. LoopReportDelegate attaches it to the
 * configured methods, and it does nothing unless a transaction is current with snapshots enabled.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.interceptor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

public class LoopReportInterceptor extends AFastTrackedMethodInterceptor
{
  private static final int ID = FastInterceptorClassRegistry.Id.LoopReportInterceptor.ordinal();
  private static final String NAME = "com.fenvetra.LoopReportInterceptor";
  private static final String DESCRIPTION = "data.LoopReport";

  public LoopReportInterceptor()
  {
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

  @Override
  public boolean shouldCallOnMethodEnd()
  {
    return true;
  }
  /**
   * No per-call state is needed, so null is returned and the end callback ignores its state
   * argument.
   */
  public Object onMethodBeginTracked(Object toTrack,String className, String methodName, Object[] paramValues, int transformationId)
  {
    return null;
  }

  public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
  {
    // Calls with no invoked object report nothing.
    if( invokedObject == null )
      return;

    ICurrentTransactionContext context = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
    // The context is checked for null before isSnapshotEnabled, and getSnapshot is read only when
    // both pass.
    if(context != null && context.isSnapshotEnabled())
    {
      Snapshot snapshot = context.getSnapshot();
      snapshot.reportMethodInLoop(className,methodName);
    }
  }
}
