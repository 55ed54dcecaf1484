/*
 * Marks in a thread-local that the current thread is inside an intercepted class-loading call,
 * from method begin until method end. AMemoryInterceptor reads isClassGettingLoaded to skip
 * collection handling during that window.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

public class ClassLoaderInterceptor
  extends AFastTrackedMethodInterceptor
{
  private static final int ID = FastInterceptorClassRegistry.Id.ClassLoaderInterceptor.ordinal();
  private static Object marker = new Object();
  private static ThreadLocal<Object> classGettingLoaded = new ThreadLocal();

  public boolean shouldCallOnMethodEnd()
  {
    return true;
  }

  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
  {
    // Stores one shared marker and returns null state, because the end call needs none.
    // shouldCallOnMethodEnd returning true is what makes the end call remove the marker.
    classGettingLoaded.set(marker);
    return null;
  }

  public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
  {
    classGettingLoaded.remove();
  }

  public int getInterceptorId()
  {
    return ID;
  }

  public static boolean isClassGettingLoaded() {
    return classGettingLoaded.get() != null;
  }

  public String getName() {
    return "cm.singularity.ClassLoaderInterceptor";
  }

  public String getDescription() {
    return "data.ClassLoader";
  }
}
