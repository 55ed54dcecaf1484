package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

/**
 * Per-thread marker of the transformation whose interceptor is running, used to stop
 * instrumented code reached from inside an interceptor being intercepted again. Zero means no
 * interceptor is running.
 */
public final class MutableTransformationId
{
    /**
     * Set while interceptors are being created, before the running transformation is known.
     */
    public static final int UNKNOWN = -1;

    private int value;

    public MutableTransformationId(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    public void setAsUnknown()
    {
        this.value = UNKNOWN;
    }

    /**
     * UNKNOWN (-1) is non-zero, so isSet() is true while interceptors are being created and
     * re-interception stays blocked until the real id is stored or reset() is called.
     */
    public boolean isSet()
    {
        return value != 0;
    }

    public void reset()
    {
        this.value = 0;
    }
}
