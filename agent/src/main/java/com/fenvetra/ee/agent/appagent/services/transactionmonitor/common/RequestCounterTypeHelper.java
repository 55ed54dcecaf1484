/*
 * Keeps a table mapping each RequestCounter.Type to its overall and per-id limits, built from
 * RequestCounterFactory. initCounters builds a fresh map and publishes it through a volatile field
 * in a single assignment, so readers see either the old table or the complete new one.
 * RequestCounter reads its limits through getMax and getMaxForID when it initialises.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter.Type;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.HashMap;
import java.util.Map;

public class RequestCounterTypeHelper
{
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.Counters");
  
  private static volatile Map<Type, TypeHelper> types;
  static
  {
    types = new HashMap();
    
    initCounters();
  }
  
  public static void initCounters()
  {
    Map<Type, TypeHelper> ltypes = new HashMap();
    ltypes.put(Type.SLOW, new TypeHelper(
      RequestCounterFactory.getMaxForSlow(), RequestCounterFactory.getMaxPerIdForSlow()));
    
    ltypes.put(Type.STALL, new TypeHelper(
      RequestCounterFactory.getMaxForStall(), RequestCounterFactory.getMaxPerIdForStall()));
    
    // Abandoned reuses the stall limits.
    ltypes.put(Type.ABANDONED, new TypeHelper(
      RequestCounterFactory.getMaxForStall(), RequestCounterFactory.getMaxPerIdForStall()));
    
    // The diagnostic per-id limit is read once here, while the overall limits stay live through
    // their atomic holders.
    ltypes.put(Type.DIAGNOSTIC, new TypeHelper(
      RequestCounterFactory.getMaxForDiagnostic(), RequestCounterFactory.getMaxPerIdForDiagnostic().get()));
    

    ltypes.put(Type.ERROR, new TypeHelper(
      RequestCounterFactory.getMaxForError(), RequestCounterFactory.getMaxPerIdForError()));
    
    ltypes.put(Type.THROWABLE, new TypeHelper(
      RequestCounterFactory.getMaxForThrowable(), RequestCounterFactory.getMaxPerIdForThrowable()));
    

    if (logger.isDebugEnabled()) {
      logger.debug("Resetting snapshot counters" + ltypes);
    }
    types = ltypes;
  }
  
  private RequestCounterTypeHelper() {}
  
  /**
   * Looks up the type without a null check, so it depends on initCounters having added every type.
   */
  static int getMax(Type type)
  {
    return types.get(type).getMax();
  }
  
  static int getMaxForID(Type type) {
    return types.get(type).getMaxForID();
  }
  
  static class TypeHelper
  {
    private IAgentAtomicInteger max;
    private int maxPerID;
    
    TypeHelper(IAgentAtomicInteger max, int maxPerID)
    {
      this.max = max;
      this.maxPerID = maxPerID;
    }
    
    /**
     * Reads the atomic holder on each call, so the result reflects the snapshot service's current
     * setting.
     */
    int getMax() {
      return max.get();
    }
    
    int getMaxForID() {
      return maxPerID;
    }
    
    public String toString()
    {
      return "Counts {max=" + max + ", maxPerID=" + maxPerID + '}';
    }
  }
}
