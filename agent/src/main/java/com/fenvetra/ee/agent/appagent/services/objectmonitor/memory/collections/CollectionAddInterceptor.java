/*
 * Intercepts calls that add to a collection and hands the collection being modified, with its
 * transformation id, to the leak detection service, which runs trace operations for it, if any.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;

public class CollectionAddInterceptor extends AMemoryInterceptor {
  private static final String NAME = "com.fenvetra.CollectionAddInterceptor";
  private static final String DESC = "diag.mem.CollectionAdd";
  private static final int ID = FastInterceptorClassRegistry.Id.CollectionAddInterceptor.ordinal();

  public String getName() {
    return "com.fenvetra.CollectionAddInterceptor";
  }

  public String getDescription()
  {
    return "diag.mem.CollectionAdd";
  }

  public Object onMethodBeginInternal(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
  {
    // When reached through AMemoryInterceptor's begin hook, this runs only after its guards pass:
    // never on agent threads, during class loading, or reentrantly on the same thread.
    ObjectMonitoringService.getOperationsManager().getLeakDetectionService().executeTraceOperationsIfAny(invokedObject, transformationId);
    return null;
  }

  public int getInterceptorId()
  {
    return ID;
  }
}
