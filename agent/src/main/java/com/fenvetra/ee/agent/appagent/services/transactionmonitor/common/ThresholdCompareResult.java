package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

/**
 * The result of a transaction's threshold being compared to the past one minute's transactions for the same BT name.  
 *
 */
public class ThresholdCompareResult
{
    /**
     * This enum describes how a transaction did compare to the threshold set for the BT name 
     *
     */
    public static enum Result
    {        
        /**
         * Transaction has finished, did not exceed any thresholds
         */
        BELOW_THRESHOLD,

        /**
         * Transaction finished after going slow
         */
        SLOW,
        
        /**
         * Transaction finished after going extremely slow
         */
        EXTREMELY_SLOW,
        
        /**
         * Transaction is currently locked up
         */
        STALL,

        /**
         * Transaction time limit is exceeded, and is considered to be abandoned.
         */
        ABANDONED,
        
    };

    // Zero thresholds used while the real transaction thresholds are unavailable
    private static final BTCurrentMinuteThresholds emptyThresholds = new BTCurrentMinuteThresholds();
    /**
     * The same text serves as both the result message and the slow/very-slow messages.
     */
    private static final String emptyMessage = "Request marked normal since transaction thresholds unavailable.";
    private static final String emptyDisplay = "Transaction thresholds unavailable just after application startup.";
    static {
        // Both limits are 0 because these thresholds are used only while the real ones are
        // unavailable.
        emptyThresholds.setSlowThreshold(0);                              
        emptyThresholds.setSlowMessage(emptyMessage);
        emptyThresholds.setSlowThresholdForDisplay(emptyDisplay); 
        emptyThresholds.setVerySlowThreshold(0);                       
        emptyThresholds.setVerySlowMessage(emptyMessage); 
        emptyThresholds.setVerySlowThresholdForDisplay(emptyDisplay); 
    }    
    /**
     * This shared instance is mutable through its setters, so changing it affects every user.
     */
    public static final ThresholdCompareResult THRESHOLDS_UNAVAILABLE = 
        new ThresholdCompareResult(Result.BELOW_THRESHOLD, emptyMessage, emptyThresholds);
    
    // the result of a completed transaction vs the current minute's thresholds
    private Result result; 
        
    private String message;
    
    // the thresholds the transaction was compared against
    private BTCurrentMinuteThresholds btCurrentMinuteThresholds;
    
    public ThresholdCompareResult(Result result, String message, BTCurrentMinuteThresholds btCurrentMinuteThresholds)
    {
        this.result = result;
        this.message = message;
        this.btCurrentMinuteThresholds = btCurrentMinuteThresholds;
    }
    
    @Override
    public String toString()
    {
        return result + " (" + message + ")";
    }
    
    public Result getResult()
    {
        return result;
    }

    public void setResult(Result result)
    {
        this.result = result;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
    
    public BTCurrentMinuteThresholds getbtCurrentMinuteThresholds()
    {
        return btCurrentMinuteThresholds;
    }

    /**
     * Tries to convert the given Result to a RequestUserExperience.  
     * @param scorecardResult the result to convert
     * @return the converted result
     */
    public static RequestUserExperience convertToRequestUserExperience(Result scorecardResult)
    {
        RequestUserExperience returnUserExperience = null;
        
        if(scorecardResult != null)
        {
            // STALL and ABANDONED both map to STALL. A null input returns null.
            switch(scorecardResult)
            {
                case STALL:
                case ABANDONED:
                    returnUserExperience = RequestUserExperience.STALL;
                    break;
                case EXTREMELY_SLOW:
                    returnUserExperience = RequestUserExperience.VERY_SLOW;
                    break;
                case SLOW:
                    returnUserExperience = RequestUserExperience.SLOW;
                    break;
                case BELOW_THRESHOLD:
                    returnUserExperience = RequestUserExperience.NORMAL;
                    break;                
                default:
                    break;
            }        
        }
        
        return returnUserExperience;
    }  
}
