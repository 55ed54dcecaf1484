package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

public class LongUpdate implements NumberUpdateConstants{
    /**
     * Returns the sum, or null with updateResult marked unsuccessful and given a message when the
     * sum passes the ceiling or wraps. On success updateResult is left untouched, so its prior
     * state stands. Null arguments fail on unboxing with a NullPointerException.
     */
    public static Long increment(Long oldIntegerValue, Long incrementVal, Long ceiling, AttributeUpdateResult updateResult) {
        long oldValue = oldIntegerValue;

        long increment = incrementVal;

        // Plain long addition wraps silently, e.g. Long.MAX_VALUE + 1 gives Long.MIN_VALUE, which
        // is why the wrap check below is needed.
        long newValue = oldValue+increment;
        // if the new value is beyond the ceiling, we will reject the update.
        if (newValue > ceiling){
            String message = String.format(CEILING_BREACHED_newValue_ceiling, newValue, ceiling);
            updateResult.setSuccessful(false);
            updateResult.setMessage(message);
            return null;
        }
        // if the addition wrapped around the long range, reject it.
        if (newValue < oldValue){
            String message = String.format(OVERFLOW_oldValue_newValue, oldValue, newValue);
            updateResult.setSuccessful(false);
            updateResult.setMessage(message);
            return null;
        }
        return newValue;
    }

    /**
     * Mirror of increment: returns the difference, or null with updateResult marked unsuccessful
     * when it falls below the floor or wraps.
     */
    public static Long decrement(Long oldIntegerValue, Long decrementVal, Long floor, AttributeUpdateResult updateResult) {
        long oldValue = oldIntegerValue;

        long decrement = decrementVal;

        long newValue = oldValue - decrement;
        // if the new value is below the floor, we will reject the update.
        if (newValue < floor){
            String message = String.format(FLOOR_BREACHED_newValue_ceiling, newValue, floor);
            updateResult.setSuccessful(false);
            updateResult.setMessage(message);
            return null;
        }
        // if the subtraction wrapped around the long range, reject it.
        if (newValue > oldValue){
            String message = String.format(UNDERFLOW_oldValue_newValue, oldValue, newValue);
            updateResult.setSuccessful(false);
            updateResult.setMessage(message);
            return null;
        }
        return newValue;
    }


}
