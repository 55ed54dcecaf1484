/*
 * Wraps a PHPThrowable as a throwable error object, building the shared ThrowableDelegate with a
 * PHP lightweight throwable and key, and keeping the occurrence count passed in.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.LightweightThrowable;

public final class PHPThrowableErrorObject extends ThrowableErrorObject
{
    private final int count;
    private final PHPThrowable phpThrowable;

    public PHPThrowableErrorObject(ThrowableDelegate throwableDelegate, int count, PHPThrowable phpThrowable)
    {
        super(throwableDelegate);
        this.count = count;
        this.phpThrowable = phpThrowable;
    }

    public PHPThrowableErrorObject(PHPThrowable t, String context, int count)
    {
        super(new ThrowableDelegate( new PHPLightweightThrowable(t, t.getKlass()), context, new PHPThrowableErrorKey(t), t.getKlass()));
        this.count = count;
        this.phpThrowable = t;
    }

    /**
     * Returns the outer PHPThrowable's class name for whichever link the delegate passes, so
     * display names and event summaries show the PHP class rather than the Java simple name.
     */
    public String getThrowableSimpleClassName(LightweightThrowable t)
    {
        // we will get PHPLightweightThrowable here
        return phpThrowable.getKlass();
    }

    public int getCount()
    {
        return count;
    }
}
