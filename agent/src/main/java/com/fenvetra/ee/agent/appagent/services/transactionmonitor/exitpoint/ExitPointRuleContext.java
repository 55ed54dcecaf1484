/*
 * Rule context that a BCIMatchRule carries to its interceptor, holding the exit point id and type.
 * _equals and _hashCode use both fields, so rules for the same id with different types differ.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;

public class ExitPointRuleContext extends ATransformationRuleContext
{
    private long exitPointID;
    private String exitPointType;

    public ExitPointRuleContext(long exitPointID, String exitPointType)
    {
        this.exitPointID = exitPointID;
        this.exitPointType = exitPointType;
    }

    public long getExitPointID()
    {
        return exitPointID;
    }

    public String getExitPointType()
    {
        return exitPointType;
    }

    public void setExitPointType(String exitPointType)
    {
        this.exitPointType = exitPointType;
    }

    protected boolean _equals(ATransformationRuleContext other)
    {
        // The cast assumes other is an ExitPointRuleContext; any other context type throws
        // ClassCastException here.
        ExitPointRuleContext that = (ExitPointRuleContext) other;

        if (this.exitPointID != that.exitPointID)
            return false;
        // exitPointType must be non-null, both here and in _hashCode, or a NullPointerException is
        // thrown.
        if (!this.exitPointType.equals(that.exitPointType))
            return false;

        return true;
    }

    protected int _hashCode()
    {
        // Folds the 64-bit id into an int by XORing its high and low halves.
        int result = (int) (exitPointID ^ (exitPointID >>> 32));
        result = 31 * result + exitPointType.hashCode();
        return result;
    }
}
