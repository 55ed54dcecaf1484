/*
 * Holds one business transaction's slow and very slow response-time thresholds for the current
 * minute. It also keeps their messages and display strings, the moving average behind them, a
 * stall message, and the transaction id with its caller chain. deepCopy gives callers a separate
 * holder whose scalar and string fields can be changed without affecting the original.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.debug.AgentDebugSerializable;

import java.util.List;

public class BTCurrentMinuteThresholds implements AgentDebugSerializable {

    /**
     * The copy is field by field. The caller chain list is shared by reference, so changes to that
     * list's contents show in both objects.
     */
    public BTCurrentMinuteThresholds  deepCopy(){
         BTCurrentMinuteThresholds dup =  new BTCurrentMinuteThresholds();
         dup.slowThreshold = slowThreshold;
         dup.verySlowThreshold = verySlowThreshold;
         dup.slowMessage = slowMessage;
         dup.verySlowMessage = verySlowMessage;
         dup.slowThresholdForDisplay = slowThresholdForDisplay;
         dup.verySlowThresholdForDisplay = verySlowThresholdForDisplay;
         dup.movingAverage = movingAverage;
         dup.callerChain = callerChain;
         dup.txId = txId;
         return dup;
    }

    @Override
    public String toString() {
        return "BTCurrentMinuteThresholds: slow: " + slowThreshold + ", very slow: " + verySlowThreshold;
    }

    public int getSlowThreshold() {
        return slowThreshold;
    }

    public void setSlowThreshold(int slowThreshold) {
        this.slowThreshold = slowThreshold;
    }

    public int getVerySlowThreshold() {
        return verySlowThreshold;
    }

    public void setVerySlowThreshold(int verySlowThreshold) {
        this.verySlowThreshold = verySlowThreshold;
    }

    public String getSlowMessage() {
        return slowMessage;
    }

    public void setSlowMessage(String slowMessage) {
        this.slowMessage = slowMessage;
    }

    public String getVerySlowMessage() {
        return verySlowMessage;
    }

    public void setVerySlowMessage(String verySlowMessage) {
        this.verySlowMessage = verySlowMessage;
    }

    public String getSlowThresholdForDisplay() {
    	return this.slowThresholdForDisplay;
    }
    
    public void setSlowThresholdForDisplay(String slowThresholdForDisplay) {
    	this.slowThresholdForDisplay = slowThresholdForDisplay;
    }
    
    public String getVerySlowThresholdForDisplay() {
    	return this.verySlowThresholdForDisplay;
    }
    
    public void setVerySlowThresholdForDisplay(String verySlowThresholdForDisplay) {
    	this.verySlowThresholdForDisplay = verySlowThresholdForDisplay;
    }
    
    public float getMovingAverage() {
        return movingAverage;
    }

    public void setMovingAverage(float movingAverage){
        this.movingAverage = movingAverage;
    }

    /**
     * The id and the caller chain are always set together, so they describe the same transaction.
     */
    public void setTransactionId(long txId, List<ComponentLink> callerChain){
        this.txId = txId;
        this.callerChain = callerChain;
    }
    
    public long getTransactionId(){
        return txId;
    }
    
    public List<ComponentLink> getCallerChain(){return this.callerChain;}
    
    public void setStallMessage(String stallMessage) {
        this.stallMessage = stallMessage;
    }
    
    public String getStallMessage() {
        return this.stallMessage;
    }
    
    /**
     * Fields without a private modifier are package-private, so code in this package can set them
     * directly, as deepCopy does.
     */
    int slowThreshold;
    int verySlowThreshold;
    String slowMessage;
    String verySlowMessage;
    String slowThresholdForDisplay;
    String verySlowThresholdForDisplay;
    //This parameter captures the moving average for the thresholds
    private float movingAverage;
    private List<ComponentLink> callerChain;
    private long txId;
    private String stallMessage;
}
