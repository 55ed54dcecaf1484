/*
 * Singleton round-robin rate limiter for information points, built with 10 and Integer.MAX_VALUE,
 * the same values InformationPointConfiguration uses as defaults for the reap interval and
 * per-interval limit. Its two update methods let configuration changes reach the inherited limiter
 * at runtime.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint;

import com.fenvetra.ee.agent.appagent.services.bciengine.RoundRobinRateLimitManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class InfoPointRateLimitManager extends RoundRobinRateLimitManager {
  @Inject
  public InfoPointRateLimitManager(IAgentSchedulerManager schedulerManager) {
    super(10, Integer.MAX_VALUE);
    // The global agent scheduler is set before reset() runs.
    this.setScheduler(schedulerManager.getAgentGlobalScheduler());
    super.reset();
  }

  public void updateNumberOfInvocationsTillSuppression(int numberOfInvocationsTillSuppression) {
    setNumberOfInvocationsTillSuppression(numberOfInvocationsTillSuppression);
  }

  public void updateReapingIntervalInSeconds(int reapingIntervalInSeconds) {
    setReapingIntervalInSeconds(reapingIntervalInSeconds);
    // Reset runs only when future is non-null; otherwise the new interval is just stored by the
    // setter.
    if (future != null) {
      super.reset();
    }
  }
}
