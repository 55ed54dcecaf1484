/*
 * Registers each newly constructed collection with CollectionTracker from its constructor hook
 * unless tracking is switched off, and can tag it with the file and line that created it.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;

public class CollectionInitializationInterceptor extends AMemoryInterceptor {
  private static final String NAME = "com.fenvetra.CollectionInitializationInterceptor";

  private static final String DESCRIPTION = "diag.mem.CollectionInitialization";

  private static final int ID = FastInterceptorClassRegistry.Id.CollectionInitializationInterceptor.ordinal();

  public String getName()
  {
    return "com.fenvetra.CollectionInitializationInterceptor";
  }

  public String getDescription()
  {
    return "diag.mem.CollectionInitialization";
  }

  public Object onMethodBeginInternal(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
  {
    // Three gates, any one of which skips tracking: the global switch, the tracker's disabled flag
    // and the collection-monitoring config.
    if (CollectionTracker.DISABLE_COLLECTION_INSTRUMENTATION_WITHOUT_FLUSHING) {
      return null;
    }

    if (CollectionTracker.disabled.get()) {
      return null;
    }
    if (!ObjectMonitoringServiceConfig.isCollectionMonitoringEnabled()) {
      return null;
    }
    // Scans the current stack for the first constructor frame of the object's runtime class. The
    // frame after it is the allocating caller, giving a site such as MyCache.java:42. If no such
    // frame is found, the loop ends and the object is not tracked.
    if (CollectionTracker.CAPTURE_ALLOCATION_SITE) {
      // The allocation site is the stack frame right after the collection's constructor
      boolean next = false;
      StringBuilder sb = new StringBuilder();
      for (StackTraceElement s : Thread.currentThread().getStackTrace()) {
        if (next) {
          sb.append(s.getFileName()).append(":").append(s.getLineNumber());

          CollectionTracker.addCollectionToTrack(invokedObject, sb.toString());
          return null;
        }
        if ((s.getClassName().equals(invokedObject.getClass().getName())) && (s.getMethodName().equals("<init>"))) {
          next = true;
        }
      }

    }
    else
    {
      CollectionTracker.addCollectionToTrack(invokedObject);
    }
    return null;
  }

  public int getInterceptorId()
  {
    return ID;
  }
}
