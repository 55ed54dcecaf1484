package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ByteCodeTransformerHelper;
import com.fenvetra.ee.agent.util.thread.AgentThread;

/**
 * Base for memory interceptors. It decides whether an intercepted call is handled and keeps a
 * per-thread marker so nested calls on the same thread are skipped.
 */
public abstract class AMemoryInterceptor extends AFastTrackedMethodInterceptor {
  private static final Object MARKER = new Object();
  private static final ThreadLocal<Object> CONTAINED = new ThreadLocal();

  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
  {
    // Calls made during premain, on agent threads, while bytecode is being transformed, or while a
    // class is loading are skipped, so the agent's own activity is not tracked.
    if (AgentProperties.getInstance().isInPreMain()) {
      return null;
    }

    if ((isAgentThread(Thread.currentThread())) || (ByteCodeTransformerHelper.isTransformingBytes()))
    {
      return null;
    }

    if (ClassLoaderInterceptor.isClassGettingLoaded()) {
      return null;
    }

    // Reentrancy guard: only the outermost intercepted call on this thread is handled
    if (CONTAINED.get() != null) {
      return null;
    }

    // Set before the subclass runs, so any tracked call the subclass makes on this thread is
    // skipped. onMethodEndTracked clears it, or the catch below when the subclass throws, as no
    // marker then reaches the end call.
    CONTAINED.set(MARKER);
    try {
      onMethodBeginInternal(invokedObject, className, methodName, paramValues, transformationId);
    } catch (RuntimeException e) {
      clearReentrantCheck();
      throw e;
    }
    return MARKER;
  }

  private boolean isAgentThread(Thread t)
  {
    return t instanceof AgentThread;
  }

  public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
  {
    if (state == MARKER) {
      clearReentrantCheck();
    }
  }

  protected void clearReentrantCheck() {
    CONTAINED.remove();
  }

  /**
   * Always true, so each tracked begin is followed by an end call; the outermost one removes the marker.
   */
  public boolean shouldCallOnMethodEnd() {
    return true;
  }

  protected abstract Object onMethodBeginInternal(Object paramObject, String paramString1, String paramString2, Object[] paramArrayOfObject, int paramInt);
}
