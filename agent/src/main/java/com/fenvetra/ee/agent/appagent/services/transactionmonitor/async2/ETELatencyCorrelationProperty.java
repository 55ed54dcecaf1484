/*
 * Holds two tunable durations in seconds for async end-to-end latency timestamps: how often
 * retained timestamps are scanned, and the longest they are kept. Construction registers the
 * instance with the config manager, which calls the annotated setters when the keyed node
 * properties change. The getters return the latest value from atomic longs, so readers on other
 * threads see updates without locking. Until a setter runs, the values are 60 and 300.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton @NodePropertyListener(id = "ETELatencyCorrelationProperty")
public class ETELatencyCorrelationProperty {
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.ETELatencyCorrelationProperty");

  public static final String ETE_LATENCY_TIMESTAMP_RETENTION_SCAN_INTERVAL = "transaction-monitor-async2-retention-scan-interval";
  public static final String MAX_ETE_LATENCY_TIMESTAMP_RETENTION = "transaction-monitor-max-async2-retention";
  public static final int DEFAULT_ETE_LATENCY_TIMESTAMP_RETENTION_SCAN_INTERVAL = 60;
  public static final int DEFAULT_MAX_ETE_LATENCY_TIMESTAMP_RETENTION = 300;
  
  /**
   * Field initializers run before the constructor body, so both atomics already hold their
   * defaults when the instance is registered for callbacks.
   */
  private final AgentAtomicLongImpl eteLatencyTimestampScanRetentionIntervalInSec = new AgentAtomicLongImpl(DEFAULT_ETE_LATENCY_TIMESTAMP_RETENTION_SCAN_INTERVAL);
  private final AgentAtomicLongImpl maxETELatencyTimestampRetentionInSeconds = new AgentAtomicLongImpl(DEFAULT_MAX_ETE_LATENCY_TIMESTAMP_RETENTION);
  
  @Inject
  public ETELatencyCorrelationProperty(IConfigManager configManager) {
    configManager.registerConfigPropertyChangeListener(this);
  }

  @NodeProperty(
      key = ETE_LATENCY_TIMESTAMP_RETENTION_SCAN_INTERVAL,
      defaultValue = "" + DEFAULT_ETE_LATENCY_TIMESTAMP_RETENTION_SCAN_INTERVAL,
      description = "Async2 end to end latency retention scan interval"
      )
  public void setEteLatencyTimestampScanRetentionIntervalInSeconds(int eteLatencyTimestampScanRetentionIntervalInSec) {
    // The int argument is widened into the long holder; no range check is applied, so zero or
    // negative values are stored as given.
    this.eteLatencyTimestampScanRetentionIntervalInSec.set(eteLatencyTimestampScanRetentionIntervalInSec);
    logger.info("Set eteLatencyTimestampScanRetentionIntervalInSeconds to " + eteLatencyTimestampScanRetentionIntervalInSec);
  }

  public long getEteLatencyTimestampScanRetentionIntervalInSeconds() {
    return eteLatencyTimestampScanRetentionIntervalInSec.get();
  }

  @NodeProperty(
      key = MAX_ETE_LATENCY_TIMESTAMP_RETENTION,
      defaultValue = "" + DEFAULT_MAX_ETE_LATENCY_TIMESTAMP_RETENTION,
      description = "Maximum Async2 end to end latency retention interval"
      )
  public void setMaxETELatencyTimestampRetentionInSeconds(int maxETELatencyTimestampRetentionInSeconds) {
    this.maxETELatencyTimestampRetentionInSeconds.set(maxETELatencyTimestampRetentionInSeconds);
    logger.info("Set maxETELatencyTimestampRetentionInSeconds to " + maxETELatencyTimestampRetentionInSeconds);
  }

  public long getMaxEteLatencyTimestampRetentionInSeconds() {
    return maxETELatencyTimestampRetentionInSeconds.get();
  }
}
