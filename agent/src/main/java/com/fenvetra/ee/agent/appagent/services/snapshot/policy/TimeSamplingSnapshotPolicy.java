/*
 * Triggers a snapshot for a business transaction once every configured number of minutes, and
 * stops firing for all transactions after ten triggers in a minute. configure() builds a map from
 * transaction id to minute frequency. startSnapshot() keeps a next-sampling time for each
 * transaction, and the first of these times is set to a random point. A task scheduled in the
 * constructor clears the per-minute counter every 60 seconds, so the maps and the counter are
 * shared between request threads and the scheduler thread.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.Random;

public class TimeSamplingSnapshotPolicy
  implements ISnapshotPolicy
{
  /**
   * startSnapshot() compares this cap with samplesInThisMinute before it checks any transaction.
   */
  public static final int MAX_SAMPLES_PER_MINUTE = 10;
  /**
   * Entries are added on first sighting and are not cleared by configure(), so a transaction keeps
   * its pending time across reconfiguration.
   */
  private final ADConcurrentHashMap<Long, TransactionSamplingStatus> transactionSnapshotCollectionTimes = new ADConcurrentHashMap();
  private final Random random = new Random();
  private IAgentAtomicInteger samplesInThisMinute = new AgentAtomicIntegerImpl(0);
  /**
   * Holds only transactions whose policy has every-N-minutes collection enabled; a missing id
   * means no time sampling for that transaction.
   */
  private ADConcurrentHashMap<Long, ADInteger> samplingRateConfiguration = new ADConcurrentHashMap();
  private IConfigurationChannel configurationChannel;
  
  public TimeSamplingSnapshotPolicy(IConfigurationChannel configChannel, IAgentScheduledExecutorService scheduler)
  {
    this.configurationChannel = configChannel;
    
    // The first reset comes 60 seconds after construction and then every 60 seconds, independent
    // of when samples were taken.
    scheduler.scheduleAtFixedRate(new TimeSamplesResetter(this), 60L, 60L, AgentTimeUnit.SECONDS);
  }
  
  public void configure(BTConfigurations globalSnapshotConfig)
  {
    // Rates are rebuilt from scratch, so a transaction that has been removed from the
    // configuration stops firing even though its status entry remains.
    this.samplingRateConfiguration.clear();
    for (Long key : globalSnapshotConfig.getConfigurations().keySet())
    {
      SnapshotCollectionPolicy policy = ((BTConfiguration)globalSnapshotConfig.getConfigurations().get(key)).getPolicy();
      if (policy.isCollectSnapshotForEveryNMinutesEnabled()) {
        this.samplingRateConfiguration.put(key, new ADInteger(policy.getMinuteFrequency()));
      }
    }
  }
  
  public SnapshotPolicy getName()
  {
    return SnapshotPolicy.TIME_SAMPLING;
  }
  
  public SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext, long transactionId)
  {
    if (this.samplesInThisMinute.get() >= MAX_SAMPLES_PER_MINUTE) {
      return SnapshotTrigger.EMPTY_TRIGGER;
    }
    long snaphotNeededForTransctionId = -1L;
    long currentTimeMillis = ClockUtils.getCurrentTime();
    SnapshotTrigger trigger = SnapshotTrigger.EMPTY_TRIGGER;
    // A firing trigger is returned as is; any other result falls through to the shared empty
    // trigger.
    trigger = checkAndSetSnapshotStatus(transactionId, currentTimeMillis);
    if (trigger.isTriggerSnapshot()) {
      snaphotNeededForTransctionId = transactionId;
    }
    if (snaphotNeededForTransctionId != -1L)
    {
      if (transactionId != snaphotNeededForTransctionId) {
        checkAndSetSnapshotStatus(transactionId, currentTimeMillis);
      }
      return trigger;
    }
    return SnapshotTrigger.EMPTY_TRIGGER;
  }
  
  // The first time a transaction is seen, its first sample is scheduled at a random point within one sampling interval.
  private SnapshotTrigger checkAndSetSnapshotStatus(long transactionId, long currentTimeMillis)
  {
    TransactionSamplingStatus status = (TransactionSamplingStatus)this.transactionSnapshotCollectionTimes.get(Long.valueOf(transactionId));
    if (status == null)
    {
      ADInteger adInt = (ADInteger)this.samplingRateConfiguration.get(Long.valueOf(transactionId));
      // -1 marks a transaction with no configured rate, so no status entry is created for it.
      int samplingRateInt = adInt == null ? -1 : adInt.get();
      if (samplingRateInt != -1)
      {
        // Example: a rate of 5 puts the first sample at a random point 0 to 299999 ms from now,
        // and nothing fires on this first sighting; a rate of 0 makes nextInt throw
        // IllegalArgumentException.
        status = new TransactionSamplingStatus(currentTimeMillis + this.random.nextInt(60000 * samplingRateInt));
        this.transactionSnapshotCollectionTimes.put(Long.valueOf(transactionId), status);
      }
    }
    else if (currentTimeMillis >= status.nextSamplingTime)
    {
      // The due-time test is repeated inside the lock so that when several threads pass the
      // unlocked check together, only the first one fires and advances the time.
      synchronized (status)
      {
        ADInteger samplingRate = (ADInteger)this.samplingRateConfiguration.get(Long.valueOf(transactionId));
        // If the rate has been removed by a reconfiguration, nothing fires and the stored time is
        // left unchanged.
        if (samplingRate != null)
        {
          if (currentTimeMillis >= status.nextSamplingTime)
          {
            int samplingRateInt = samplingRate.get();
            // Example: a rate of 5 at time T sets the next sample to T + 300000 ms; the
            // multiplication is done in int before widening to long.
            status.nextSamplingTime = (currentTimeMillis + 60000 * samplingRateInt);
            
            this.samplesInThisMinute.incrementAndGet();
            // The message gets the newly set next-sampling time, adjusted by the configuration
            // channel's skew handler.
            return new SnapshotTrigger(true, SnapshotMessageGenerator.getMessageForTimeSampling(samplingRateInt, getSkewAdjustedTime(status)));
          }
        }
      }
    }
    return SnapshotTrigger.EMPTY_TRIGGER;
  }
  
  private long getSkewAdjustedTime(TransactionSamplingStatus status)
  {
    return this.configurationChannel.getSkewHandler().adjustWithSkew(status.nextSamplingTime);
  }
  
  /**
   * Mutable holder whose time is updated only while its own monitor is held.
   */
  private static class TransactionSamplingStatus
  {
    long nextSamplingTime;
    
    TransactionSamplingStatus(long nextSamplingTime)
    {
      this.nextSamplingTime = nextSamplingTime;
    }
  }
  
  // Clears the per-minute sample counter.
  static class TimeSamplesResetter
    implements IAgentRunnable
  {
    /**
     * Back-reference through which the task reaches the outer policy's counter.
     */
    private TimeSamplingSnapshotPolicy tssp;
    
    TimeSamplesResetter(TimeSamplingSnapshotPolicy tssp)
    {
      this.tssp = tssp;
    }
    
    public void run()
    {
      // Setting the counter to zero lets startSnapshot() pass its per-minute cap again until ten
      // more triggers have fired.
      this.tssp.samplesInThisMinute.set(0);
    }
  }
}
