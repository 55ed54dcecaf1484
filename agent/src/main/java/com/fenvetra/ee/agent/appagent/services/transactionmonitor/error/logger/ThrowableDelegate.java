/*
 * Derives the text forms of a captured throwable chain from a LightweightThrowable plus an
 * optional context string: display name, summaries, unique key, event detail key, message chain
 * and event detail. Most forms walk the cause chain recursively and ask the owning
 * ThrowableErrorObject for each link's class name. setThrowableErrorObject must therefore be
 * called before they run, or they throw NullPointerException; the ThrowableErrorObject
 * constructors do this. Every form except the event detail is built on first request and cached in
 * a volatile field, and concurrent first calls may each build it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.LightweightThrowable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.StackTraceGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Holds the formatting and processing code shared by ThrowableErrorObject and its subclasses.
 */
public class ThrowableDelegate
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.ThrowableDelegate");
    
    private static final String SEPARATOR = " : ";
    private static final String KEY_SEPARATOR = ":";
    private static final String LIMIT_REACHED_MESSAGE = "Error capture limit has been reached, this stack trace is truncated.";
    /**
     * Upper bound, in characters, passed to the trim of the event detail text.
     */
    private static final int CONTOLLER_LIMIT = 8000;

    private final LightweightThrowable lightweightThrowable;
    private final String context;
    private final ErrorKey errorKey;
    private final String fullyQualifiedClassName;

    /**
     * Lazily built caches; null means not yet built.
     */
    private volatile String displayName;
    private volatile String summary;
    private volatile String summaryForADD;
    private volatile String eventSummary;
    private volatile String uniqueKeyString;
    private volatile String stackTraceChain;
    private volatile String keyForEventDetail;
    
	/**
	 * The owner that supplies class names; it is set after construction because the owner is
	 * created with this delegate.
	 */
	private volatile ThrowableErrorObject throwableErrorObject;

    public ThrowableDelegate(Throwable t, String context, String fullyQualifiedClassName)
    {
        // Builds the error key from the real Throwable chain's class names before the chain is
        // converted to its lightweight form.
        this(t, context, makeErrorKey(t), fullyQualifiedClassName);
    }

    public ThrowableDelegate(Throwable t, String context, ErrorKey errorKey, String fullyQualifiedClassName)
    {
        // Converts the Throwable to a LightweightThrowable here; the delegate keeps only the
        // lightweight form.
        this(new LightweightThrowable(t), context, errorKey, fullyQualifiedClassName);
    }

    public ThrowableDelegate(LightweightThrowable lwt, String context, ErrorKey errorKey, String fullyQualifiedClassName)
    {
        this.lightweightThrowable = lwt;
        this.context = context;
        this.errorKey = errorKey;
        this.fullyQualifiedClassName = fullyQualifiedClassName;
    }
    
    private String getDisplayName(LightweightThrowable t)
    {
        if (displayName != null)
        {
            return displayName;
        }
        // Joins simple class names outermost first with " : ". For example, IOException caused by
        // SocketException gives "IOException : SocketException".
        StringBuilder sb = new StringBuilder(throwableErrorObject.getThrowableSimpleClassName(t));
        String result = constructName(t.getCause(), sb).toString();
        displayName = result;
        return displayName;
    }

    private StringBuilder constructName(LightweightThrowable cause, StringBuilder sb)
    {
        if (cause != null)
        {
            sb.append(SEPARATOR).append(throwableErrorObject.getThrowableSimpleClassName(cause));
            constructName(cause.getCause(), sb);
        }
        return sb;
    }
    
    private String getSummary(LightweightThrowable t, String context)
    {
        if (summary != null)
        {
            return summary;
        }
        // Joins fully qualified names with " caused by ", then adds the separator, " Context
        // message: " and the context when context is non-null. For example, the chain above gives
        // "java.io.IOException caused by java.net.SocketException" before the context part.
        StringBuilder sb = new StringBuilder(throwableErrorObject.getThrowableFullyQualifiedClassName(t));
        sb = constructADDSummary(t.getCause(), sb);
        
        if (context != null)
        {
            sb.append(SEPARATOR).append(" Context message: ").append(context);

        }
        summary = sb.toString();
        return summary;
    }

    private String getADDSummary(LightweightThrowable t)
    {
        if (summaryForADD != null)
        {
            return summaryForADD;
        }
        // The same chain text as getSummary, but it never includes the context.
        String result = constructADDSummary(t.getCause(), new StringBuilder(throwableErrorObject.getThrowableFullyQualifiedClassName(t))).toString();
        summaryForADD = result;
        return summaryForADD;
    }

    private StringBuilder constructADDSummary(LightweightThrowable cause, StringBuilder sb)
    {
        if (cause != null)
        {
            sb.append(" caused by ").append(throwableErrorObject.getThrowableFullyQualifiedClassName(cause));
            constructADDSummary(cause.getCause(), sb);
        }
        return sb;
    }

    private String getUniqueKeyString(LightweightThrowable t)
    {
        if (uniqueKeyString != null)
        {
            return uniqueKeyString;
        }
        StringBuilder sb = new StringBuilder();
        // Writes each fully qualified name followed by ":", as in
        // "java.io.IOException:java.net.SocketException:", and cuts the result to at most 760
        // characters so long chains still yield a bounded key.
        constructThrowableKey(t, sb);
        if (sb.length() > 760)
        {
            StringOperations.setLength(sb, 760);
        }
        uniqueKeyString = sb.toString();
        return uniqueKeyString;
    }

    private static ErrorKey makeErrorKey(Throwable t)
    {
        // Records each class along the chain, outermost first, in a new ThrowableErrorKey; a null
        // throwable gives a key with an empty list.
        ThrowableErrorKey errorKey = new ThrowableErrorKey();
        constructErrorKey(t, errorKey);
        return errorKey;
    }

    private static ErrorKey constructErrorKey(Throwable cause, ThrowableErrorKey errorKey)
    {
        if (cause != null)
        {
            errorKey.addCause(cause);
            constructErrorKey(cause.getCause(), errorKey);
        }
        return errorKey;
    }

    private StringBuilder constructThrowableKey(LightweightThrowable cause, StringBuilder sb)
    {
        if (cause != null)
        {
            sb.append(throwableErrorObject.getThrowableFullyQualifiedClassName(cause)).append(KEY_SEPARATOR);
            constructThrowableKey(cause.getCause(), sb);
        }
        return sb;
    }

    public String getEventDetail(long id)
    {
        boolean truncated = false;
        // The shared throwable request counter limits how many full traces are captured. Once it
        // refuses this id, the generator is told to truncate and a notice line is appended.
        if (!getThrowableRequestCounter().canStartThenIncrement(id))
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Error stack trace capture limit reached, returning standard message");
            }
            truncated = true;
        }
        StringBuilder sb = new StringBuilder(1024);
        StackTraceGenerator.getInstance().fillInStackTrace(sb, lightweightThrowable, lightweightThrowable.getTrace(), truncated);
        if (truncated)
        {
            sb.append('\n').append(LIMIT_REACHED_MESSAGE);
        }
        // Caps the final text with the 8000-character limit.
        StringOperations.trimString(sb, CONTOLLER_LIMIT);
        return sb.toString();
    }

    /**
     * An overridable source of the counter used by getEventDetail.
     */
    protected IRequestCounter getThrowableRequestCounter()
    {
        return RequestCounter.getThrowableRequestCounter();
    }

    private String getStackTraceChain(LightweightThrowable t)
    {
        if (stackTraceChain != null)
        {
            return stackTraceChain;
        }
        StringBuilder sb = new StringBuilder(1024);
        // Writes the top throwable's message, then for each cause the marker "__AD_CMSG__"
        // followed by that cause's toString.
        appendThrowableMessagesForEachCause(t, sb);
        stackTraceChain = sb.toString();
        return stackTraceChain;
    }

    private StringBuilder appendThrowableMessagesForEachCause(LightweightThrowable cause, StringBuilder sb)
    {
        if (cause != null)
        {
            sb.append(cause.getMessage());
            appendCausedByMessages(cause.getCause(), sb);
        }
        return sb;
    }

    private StringBuilder appendCausedByMessages(LightweightThrowable cause, StringBuilder sb)
    {
        if (cause != null)
        {
            sb.append("__AD_CMSG__");
            sb.append(cause.toString());
            appendCausedByMessages(cause.getCause(), sb);
        }
        return sb;
    }
    
    private String getEventDetailKey(LightweightThrowable t)
    {
        if (keyForEventDetail != null)
        {
            return keyForEventDetail;
        }
        String result = constructEventDetailKey(t, new StringBuilder(128)).toString();
        keyForEventDetail = result;
        return keyForEventDetail;
    }

    private StringBuilder constructEventDetailKey(LightweightThrowable cause, StringBuilder sb)
    {
        if (cause != null )
        {
        	// Recurses before appending, so the innermost cause comes first: IOException caused by
        	// SocketException gives "SocketException:IOException:".
        	constructEventDetailKey(cause.getCause(), sb);
        	sb.append(throwableErrorObject.getThrowableSimpleClassName(cause)).append(KEY_SEPARATOR);
        }        	
        return sb;
    }
    
    public String getKeyForEventDetail()
    {
        return getEventDetailKey(lightweightThrowable);
    }

    private String getEventSummary(LightweightThrowable t)
    {
        if (eventSummary != null)
        {
            return eventSummary;
        }	
        StringBuilder sb = new StringBuilder();
        // Adds the context and " : " only when the context is non-empty, then the simple class
        // name, then ": message" if the message is non-null. For example: "saving order :
        // IOException: disk full".
        if (StringOperations.isNotEmpty(context))
        {
            sb.append(context).append(SEPARATOR);
        }
        
        String exception = throwableErrorObject.getThrowableSimpleClassName(t);
        
        sb.append(exception);
        
        String message = t.getMessage();


        if (message != null)
        {
            sb.append(": ").append(message);
        }

        eventSummary = sb.toString();
        return eventSummary;
    }
    
    public String getFullyQualifiedClassName()
    {
        return fullyQualifiedClassName;
    }
    
    // DELEGATE METHODS
    public String getDisplayName()
    {
        return getDisplayName(lightweightThrowable);
    }

    public String getContext()
    {
        return context;
    }

    public String getSummary()
    {
        return getSummary(lightweightThrowable, context);
    }

    public String getSummaryForADD()
    {
        return getADDSummary(lightweightThrowable);
    }

    public String getUniqueKeyString()
    {
        return getUniqueKeyString(lightweightThrowable);
    }

    public ErrorKey getErrorKey()
    {
        return errorKey;
    }

    public String getStackTraceChain()
    {
        return getStackTraceChain(lightweightThrowable);
    }
    
    public LightweightThrowable getLightweightThrowable()
    {
        return lightweightThrowable;
    }

    public String getEventSummary()
    {
        return getEventSummary(lightweightThrowable);
    }

	public void setThrowableErrorObject(ThrowableErrorObject throwableErrorObject) {
		// Must be called before any getter that builds names; a later call changes which object
		// supplies class names for forms not yet cached.
		this.throwableErrorObject = throwableErrorObject;	
	}

}
