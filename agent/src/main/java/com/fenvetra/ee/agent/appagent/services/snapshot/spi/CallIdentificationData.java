package com.fenvetra.ee.agent.appagent.services.snapshot.spi;

import com.fenvetra.ee.util.dtobootimpl.CallTypeBoot;

/**
 * Contains the call type and the text to be displayed when a call is made.
 */
public class CallIdentificationData
{
    /**
     * Starts as the name given to the constructor and is replaced only by setDefaultName, so it is
     * not final.
     */
    private String identificationName;
    private final CallTypeBoot callType;
    private boolean defaultName = false;

    public CallIdentificationData(CallTypeBoot callType, String identificationName)
    {
        this.callType = callType;
        this.identificationName = identificationName;
    }

    public CallTypeBoot getCallType()
    {
        return callType;
    }

    public String getIdentificationName()
    {
        return identificationName;
    }

    @Override
    public String toString()
    {
        return "Call Type [" + callType + "] Identification Name[" + this.identificationName + "]";
    }

    /**
     * When this method is called, the identification name should contain the class name
     * of the object that files the call.
     *
     * @param className the class name used as the identification name
     */
    public void setDefaultName(String className)
    {
        this.identificationName = className;
        // The flag never returns to false, so isDefaultName stays true once a class name has been
        // substituted, even if the name passed was null.
        defaultName = true;
    }

    public boolean isDefaultName()
    {
        return defaultName;
    }
}
