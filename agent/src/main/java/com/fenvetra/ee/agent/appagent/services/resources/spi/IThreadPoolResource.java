/*
 * Adds to the resource contract an increment of concurrent BT time for a business minute, like the
 * object-pool variant.
 */
package com.fenvetra.ee.agent.appagent.services.resources.spi;

public interface IThreadPoolResource extends IResource {
  public void incrementTimeBTRunningOn(long businessMinute, long timeSpentInConcurrentBT);
}
