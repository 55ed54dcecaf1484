/*
 * Keeps a lazily created atomic count per id in a concurrent map, for RequestCounter's per-id
 * limits.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

public class RequestCounterHelper
{
  private final ADConcurrentHashMap<Long, IAgentAtomicInteger> idCountTracker = new ADConcurrentHashMap();
  
  public RequestCounterHelper() {}
  
  /**
   * Sets each existing count to zero instead of clearing the map, so counters already handed out
   * stay attached to it.
   */
  void resetIdCountTracker() {
    ADIterator<Long> it = idCountTracker.keySetIterator();
    while (it.hasNext()) {
      Long id = (Long)it.next();
      IAgentAtomicInteger atomic = (IAgentAtomicInteger)idCountTracker.get(id);

      atomic.set(0);
    }
  }
  
  public IAgentAtomicInteger getIDCounter(long id)
  {
    IAgentAtomicInteger counter = (IAgentAtomicInteger)idCountTracker.get(Long.valueOf(id));
    if (counter == null) {
      // putIfAbsent followed by a second get makes all callers racing on a new id receive the one
      // instance that won the insertion.
      idCountTracker.putIfAbsent(Long.valueOf(id), new AgentAtomicIntegerImpl(0));
      

      return (IAgentAtomicInteger)idCountTracker.get(Long.valueOf(id));
    }
    return counter;
  }
}
