/*
 * Computes an int attribute's value after a step, enforcing a bound and detecting wraparound. When
 * it rejects a step, it records the reason in the given result and returns null instead of a
 * value.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

public class IntegerUpdate implements NumberUpdateConstants
{
   public static Integer increment(Integer oldIntegerValue, Integer incrementVal, Integer ceiling,
                                   AttributeUpdateResult updateResult)
   {
      int oldValue = oldIntegerValue.intValue();
      int increment = incrementVal.intValue();
      int newValue = oldValue + increment;

      // The bound is checked first. With Integer.MAX_VALUE as the ceiling, as JMXActionHandler
      // passes, this test cannot fire, and wraparound is caught by the next check.
      if (newValue > ceiling)
      {
         String message = String.format("Cannot increment, new value %d is greater than %d", newValue, ceiling);
         updateResult.setSuccessful(false);
         updateResult.setMessage(message);
         return null;
      }

      // Any sum below the old value is rejected. This covers wraparound, such as 2147483647 + 1 =
      // -2147483648, and also a negative step.
      if (newValue < oldValue)
      {
         String message = String.format("Overflow detected, [oldValue, newValue]=[%d, %d]", oldValue, newValue);
         updateResult.setSuccessful(false);
         updateResult.setMessage(message);
         return null;
      }
      return newValue;
   }

   public static Integer decrement(Integer oldIntegerValue, Integer decrementVal, Integer floor,
                                   AttributeUpdateResult updateResult)
   {
      int oldValue = oldIntegerValue.intValue();
      int decrement = decrementVal.intValue();
      int newValue = oldValue - decrement;

      if (newValue < floor)
      {
         String message = String.format("Cannot decrement, new value %d is less than %d", newValue, floor);
         updateResult.setSuccessful(false);
         updateResult.setMessage(message);
         return null;
      }

      // The same check in reverse: Integer.MIN_VALUE - 1 wraps to Integer.MAX_VALUE and is
      // rejected, and so is a negative decrement.
      if (newValue > oldValue)
      {
         String message = String.format("Underflow detected, [oldValue, newValue]=[%d, %d]", oldValue, newValue);
         updateResult.setSuccessful(false);
         updateResult.setMessage(message);
         return null;
      }
      return newValue;
   }
}
