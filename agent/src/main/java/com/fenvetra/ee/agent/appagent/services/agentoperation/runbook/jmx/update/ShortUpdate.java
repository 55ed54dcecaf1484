package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * Same contract as LongUpdate, but the arithmetic is done in int and cast back to short.
 */
public class ShortUpdate implements NumberUpdateConstants {
    public static Short increment(Short oldIntegerValue, Short incrementVal, Short ceiling, AttributeUpdateResult updateResult){
        short oldValue = oldIntegerValue;
        short increment = incrementVal;
        // The cast truncates to 16 bits, e.g. 32767 + 1 becomes -32768, so a wrapped result can
        // show up as a smaller value.
        short newValue = (short)(oldValue+increment);
        // if the new value is beyond the ceiling, we will reject the update.
        if (newValue > ceiling){
            String message = String.format(CEILING_BREACHED_newValue_ceiling, newValue, ceiling);
            updateResult.setSuccessful(false);
            updateResult.setMessage(message);
            return null;
        }
        // if the addition wrapped around the short range, reject it.
        if (newValue < oldValue){
            String message = String.format(OVERFLOW_oldValue_newValue, oldValue, newValue);
            updateResult.setSuccessful(false);
            updateResult.setMessage(message);
            return null;
        }
        return newValue;
    }

    /**
     * Returns the difference, or null with updateResult marked unsuccessful when it falls below
     * the floor or wraps.
     */
    public static Short decrement(Short oldIntegerValue, Short decrementVal, Short floor, AttributeUpdateResult updateResult) {
        short oldValue = oldIntegerValue;

        short decrement = decrementVal;

        // For example, -32768 - 1 truncates to 32767, which is greater than oldValue.
        short newValue = (short)(oldValue - decrement);
        // if the new value is below the floor, we will reject the update.
        if (newValue < floor){
            String message = String.format(FLOOR_BREACHED_newValue_ceiling, newValue, floor);
            updateResult.setSuccessful(false);
            updateResult.setMessage(message);
            return null;
        }
        // if the subtraction wrapped around the short range, reject it.
        if (newValue > oldValue){
            String message = String.format(UNDERFLOW_oldValue_newValue, oldValue, newValue);
            updateResult.setSuccessful(false);
            updateResult.setMessage(message);
            return null;
        }
        return newValue;
    }

}
