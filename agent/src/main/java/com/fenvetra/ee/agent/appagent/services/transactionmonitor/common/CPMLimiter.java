package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

/**
 * Utility class meant to limit the number of calls per minute. This always counts its calls
 * in whole minutes so that measurements are consistent. "CPM" and "calls per minute" are used interchangeably here.
 *
 */
public class CPMLimiter {
   /**
    * Minute buckets come from integer division. For example, a call at 125000 ms falls in minute
    * 2.
    */
   public static final long MILLIS_PER_MINUTE = 60*1000;

   /**
    * The minute that this limiter last applied a count to.
    */
   private long lastMinute = 0;

   /**
    * A limit on how many calls per minute are allowed.
    */
   private int cpmLimit;

   /**
    * The number of calls that have been recorded since {@link #lastMinute}.
    */
   private IAgentAtomicInteger callCount;

   /**
    * The low watermark will be set in a percentage of the cpmLimit
    */
   private static final double LOW_WATERMARK = 0.8;

   /**
    * The counter starts at zero with lastMinute 0, so the first call after epoch minute 0 always
    * opens a new minute.
    */
   public CPMLimiter(int cpmCap) {
      this.cpmLimit = cpmCap;
      this.callCount = new AgentAtomicIntegerImpl(0);
   }

   /**
    * When a call is made, ask the limiter if it will allow the call to proceed. The call "count" is incremented for
    * the current minute.
    * @param callTimeInMillis current timestamp in millisecond
    * @return how the call count stands against the low watermark and the limit.
    */
   public CPMLimiterResponse allowNextCall(long callTimeInMillis) {
      int prevCallCount;
      // Integer division discards the seconds, so every call within the same minute shares one
      // count.
      long minute = callTimeInMillis / MILLIS_PER_MINUTE;
      if (minute > lastMinute) {
         //It is a new minute so this is the first call for this minute
         lastMinute = minute;
         // The first call of a new minute counts as 1 and is always allowed. Note that lastMinute
         // and callCount are updated without a common lock.
         callCount.set(1);
         return CPMLimiterResponse.BELOW_LIMIT;
      } else if (minute == lastMinute) {
         //It is the same minute as the last count.
         prevCallCount = callCount.getAndIncrement();
         // The watermark is computed as a double. With a limit of 100, previous counts 0 to 79 are
         // below the watermark, 80 to 99 are above it, and 100 or more are over the limit.
         if(prevCallCount < cpmLimit*LOW_WATERMARK)
            return CPMLimiterResponse.BELOW_LIMIT;
         if(prevCallCount < cpmLimit)
            return CPMLimiterResponse.ABOVE_LOW_WATERMARK;
         else return CPMLimiterResponse.ABOVE_LIMIT;
      } else {
         //The last call was made in a later minute so this is a late call.
         //Disregard this call.
         return CPMLimiterResponse.ABOVE_LIMIT;
      }
   }

   /**
    * @param newCpmLimit the maximum allowed calls per minute. The count of the current minute is not reset when you do
    * this.
    */
   public void setCpmLimit(int newCpmLimit) {
      this.cpmLimit = newCpmLimit;
   }
}
