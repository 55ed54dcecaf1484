/*
 * Keeps, for one business transaction, the GeneralPerformanceDataHolder that collects response
 * time, call and error metrics for each distinct exit call, creating it on first use and reusing
 * it afterwards. Calls to an unregistered destination are keyed by ExitCallInfo and calls to a
 * registered destination by its component id string; a generic exit type, as judged by
 * ExitTypeConfiguration.isGenericExitType, is then keyed by exit point name, while any other type
 * takes the array slot at its enum ordinal. Every aggregator comes from the owning
 * BTPerformanceDataHolder's safeGetMetricAggregator. All four maps are read and filled
 * concurrently through putIfAbsent, with per-array locking for array slots. unregisterAggregators
 * releases the registered holders from a reporter factory, and createAggregator builds
 * per-resource exit call metrics outside these maps.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointTypeHelperLanguageSpecific;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;

import java.util.List;

/**
 * Besides holding exit call holders, serves as the BT's resource metric aggregator factory through
 * createAggregator, which obtains an aggregator for a freshly built identifier rather than storing
 * anything in this class's maps.
 */
public class BTExitCallDataHolder implements IResourceMetricAggregatorFactory {

  /** The BT's performance data holder, used to create aggregators in the BT */
  private final BTPerformanceDataHolder btPerformanceDataHolder;

  /**
   * An map of {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo} vs {@link GeneralPerformanceDataHolder}s
   * (indexed by exit point type) for exit call invocations to unregistered components
   */
  private final ADConcurrentHashMap<ExitCallInfo, GeneralPerformanceDataHolder[]> unregisteredExitCallAggregators;

  /**
   * Per ExitCallInfo, a map of exit point name to holder for generic exit types to unregistered
   * components; filled by getSubtypeUnregisteredExitCallPerfDataHolder and cleared per key by
   * removeUnregisteredExitCallInfo.
   */
  private final ADConcurrentHashMap<ExitCallInfo, ADConcurrentHashMap<String, GeneralPerformanceDataHolder>> subtypeUnregisteredExitCallAggregators;

  /**
   * an map of to tier vs {@link GeneralPerformanceDataHolder}s for Exit Call To Invocations aggregators.
   */
  private final ADConcurrentHashMap<String, GeneralPerformanceDataHolder[]> registeredExitCallAggregators;

  /**
   * an map of to tier vs a map of exit point name to {@link GeneralPerformanceDataHolder}, for generic exit types.
   */
  private final ADConcurrentHashMap<String, ADConcurrentHashMap<String, GeneralPerformanceDataHolder>> subtypeRegisteredExitCallAggregators;

  /**
   * Creates the exit call data holder of a BT; aggregators are created through the given {@link BTPerformanceDataHolder}.
   */
  public BTExitCallDataHolder(BTPerformanceDataHolder btPerformanceDataHolder) {
    this.btPerformanceDataHolder = btPerformanceDataHolder;
    // All four outer maps are BoundedConcurrentHashMaps with a bound of 5000 plus a service name
    // and a limit label; how entries past that bound are handled is decided by
    // BoundedConcurrentHashMap. The inner per-exit-point maps created later are plain
    // ADConcurrentHashMaps.
    this.unregisteredExitCallAggregators = new BoundedConcurrentHashMap<ExitCallInfo, GeneralPerformanceDataHolder[]>(5000, "TransactionMonitoringService", "BTPerformanceDataHolder-unregisteredExitCallAggregators-limit");
    this.subtypeUnregisteredExitCallAggregators = new BoundedConcurrentHashMap<ExitCallInfo, ADConcurrentHashMap<String, GeneralPerformanceDataHolder>>(5000, "TransactionMonitoringService", "BTPerformanceDataHolder-subtypeUnregisteredExitCallAggregators-limit");
    this.registeredExitCallAggregators = new BoundedConcurrentHashMap<String, GeneralPerformanceDataHolder[]>(5000, "TransactionMonitoringService", "BTPerformanceDataHolder-registeredExitCallAggregators-limit");
    this.subtypeRegisteredExitCallAggregators = new BoundedConcurrentHashMap<String, ADConcurrentHashMap<String, GeneralPerformanceDataHolder>>(5000, "TransactionMonitoringService", "BTPerformanceDataHolder-subtypeRegisteredExitCallAggregators-limit");

  }

  /**
   * Removes the given exit call info from unregisteredExitCallAggregator. It might be required to clean up data as exit point aggregator
   * metrics are generated even for few calls.
   */
  protected void removeUnregisteredExitCallInfo(ExitCallInfo exitCallInfo) {
    // Both maps keyed by ExitCallInfo are cleared for this key, so the next call for it starts
    // with fresh holders and fresh aggregator lookups; the removed holders are not passed through
    // unregisterAggregators here.
    this.unregisteredExitCallAggregators.remove(exitCallInfo);
    this.subtypeUnregisteredExitCallAggregators.remove(exitCallInfo);
  }

  /**
   * Releases registered-destination holders from the given reporter factory by delegating to
   * GeneralPerformanceDataHolder.unregisterAggregators. Only the two maps keyed by destination
   * component id are walked; holders stored under ExitCallInfo keys stay untouched. The maps are
   * not emptied, so later lookups still return these same holders.
   */
  protected void unregisterAggregators(IMetricReporterFactory aggregatorFactory) {
    ADIterator<GeneralPerformanceDataHolder[]> it = registeredExitCallAggregators.valuesIterator();
    while (it.hasNext()) {
      GeneralPerformanceDataHolder[] map = it.next();
      // Slots for exit types that were never called stay null and are skipped.
      for (int index = 0; index < map.length; index++) {
        GeneralPerformanceDataHolder dataHolder = map[index];
        if (dataHolder != null) {
          dataHolder.unregisterAggregators(aggregatorFactory);
        }
      }
    }

    // Generic-type holders sit one level deeper, inside a per-name inner map for each destination.
    ADIterator<ADConcurrentHashMap<String, GeneralPerformanceDataHolder>> it1 = subtypeRegisteredExitCallAggregators.valuesIterator();
    while (it1.hasNext()) {
      ADConcurrentHashMap<String, GeneralPerformanceDataHolder> subtypeVsDataHolder = it1.next();
      ADIterator<String> innerIter = subtypeVsDataHolder.keySetIterator();
      while (innerIter.hasNext()) {
        String subtype = innerIter.next();
        // Each value is fetched by key during the walk; the null check covers a key whose entry is
        // gone by the time of the lookup.
        GeneralPerformanceDataHolder dataHolder = subtypeVsDataHolder.get(subtype);
        if (dataHolder != null) {
          dataHolder.unregisterAggregators(aggregatorFactory);
        }

      }
    }
  }

  /**
   * Entry point for calls to an unregistered destination: picks the per-name store for generic
   * exit types and the per-ordinal store otherwise, so one ExitCallInfo can own holders in both
   * maps.
   */
  protected final GeneralPerformanceDataHolder getUnregisteredExitCallPerfDataHolder(ExitCallInfo exitCallInfo,
                                                                                     TransactionExitPointType exitType,
                                                                                     List<ComponentLink> callerChain,
                                                                                     String exitPointName,
                                                                                     boolean isElapsedTimeInNanos,
                                                                                     AExitComponent exitComponent,
                                                                                     long componentID)
          throws MetricOverflowException, MetricReporterTypeMismatchException {
    // The choice is made per call from both the exit type and the exit point name.
    if (ExitTypeConfiguration.isGenericExitType(exitType, exitPointName)) {
      return getSubtypeUnregisteredExitCallPerfDataHolder(exitCallInfo, exitType, callerChain, exitPointName, isElapsedTimeInNanos, exitComponent, componentID);
    } else {
      return getTypedUnregisteredExitCallPerfDataHolder(exitCallInfo, exitType, callerChain, exitPointName, isElapsedTimeInNanos, exitComponent, componentID);
    }

  }

  /**
   * Finds or creates the holder for one generic exit point name under the given ExitCallInfo. Two
   * calls with the same ExitCallInfo and names "a" and "b" leave one inner map holding two
   * holders; a repeated name returns the stored holder without fetching aggregators again.
   */
  protected final GeneralPerformanceDataHolder getSubtypeUnregisteredExitCallPerfDataHolder(ExitCallInfo exitCallInfo,
                                                                                            TransactionExitPointType exitType,
                                                                                            List<ComponentLink> callerChain,
                                                                                            String exitPointName,
                                                                                            boolean isElapsedTimeInNanos,
                                                                                            AExitComponent exitComponent,
                                                                                            long componentID)
          throws MetricOverflowException, MetricReporterTypeMismatchException {

    GeneralPerformanceDataHolder dataHolder = null;
    ADConcurrentHashMap<String, GeneralPerformanceDataHolder> typeVsDataHolder = this.subtypeUnregisteredExitCallAggregators.get(exitCallInfo);
    if (typeVsDataHolder == null) {
      ADConcurrentHashMap<String, GeneralPerformanceDataHolder> newTypeVsDataHolder = new ADConcurrentHashMap<String, GeneralPerformanceDataHolder>();
      // If another thread installed an inner map first, putIfAbsent returns it and this thread's
      // new map is dropped, so all threads share one inner map per key.
      typeVsDataHolder = this.subtypeUnregisteredExitCallAggregators.putIfAbsent(exitCallInfo, newTypeVsDataHolder);
      if (typeVsDataHolder == null) {
        typeVsDataHolder = newTypeVsDataHolder;
      }
    }
    dataHolder = typeVsDataHolder.get(exitPointName);

    if (dataHolder == null) {
      // The holder and its three aggregators are built before the race is settled; a thread that
      // loses the putIfAbsent returns the winner's holder and discards its own, though its
      // aggregator lookups have already run.
      GeneralPerformanceDataHolder newDataHolder = createBTExitCallPerfDataHolderFromExitCallInfo(exitCallInfo, exitType, callerChain, exitPointName, exitComponent, componentID);
      dataHolder = typeVsDataHolder.putIfAbsent(exitPointName, newDataHolder);
      if (dataHolder == null) {
        dataHolder = newDataHolder;
      }
    }

    // Runs on every lookup, not only on creation, so a holder first made for a non-nanosecond call
    // gains its nanosecond aggregator on the first later call that reports nanoseconds.
    updateNanosecondAggregator(dataHolder, exitCallInfo, exitType, callerChain, exitPointName, isElapsedTimeInNanos, exitComponent, componentID);
    return dataHolder;
  }

  /**
   * Finds or creates the holder for a non-generic exit type under the given ExitCallInfo, using an
   * array with one slot per exit point type.
   */
  protected final GeneralPerformanceDataHolder getTypedUnregisteredExitCallPerfDataHolder(ExitCallInfo exitCallInfo,
                                                                                          TransactionExitPointType exitType,
                                                                                          List<ComponentLink> callerChain,
                                                                                          String exitPointName,
                                                                                          boolean isElapsedTimeInNanos,
                                                                                          AExitComponent exitComponent,
                                                                                          long componentID)
          throws MetricOverflowException, MetricReporterTypeMismatchException {
    GeneralPerformanceDataHolder[] exitCallPerfCounters = unregisteredExitCallAggregators.get(exitCallInfo);
    if (exitCallPerfCounters == null) {
      // Sized by getNumExitPoints and indexed by exitType.ordinal(), so every ordinal must be
      // below that count or the slot access throws ArrayIndexOutOfBoundsException. For example,
      // calls of types with ordinals 2 and 5 to the same ExitCallInfo share one array and fill
      // slots 2 and 5.
      exitCallPerfCounters = new GeneralPerformanceDataHolder[TransactionExitPointTypeHelperLanguageSpecific.getNumExitPoints()];
      GeneralPerformanceDataHolder[] holder = unregisteredExitCallAggregators.putIfAbsent(exitCallInfo, exitCallPerfCounters);
      if(holder != null){
          exitCallPerfCounters = holder;
      }
    }

    int exitTypeIndex = exitType.ordinal();
    if (exitCallPerfCounters[exitTypeIndex] == null) {
      // The holder is built outside the lock to keep the lock short; the second null check inside
      // lets only the first thread store its holder, and later threads leave the slot as it is.
      GeneralPerformanceDataHolder tempDataHolder = createBTExitCallPerfDataHolderFromExitCallInfo(exitCallInfo, exitType, callerChain, exitPointName, exitComponent, componentID);
      // Locking on the array itself serialises slot writes per key while calls for other keys
      // proceed in parallel.
      synchronized (exitCallPerfCounters) {
        if (exitCallPerfCounters[exitTypeIndex] == null) {
          exitCallPerfCounters[exitTypeIndex] = tempDataHolder;
        }
      }
    }

    // Read again after the locked step so a thread whose holder lost the race returns the stored
    // one.
    GeneralPerformanceDataHolder dataHolder = exitCallPerfCounters[exitTypeIndex];
    updateNanosecondAggregator(dataHolder, exitCallInfo, exitType, callerChain, exitPointName, isElapsedTimeInNanos, exitComponent, componentID);
    return dataHolder;
  }

  /**
   * Attaches the average response time in nanoseconds aggregator to a holder keyed by
   * ExitCallInfo. It acts only when the call reports nanoseconds and the holder has none yet; if
   * safeGetMetricAggregator returns null the holder stays without one and the next nanosecond call
   * tries again.
   */
  private void updateNanosecondAggregator(GeneralPerformanceDataHolder dataHolder,
                                          ExitCallInfo exitCallInfo,
                                          TransactionExitPointType exitType,
                                          List<ComponentLink> callerChain,
                                          String exitPointName,
                                          boolean isElapsedTimeInNanos,
                                          AExitComponent exitComponent,
                                          long componentID)
          throws MetricOverflowException, MetricReporterTypeMismatchException {

    // The nanosecond aggregator is attached once, and only when the elapsed time is measured in nanoseconds
    if (isElapsedTimeInNanos
            && dataHolder.getAvgResponseTimeInNanosAggregator() == null) {
      //get aggregator from ComponentID so each Tier should have its own nano aggregator..
      long reportingComponentId = componentID;
      // The counter carries the reporting componentID, not the destination, so each reporting tier
      // gets its own nanosecond metric.
      IMetricAggregator aggregator = btPerformanceDataHolder.safeGetMetricAggregator(new BTExitCallPerformanceCounter(reportingComponentId, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME_IN_NANOS, callerChain, exitType, exitPointName, exitCallInfo, exitComponent));
      if (null != aggregator) {
        dataHolder.setAvgResponseTimeInNanosAggregator(aggregator);
      }
    }
  }

  /**
   * Builds a holder for an ExitCallInfo destination: the average response time, calls per minute
   * and errors per minute aggregators are fetched now, while heap allocation and network
   * aggregators are left to creators invoked later. A MetricOverflowException or
   * MetricReporterTypeMismatchException from any fetch propagates and no holder is stored.
   */
  private GeneralPerformanceDataHolder createBTExitCallPerfDataHolderFromExitCallInfo(ExitCallInfo exitCallInfo,
                                                                                      TransactionExitPointType exitType,
                                                                                      List<ComponentLink> callerChain,
                                                                                      String exitPointName,
                                                                                      AExitComponent exitComponent,
                                                                                      long componentID)
          throws MetricReporterTypeMismatchException, MetricOverflowException {
    IMetricAggregator artAgg = btPerformanceDataHolder.safeGetMetricAggregator(new BTExitCallPerformanceCounter(componentID, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, callerChain, exitType, exitPointName, exitCallInfo, exitComponent));
    IMetricAggregator cpmAgg = btPerformanceDataHolder.safeGetMetricAggregator(new BTExitCallPerformanceCounter(componentID, BTPerformanceCounterType.CALLS_PER_MIN, callerChain, exitType, exitPointName, exitCallInfo, exitComponent));
    IMetricAggregator epmAgg = btPerformanceDataHolder.safeGetMetricAggregator(new BTExitCallPerformanceCounter(componentID, BTPerformanceCounterType.ERRORS_PER_MIN, callerChain, exitType, exitPointName, exitCallInfo, exitComponent));
    //these aggregators are created on demand, hence we can pass creators for them
    IHeapAllocationsAggregatorCreator heapAggrCreator = new BTExitCallPerformanceCounterHeapCreator(btPerformanceDataHolder, callerChain, exitType, exitPointName, exitCallInfo, exitComponent);
    // Both creators carry the ExitCallInfo, so their metrics name the same destination as the
    // three eager aggregators.
    return new GeneralPerformanceDataHolder(artAgg, cpmAgg, epmAgg, heapAggrCreator, new ExitCallInfoNetworkMetricAggregatorCreator(btPerformanceDataHolder, exitPointName, callerChain, exitType, exitCallInfo, exitComponent));
  }


  /**
   * Same generic/typed split as for unregistered destinations, keyed by the destination component
   * id string.
   */
  protected GeneralPerformanceDataHolder getRegisteredExitCallPerfDataHolder(String toCompId,
                                                                             TransactionExitPointType exitType,
                                                                             List<ComponentLink> callerChain,
                                                                             String exitPointName,
                                                                             boolean isElapsedTimeInNanos,
                                                                             AExitComponent exitComponent,
                                                                             long componentID)
          throws MetricOverflowException, MetricReporterTypeMismatchException {

    if (ExitTypeConfiguration.isGenericExitType(exitType, exitPointName)) {
      return getSubtypeRegisteredExitCallPerfDataHolder(toCompId, exitType, callerChain, exitPointName, isElapsedTimeInNanos, exitComponent, componentID);
    } else {
      return getTypedRegisteredExitCallPerfDataHolder(toCompId, exitType, callerChain, exitPointName, isElapsedTimeInNanos, exitComponent, componentID);
    }
  }

  /**
   * Incoming counterpart of getRegisteredExitCallPerfDataHolder. It reads and fills the same two
   * maps, so for a given destination, type and name whichever direction creates the holder first
   * decides whether its three eager aggregators use BTExitCallPerformanceCounter or
   * BTIncomingExitCallPerformanceCounter; the other direction then reuses that holder.
   */
  protected GeneralPerformanceDataHolder getRegisteredIncomingExitCallPerfDataHolder(String toCompId,
                                                                                     TransactionExitPointType exitType,
                                                                                     List<ComponentLink> callerChain,
                                                                                     String exitPointName,
                                                                                     boolean isElapsedTimeInNanos,
                                                                                     AExitComponent exitComponent,
                                                                                     long componentID)
          throws MetricOverflowException, MetricReporterTypeMismatchException {

    if (ExitTypeConfiguration.isGenericExitType(exitType, exitPointName)) {
      return getSubtypeRegisteredIncomingExitCallPerfDataHolder(toCompId, exitType, callerChain, exitPointName, isElapsedTimeInNanos, exitComponent, componentID);
    } else {
      return getTypedRegisteredIncomingExitCallPerfDataHolder(toCompId, exitType, callerChain, exitPointName, isElapsedTimeInNanos, exitComponent, componentID);
    }
  }

  /**
   * Generic exit types to a registered destination: one inner map per component id and one holder
   * per exit point name, created on first use as in the unregistered subtype path.
   */
  protected GeneralPerformanceDataHolder getSubtypeRegisteredExitCallPerfDataHolder(String toCompId,
                                                                                    TransactionExitPointType exitType,
                                                                                    List<ComponentLink> callerChain,
                                                                                    String exitPointName,
                                                                                    boolean isElapsedTimeInNanos,
                                                                                    AExitComponent exitComponent,
                                                                                    long componentID)
          throws MetricOverflowException, MetricReporterTypeMismatchException {
    GeneralPerformanceDataHolder dataHolder = null;
    ADConcurrentHashMap<String, GeneralPerformanceDataHolder> typeVsDataHolder = subtypeRegisteredExitCallAggregators.get(toCompId);
    if (typeVsDataHolder == null) {
      // On a miss the inner map is installed with putIfAbsent, which hands back any map another
      // thread stored meanwhile.
      typeVsDataHolder = getExistingSubTypePerformanceDataHolder(toCompId);
    }
    dataHolder = typeVsDataHolder.get(exitPointName);

    if (dataHolder == null) {
      // As in the unregistered path, a thread that loses the putIfAbsent below discards this
      // holder and returns the stored one.
      GeneralPerformanceDataHolder newDataHolder = createBTExitCallPerfDataHolderFromCompId(toCompId, exitType, callerChain, exitPointName, exitComponent, componentID);
      dataHolder = typeVsDataHolder.putIfAbsent(exitPointName, newDataHolder);
      if (dataHolder == null) {
        dataHolder = newDataHolder;
      }
    }

    // Uses the String overload, whose counter names the destination by toCompId.
    updateNanosecondAggregator(dataHolder, toCompId, exitType, callerChain, exitPointName, isElapsedTimeInNanos, exitComponent, componentID);
    return dataHolder;
  }

  /**
   * Same lookup as the outgoing subtype path; only a newly created holder differs, with its three
   * eager aggregators built from BTIncomingExitCallPerformanceCounter.
   */
  protected GeneralPerformanceDataHolder getSubtypeRegisteredIncomingExitCallPerfDataHolder(String toCompId,
                                                                                            TransactionExitPointType exitType,
                                                                                            List<ComponentLink> callerChain,
                                                                                            String exitPointName,
                                                                                            boolean isElapsedTimeInNanos,
                                                                                            AExitComponent exitComponent,
                                                                                            long componentID)
          throws MetricOverflowException, MetricReporterTypeMismatchException {
    GeneralPerformanceDataHolder dataHolder = null;
    ADConcurrentHashMap<String, GeneralPerformanceDataHolder> typeVsDataHolder = subtypeRegisteredExitCallAggregators.get(toCompId);
    if (typeVsDataHolder == null) {
      typeVsDataHolder = getExistingSubTypePerformanceDataHolder(toCompId);
    }
    dataHolder = typeVsDataHolder.get(exitPointName);

    if (dataHolder == null) {
      GeneralPerformanceDataHolder newDataHolder = createIncomingBTExitCallPerfDataHolderFromCompId(toCompId, exitType, callerChain, exitPointName, exitComponent, componentID);
      dataHolder = typeVsDataHolder.putIfAbsent(exitPointName, newDataHolder);
      if (dataHolder == null) {
        dataHolder = newDataHolder;
      }
    }

    // The nanosecond aggregator attached here is built from BTExitCallPerformanceCounter, as on
    // the outgoing path.
    updateNanosecondAggregator(dataHolder, toCompId, exitType, callerChain, exitPointName, isElapsedTimeInNanos, exitComponent, componentID);
    return dataHolder;
  }

  /**
   * Despite the name, always allocates a new inner map and tries to install it, then returns the
   * stored map, which is the new one only if no other thread got there first.
   */
  private ADConcurrentHashMap<String, GeneralPerformanceDataHolder> getExistingSubTypePerformanceDataHolder(String toCompId) {
    ADConcurrentHashMap<String, GeneralPerformanceDataHolder> newTypeVsDataHolder = new ADConcurrentHashMap<String, GeneralPerformanceDataHolder>();
    ADConcurrentHashMap<String, GeneralPerformanceDataHolder> typeVsDataHolder = subtypeRegisteredExitCallAggregators.putIfAbsent(toCompId, newTypeVsDataHolder);
    if (typeVsDataHolder == null) {
      typeVsDataHolder = newTypeVsDataHolder;
    }
    return typeVsDataHolder;
  }

  /**
   * Non-generic exit types to a registered destination: one array of holders per component id,
   * filled slot by slot under the array's lock.
   */
  protected GeneralPerformanceDataHolder getTypedRegisteredExitCallPerfDataHolder(String toCompId,
                                                                                   TransactionExitPointType exitType,
                                                                                   List<ComponentLink> callerChain,
                                                                                   String exitPointName,
                                                                                   boolean isElapsedTimeInNanos,
                                                                                   AExitComponent exitComponent,
                                                                                   long componentID)
          throws MetricOverflowException, MetricReporterTypeMismatchException {
    // A hit reads the array without locking; a miss installs one through
    // getExistingTypePerformanceDataHolders.
    GeneralPerformanceDataHolder[] exitCallPerfCounters = registeredExitCallAggregators.get(toCompId);
    if (exitCallPerfCounters == null) {
      exitCallPerfCounters = getExistingTypePerformanceDataHolders(toCompId);
    }

    // Same bound as the unregistered array: the ordinal must be below getNumExitPoints.
    int exitTypeIndex = exitType.ordinal();
    if (exitCallPerfCounters[exitTypeIndex] == null) {
      GeneralPerformanceDataHolder tempDataHolder = createBTExitCallPerfDataHolderFromCompId(toCompId, exitType, callerChain, exitPointName, exitComponent, componentID);
      synchronized (exitCallPerfCounters) {
        if (exitCallPerfCounters[exitTypeIndex] == null) {
          exitCallPerfCounters[exitTypeIndex] = tempDataHolder;
        }
      }
    }

    // The nanosecond aggregator is fetched inline here with the destination id. Once set, the null
    // check in both this block and the helper called below keeps any later call from replacing it.
    GeneralPerformanceDataHolder dataHolder = exitCallPerfCounters[exitTypeIndex];
    // The nanosecond aggregator is attached once, and only when the elapsed time is measured in nanoseconds
    if (isElapsedTimeInNanos
            && dataHolder.getAvgResponseTimeInNanosAggregator() == null) {
      //get aggregator from ComponentID so each Tier should have its own nano aggregator..
      IMetricAggregator aggregator = btPerformanceDataHolder.safeGetMetricAggregator(new BTExitCallPerformanceCounter(componentID, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME_IN_NANOS, callerChain, exitType, exitPointName, toCompId, exitComponent));
      if (null != aggregator) {
        dataHolder.setAvgResponseTimeInNanosAggregator(aggregator);
      }
    }

    updateNanosecondAggregator(dataHolder, toCompId, exitType, callerChain, exitPointName, isElapsedTimeInNanos, exitComponent, componentID);
    return dataHolder;
  }

  /**
   * Incoming counterpart of getTypedRegisteredExitCallPerfDataHolder; a newly filled slot gets a
   * holder whose eager aggregators come from BTIncomingExitCallPerformanceCounter.
   */
  protected GeneralPerformanceDataHolder getTypedRegisteredIncomingExitCallPerfDataHolder(String toCompId,
                                                                                           TransactionExitPointType exitType,
                                                                                           List<ComponentLink> callerChain,
                                                                                           String exitPointName,
                                                                                           boolean isElapsedTimeInNanos,
                                                                                           AExitComponent exitComponent,
                                                                                           long componentID)
          throws MetricOverflowException, MetricReporterTypeMismatchException {
    GeneralPerformanceDataHolder[] exitCallPerfCounters = registeredExitCallAggregators.get(toCompId);
    if (exitCallPerfCounters == null) {
      exitCallPerfCounters = getExistingTypePerformanceDataHolders(toCompId);
    }

    int exitTypeIndex = exitType.ordinal();
    if (exitCallPerfCounters[exitTypeIndex] == null) {
      GeneralPerformanceDataHolder tempDataHolder = createIncomingBTExitCallPerfDataHolderFromCompId(toCompId, exitType, callerChain, exitPointName, exitComponent, componentID);
      synchronized (exitCallPerfCounters) {
        if (exitCallPerfCounters[exitTypeIndex] == null) {
          exitCallPerfCounters[exitTypeIndex] = tempDataHolder;
        }
      }
    }

    GeneralPerformanceDataHolder dataHolder = exitCallPerfCounters[exitTypeIndex];
    // The inline nanosecond step uses BTIncomingExitCallPerformanceCounter; the helper call that
    // follows builds its counter from BTExitCallPerformanceCounter and acts only if the holder
    // still has no nanosecond aggregator.
    if (isElapsedTimeInNanos
            && dataHolder.getAvgResponseTimeInNanosAggregator() == null) {
      //get aggregator from ComponentID so each Tier should have its own nano aggregator..
      IMetricAggregator aggregator = btPerformanceDataHolder.safeGetMetricAggregator(new BTIncomingExitCallPerformanceCounter(componentID, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME_IN_NANOS, callerChain, exitType, exitPointName, toCompId, exitComponent));
      if (null != aggregator) {
        dataHolder.setAvgResponseTimeInNanosAggregator(aggregator);
      }
    }

    updateNanosecondAggregator(dataHolder, toCompId, exitType, callerChain, exitPointName, isElapsedTimeInNanos, exitComponent, componentID);
    return dataHolder;
  }

  /**
   * Like getExistingSubTypePerformanceDataHolder, always allocates a fresh array sized by
   * getNumExitPoints, installs it only if the key is absent and returns whichever array is stored.
   */
  private GeneralPerformanceDataHolder[] getExistingTypePerformanceDataHolders(String toCompId) {
    GeneralPerformanceDataHolder[] exitCallPerfCounters;
    exitCallPerfCounters = new GeneralPerformanceDataHolder[TransactionExitPointTypeHelperLanguageSpecific.getNumExitPoints()];
    GeneralPerformanceDataHolder[] map = this.registeredExitCallAggregators.putIfAbsent(toCompId, exitCallPerfCounters);
    if (map != null) {
      exitCallPerfCounters = map;
    }
    return exitCallPerfCounters;
  }


  /**
   * Builds a holder for a registered destination named by toCompId with outgoing counters; the
   * heap and network creators are keyed by toCompId as well.
   */
  private GeneralPerformanceDataHolder createBTExitCallPerfDataHolderFromCompId(String toCompId, TransactionExitPointType exitType, List<ComponentLink> callerChain, String exitPointName, AExitComponent exitComponent, long componentID)
          throws MetricReporterTypeMismatchException, MetricOverflowException {
    IMetricAggregator artAgg = btPerformanceDataHolder.safeGetMetricAggregator(new BTExitCallPerformanceCounter(componentID, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, callerChain, exitType, exitPointName, toCompId, exitComponent));
    IMetricAggregator cpmAgg = btPerformanceDataHolder.safeGetMetricAggregator(new BTExitCallPerformanceCounter(componentID, BTPerformanceCounterType.CALLS_PER_MIN, callerChain, exitType, exitPointName, toCompId, exitComponent));
    IMetricAggregator epmAgg = btPerformanceDataHolder.safeGetMetricAggregator(new BTExitCallPerformanceCounter(componentID, BTPerformanceCounterType.ERRORS_PER_MIN, callerChain, exitType, exitPointName, toCompId, exitComponent));
    //these aggregators are created on demand, hence we can pass creators for them
    IHeapAllocationsAggregatorCreator heapAggrCreator = new CompIdPerformanceCounterHeapCreator(btPerformanceDataHolder, callerChain, exitType, exitPointName, toCompId, exitComponent);
    return new GeneralPerformanceDataHolder(artAgg, cpmAgg, epmAgg, heapAggrCreator, new CompIdNetworkMetricAggregatorCreator(btPerformanceDataHolder, exitPointName, callerChain, exitType, toCompId, exitComponent));
  }

  /**
   * Differs from createBTExitCallPerfDataHolderFromCompId only in the three eager counters, which
   * are BTIncomingExitCallPerformanceCounter; the heap and network creators are the same CompId
   * ones.
   */
  private GeneralPerformanceDataHolder createIncomingBTExitCallPerfDataHolderFromCompId(String toCompId, TransactionExitPointType exitType, List<ComponentLink> callerChain, String exitPointName, AExitComponent exitComponent, long componentID)
          throws MetricReporterTypeMismatchException, MetricOverflowException {
    IMetricAggregator artAgg = btPerformanceDataHolder.safeGetMetricAggregator(new BTIncomingExitCallPerformanceCounter(componentID, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, callerChain, exitType, exitPointName, toCompId, exitComponent));
    IMetricAggregator cpmAgg = btPerformanceDataHolder.safeGetMetricAggregator(new BTIncomingExitCallPerformanceCounter(componentID, BTPerformanceCounterType.CALLS_PER_MIN, callerChain, exitType, exitPointName, toCompId, exitComponent));
    IMetricAggregator epmAgg = btPerformanceDataHolder.safeGetMetricAggregator(new BTIncomingExitCallPerformanceCounter(componentID, BTPerformanceCounterType.ERRORS_PER_MIN, callerChain, exitType, exitPointName, toCompId, exitComponent));
    //these aggregators are created on demand, hence we can pass creators for them
    IHeapAllocationsAggregatorCreator heapAggrCreator = new CompIdPerformanceCounterHeapCreator(btPerformanceDataHolder, callerChain, exitType, exitPointName, toCompId, exitComponent);
    return new GeneralPerformanceDataHolder(artAgg, cpmAgg, epmAgg, heapAggrCreator, new CompIdNetworkMetricAggregatorCreator(btPerformanceDataHolder, exitPointName, callerChain, exitType, toCompId, exitComponent));
  }

  /**
   * String-keyed overload of the nanosecond step, with the same conditions and retry-on-null
   * behavior as the ExitCallInfo overload and the destination given as toCompId.
   */
  private void updateNanosecondAggregator(GeneralPerformanceDataHolder dataHolder, String toCompId, TransactionExitPointType exitType, List<ComponentLink> callerChain, String exitPointName, boolean isElapsedTimeInNanos, AExitComponent exitComponent, long componentID)
          throws MetricOverflowException, MetricReporterTypeMismatchException {
    // The nanosecond aggregator is attached once, and only when the elapsed time is measured in nanoseconds
    if (isElapsedTimeInNanos
            && dataHolder.getAvgResponseTimeInNanosAggregator() == null) {
      //get aggregator from ComponentID so each Tier should have its own nano aggregator..
      long reportingComponentId = componentID;
      // As in the other overload, the counter carries the reporting componentID so each tier has
      // its own nanosecond metric.
      IMetricAggregator aggregator = btPerformanceDataHolder.safeGetMetricAggregator(new BTExitCallPerformanceCounter(reportingComponentId, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME_IN_NANOS, callerChain, exitType, exitPointName, toCompId, exitComponent));
      if (null != aggregator) {
        dataHolder.setAvgResponseTimeInNanosAggregator(aggregator);
      }
    }
  }

  /**
   * Obtains an aggregator for one resource-level metric of an exit call to toCompId. The
   * asyncActivityAddId argument plays no part in the identifier, and nothing is cached here, so
   * each call goes through safeGetMetricAggregator.
   */
  @Override
  public IMetricAggregator createAggregator(IResource resource, String metricType, String toCompId, TransactionExitPointType exitPointType, String asyncActivityAddId) throws MetricReporterTypeMismatchException, MetricOverflowException {
    IMetricAggregator returnMetricAggregator = null;
    // The BT id in the metric path comes from the owning data holder.
    AgentRawMetricIdentifier metricId = getExitCallMetricIdentifierForResource(resource, btPerformanceDataHolder.getBtID(), metricType, toCompId, exitPointType);
    if (metricId != null) {
      // Any MetricOverflowException or MetricReporterTypeMismatchException from the lookup
      // propagates to the caller.
      returnMetricAggregator = btPerformanceDataHolder.safeGetMetricAggregator(metricId);
    }
    return returnMetricAggregator;
  }

  /**
   * Builds the metric path in the order BTs, BT id, Component, Exit Call, To and Resource, so two
   * resources with the same name on one exit call to one destination yield the same identifier
   * string. A null resource throws NullPointerException at getName.
   */
  private AgentRawMetricIdentifier getExitCallMetricIdentifierForResource(IResource resource, long btID, String metricType, String toCompId, TransactionExitPointType exitPointType) {
    CategoryNav categoryNav = new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
    categoryNav.addMetricLink("BTs");
    categoryNav.addMetricLink("BT", Long.toString(btID));
    // This link is the agent's own component id string from TransactionMonitoringService, not a
    // componentID argument as used by the holder paths.
    categoryNav.addMetricLink("Component", TransactionMonitoringService.getComponentIDString());
    categoryNav.addMetricLink("Exit Call", EnumHelper.getName(exitPointType, exitPointType));
    categoryNav.addMetricLink("To", toCompId);
    categoryNav.addMetricLink("Resource", resource.getName());
    AgentRawMetricIdentifier metricId = createRawMetricIdForResource(categoryNav, metricType);
    return metricId;
  }

  /**
   * Turns the path and metric type into a PerformanceCounter string and pairs it with fixed
   * settings, whatever the metric type: average aggregation, average time rollup, collective
   * cluster rollup and regular-counter hole handling.
   */
  AgentRawMetricIdentifier createRawMetricIdForResource(CategoryNav categoryNav, String metricType) {
    PerformanceCounter counterString = new PerformanceCounter(categoryNav, metricType);
    AgentRawMetricIdentifier metricId =
            new AgentRawMetricIdentifier(counterString.getStringRepresentation(),
                    MetricAggregatorType.AVERAGE,
                    MetricTimeRollupType.AVERAGE,
                    MetricClusterRollupType.COLLECTIVE,
                    MetricHoleHandlingType.REGULAR_COUNTER);
    return metricId;
  }
}
