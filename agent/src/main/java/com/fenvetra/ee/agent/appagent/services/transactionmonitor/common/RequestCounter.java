/*
 * Rate-limits events per minute, both in total and per id, with one shared static instance for
 * each of the six types. canStartThenIncrement admits an event only while the total stays within
 * maxPerMinute and the id's count within maxPerIDPerMinute, and counts it when admitted. A
 * scheduled task clears all counts every 60 seconds. Limits come from RequestCounterTypeHelper at
 * construction and are read again for all six counters when the snapshot service reports a
 * property change.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.Observable;
import java.util.Observer;

public class RequestCounter
  implements IRequestCounter
{
  public static enum Type
  {
    SLOW, STALL, DIAGNOSTIC, ERROR, THROWABLE, ABANDONED;
    
    private Type() {} }
  
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.RequestCounter");
  

  /**
   * init copies the limits here as plain ints, so a later change in the source values takes effect
   * only after reinitAllCounters.
   */
  private int maxPerMinute;
  
  private int maxPerIDPerMinute;
  

  /**
   * Per-id counts used for the maxPerIDPerMinute check.
   */
  protected final RequestCounterHelper rch = new RequestCounterHelper();
  
  protected final IAgentAtomicInteger total = new AgentAtomicIntegerImpl(0);
  
  /**
   * Set once the global limit is exceeded, so later calls skip the lock until the next reset.
   */
  private final IAgentAtomicBoolean limitReached = new AgentAtomicBooleanImpl(false);
  
  private String name;
  
  private static final RequestCounter slow = new RequestCounter(Type.SLOW);
  private static final RequestCounter stall = new RequestCounter(Type.STALL);
  private static final RequestCounter abandoned = new RequestCounter(Type.ABANDONED);
  private static final RequestCounter error = new RequestCounter(Type.ERROR);
  /**
   * The diagnostic counter comes from the agent delegate; the other five are constructed directly.
   */
  private static final RequestCounter diagnostic = createNewRequestCounter(Type.DIAGNOSTIC);
  private static final RequestCounter throwable = new RequestCounter(Type.THROWABLE);
  
  static {
    // Runs after the six counters above exist, so a change notice can reinitialise all of them.
    TransactionSnapshotService.registerPropertyChangeObserver(new RequestCounterObserver());
  }
  
  private static class RequestCounterObserver implements Observer
  {
    private RequestCounterObserver() {}
    public void update(Observable o, Object arg)
    {
      RequestCounter.reinitAllCounters();
    }
  }
  












  /**
   * Rebuilds the type limit table first and then copies the new values into each counter; in the
   * reverse order the counters would read the old limits.
   */
  public static synchronized void reinitAllCounters()
  {
    RequestCounterTypeHelper.initCounters();
    slow.init(Type.SLOW);
    stall.init(Type.STALL);
    abandoned.init(Type.ABANDONED);
    error.init(Type.ERROR);
    diagnostic.init(Type.DIAGNOSTIC);
    throwable.init(Type.THROWABLE);
  }
  
  static class RequestCounterResetter implements IAgentRunnable { private RequestCounter counter;
    
    RequestCounterResetter(RequestCounter rc) {
      counter = rc;
    }
    
    public void run() {
      counter.resetCounter();
    }
  }
  
  public RequestCounter(Type type) {
    this(type, AgentSchedulerManager.getAgentGlobalScheduler());
  }
  
  public RequestCounter(Type type, IAgentScheduledExecutorService scheduler) {
    name = EnumHelper.getName(type, type);
    init(type);

    // The first reset fires 60 seconds after construction and then every 60 seconds, so each
    // window is measured from creation rather than from clock minutes.
    scheduler.scheduleAtFixedRate(new RequestCounterResetter(this), 60L, 60L, AgentTimeUnit.SECONDS);
  }
  




  protected static RequestCounter createNewRequestCounter(Type type)
  {
    return AgentDelegateFactory.getAgentDelegate().createRequestCounter(type);
  }
  
  private void init(Type type) {
    maxPerMinute = RequestCounterTypeHelper.getMax(type);
    maxPerIDPerMinute = RequestCounterTypeHelper.getMaxForID(type);
  }
  
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("RequestCounter [" + name + "] ");
    sb.append("{ maxPerIDPerMinute=").append(maxPerIDPerMinute);
    sb.append(", maxPerMinute=").append(maxPerMinute);
    sb.append('}');
    return sb.toString();
  }
  
  /**
   * Clears the per-id counts, the total and the limit flag; id entries stay in the map with value
   * zero. Errors are logged, not thrown, so they do not escape to the scheduler.
   */
  protected void resetCounter() {
    try {
      rch.resetIdCountTracker();
      
      total.set(0);
      
      limitReached.set(false);
    } catch (Throwable t) {
      logger.warn("Error in resetting " + this);
    }
  }
  
  public static void resetCounters() {
    slow.resetCounter();
    stall.resetCounter();
    abandoned.resetCounter();
    error.resetCounter();
    diagnostic.resetCounter();
    throwable.resetCounter();
  }
  
  public static RequestCounter getSlowRequestCounter() {
    return slow;
  }
  
  public static RequestCounter getErrorRequestCounter() {
    return error;
  }
  
  public static RequestCounter getStallRequestCounter() {
    return stall;
  }
  
  public static RequestCounter getAbandonedRequestCounter() {
    return abandoned;
  }
  
  public static RequestCounter getDiagnosticRequestCounter() {
    return diagnostic;
  }
  


  public static RequestCounter getThrowableRequestCounter()
  {
    return throwable;
  }
  



  /**
   * Example with maxPerMinute 10 and maxPerIDPerMinute 2: a third event for one id within a minute
   * is refused without setting the flag. The eleventh event overall sets limitReached, and every
   * later call returns false until the reset.
   */
  public boolean canStartThenIncrement(long id)
  {
    boolean canStartSnapshot = false;
    

    if (!limitReached.get()) {
      // Rechecks the flag under the lock so two threads cannot both pass the total test and exceed
      // maxPerMinute.
      synchronized (this) {
        if (!limitReached.get())
        {
          // Only exceeding the global limit sets the flag; a per-id refusal leaves other ids free
          // to proceed.
          if (total.get() + 1 > maxPerMinute) {
            limitReached.set(true); } else {
            IAgentAtomicInteger idCounter = rch.getIDCounter(id);
            if (idCounter.get() + 1 <= maxPerIDPerMinute)
            {
              idCounter.incrementAndGet();
              total.incrementAndGet();
              canStartSnapshot = true;
            }
          } }
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("can start snapshot:" + canStartSnapshot + getCurrentStatus(id));
    }
    
    return canStartSnapshot;
  }
  
  public String getCurrentStatus(long id) {
    return name + " max/m: " + total.get() + "(" + maxPerMinute + ") max/id/m: " + rch.getIDCounter(id).get() + " id: + " + id + " (" + maxPerIDPerMinute + ")";
  }
  



  /**
   * True once total reaches maxPerMinute. That can happen before limitReached is set, because the
   * flag is set only on the next refused attempt.
   */
  public boolean isGlobalLimitReached()
  {
    return total.get() >= maxPerMinute;
  }
  
  public boolean isLimitReachedForId(long id) {
    if (!limitReached.get()) {
      return (isGlobalLimitReached()) || (_isLimitReachedForId(id));
    }
    return true;
  }
  
  private boolean _isLimitReachedForId(long id) {
    return rch.getIDCounter(id).get() >= maxPerIDPerMinute;
  }
}
