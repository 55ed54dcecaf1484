/*
 * An error object for a captured throwable that forwards its names, summaries, keys and event
 * detail to a ThrowableDelegate. It also supplies the delegate with each link's class name through
 * two overridable methods. Every constructor ends in the delegate-taking one, which registers this
 * object with the delegate before any text is built. Equality and hash depend only on the wrapped
 * LightweightThrowable, while the stack trace error object and the limit flag are separate mutable
 * state held in volatile fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.LightweightThrowable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;

public class ThrowableErrorObject extends AErrorObject implements IThrowableErrorObject
{

    private final ThrowableDelegate throwableDelegate;
    private volatile StackTraceErrorObject stackTraceErrorObject;
    private volatile boolean stackTraceProcessLimitReached = false;

    public ThrowableErrorObject(Throwable t, String context)
    {
        // The fully qualified name used by matchName comes from the throwable's runtime class; a
        // null t throws NullPointerException here.
        this(new ThrowableDelegate(t, context, ReflectionUtilityCommon.getName(t.getClass())));
        throwableDelegate.setThrowableErrorObject(this);
    }

    protected ThrowableErrorObject(Throwable t, String context, ErrorKey errorKey, String fullyQualifiedClassName)
    {
        this(new ThrowableDelegate(t, context, errorKey, fullyQualifiedClassName));
        throwableDelegate.setThrowableErrorObject(this);
    }

    protected ThrowableErrorObject(ThrowableDelegate throwableDelegate)
    {
        // Passes the delegate to the superclass as well, then links it back to this object so its
        // text builders can call the class-name methods.
        super(throwableDelegate);
        this.throwableDelegate = throwableDelegate;
        this.throwableDelegate.setThrowableErrorObject(this);
    }
    
    /**
     * Subclasses override these to change how each link is named in every string the delegate
     * builds.
     */
    public String getThrowableFullyQualifiedClassName(LightweightThrowable t)
    {
        return t.getFullyQualifiedName();
    }
    
    public String getThrowableSimpleClassName(LightweightThrowable t)
    {
        return t.getSimpleName();
    }

    @Override
    public StackTraceErrorObject getStackTraceErrorObject()
    {
        // Null until setStackTraceErrorObject is called.
        return stackTraceErrorObject;
    }

    @Override
    public void setStackTraceErrorObject(StackTraceErrorObject stackTraceErrorObject)
    {
        this.stackTraceErrorObject = stackTraceErrorObject;
    }
    
    @Override
    public ErrorType getType()
    {
        return ErrorType.THROWABLE;
    }
    
    @Override
    public final String getDisplayName()
    {
        return throwableDelegate.getDisplayName();
    }

    @Override
    public final boolean matchName(String name)
    {
        // An exact match against the class name given at construction, not the simple name or any
        // cause.
        return throwableDelegate.getFullyQualifiedClassName().equals(name);
    }

    @Override
    public final String getSummary()
    {
        return throwableDelegate.getSummary();
    }

    @Override
    public String getSummaryForADD() {
        return throwableDelegate.getSummaryForADD();
    }

    @Override
    public final String getEventSummary()
    {
        return throwableDelegate.getEventSummary();
    }

    @Override
    public final String getUniqueKeyString()
    {
        return throwableDelegate.getUniqueKeyString();
    }

    @Override
    public final ErrorKey getErrorKey()
    {
        return throwableDelegate.getErrorKey();
    }

    @Override
    public final String getMessagesForStackTrace()
    {
        return throwableDelegate.getStackTraceChain();
    }

    @Override
    public String getEventDetail()
    {
        // Uses this object's id to consult the throwable request counter, so repeated calls may
        // return truncated text once the limit is reached.
        return throwableDelegate.getEventDetail(getId());
    }

    protected IRequestCounter getThrowableRequestCounter()
    {
        return RequestCounter.getThrowableRequestCounter();
    }

    @Override
    public final String getKeyForEventDetail() {
        return throwableDelegate.getKeyForEventDetail();
    }
    
    @Override
    public final int hashCode()
    {
    	return throwableDelegate.getLightweightThrowable().hashCode();
    }
    
    @Override
    public final boolean equals(Object o)
    {
    	// Two objects with equal lightweight throwables are equal even if their contexts or
    	// subclasses differ.
    	if (o instanceof ThrowableErrorObject) {
    		LightweightThrowable other = ((ThrowableErrorObject) o).throwableDelegate.getLightweightThrowable();
    		return throwableDelegate.getLightweightThrowable().equals(other);
    	}
    	return false;
    }
    
    @Override
    public final LightweightThrowable getThrowable()
    {
    	return throwableDelegate.getLightweightThrowable();
    }
    
    public String getFullyQualifiedClassName()
    {
        return throwableDelegate.getFullyQualifiedClassName();
    }

	@Override
	public boolean isStackTraceProcessLimitReached() {
		// A flag set by outside processing; this class only stores it.
		return stackTraceProcessLimitReached;
	}

	@Override
	public void setStackTraceProcessLimitReached(boolean isStackTraceProcessLimitReached) {
		stackTraceProcessLimitReached = isStackTraceProcessLimitReached;
	}
}
