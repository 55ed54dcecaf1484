/*
 * Base for error objects. It keeps a required non-null cause, which alone defines equality and
 * hash code, plus mutable metadata that equality ignores: an id, transaction and application
 * flags, and a registered key. Subclasses supply the type, names, summaries and keys. The defaults
 * here report a count of one and an error code of zero.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.util.javaspecific.atomic.AgentVolatileLongImpl;
import com.fenvetra.ee.util.spi.IAgentVolatileLong;

public abstract class AErrorObject implements IErrorObject
{
    public static final String SEPARATOR = " : ";
    private static final int SINGLE_INVOCATION_COUNT = 1;
    /**
     * getId returns -1 until setId is called.
     */
    private final IAgentVolatileLong id = new AgentVolatileLongImpl(-1L);
    private final Object cause;
    /**
     * Defaults to true, so an error counts as a transaction error until
     * setIsTransactionError(false) is called.
     */
    private boolean transactionError = true;
    private boolean applicationError;
    private IRegisteredBTKey registeredBTKey;

    protected AErrorObject(Object cause)
    {
        if (cause == null)
        {
            throw new IllegalArgumentException("Error cause can't be null");
        }
        this.cause = cause;
    }

    public abstract ErrorType getType();

    public abstract boolean matchName(String name);

    public abstract String getDisplayName();

    public abstract String getSummary();

    public String getSummaryForADD()
    {
        return getSummary();
    }

    public abstract ErrorKey getErrorKey();

    public abstract String getUniqueKeyString();

    public abstract String getEventSummary();

    public abstract String getKeyForEventDetail();

    public abstract String getEventDetail();

    public int getErrorCode() {
        return 0;
    }

    /**
     * This method does nothing, so getErrorCode keeps returning 0 unless a subclass overrides both
     * methods.
     */
    public void setErrorCode(int errorCode) {}

    public int getCount()
    {
        return SINGLE_INVOCATION_COUNT;
    }

    public long getId()
    {
        return id.get();
    }

    public void setId(long id)
    {
        this.id.set(id);
    }

    public boolean isApplicationErrorEvent()
    {
        return applicationError;
    }

    /**
     * The systemError argument is stored as the flag that isApplicationErrorEvent returns.
     */
    public void setApplicationErrorEvent(boolean systemError)
    {
        this.applicationError = systemError;
    }


    public void setIsTransactionError(boolean value){
        this.transactionError = value;
    }

    public boolean isTransactionError(){
        return transactionError;
    }

    @Override
    public IRegisteredBTKey getRegisteredBTKey()
    {
        return registeredBTKey;
    }

    @Override
    public void setRegisteredBTKey(IRegisteredBTKey registeredBTKey)
    {
        this.registeredBTKey = registeredBTKey;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Exact class comparison keeps objects of different subclasses unequal even when their
        // causes are equal.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        AErrorObject that = (AErrorObject)o;

        if (!cause.equals(that.cause))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return cause.hashCode();
    }
}
