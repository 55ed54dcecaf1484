/*
 * Starts a monitored transaction when an Akka HTTP stream stage that serves an incoming request
 * begins, and clears per-thread request state when that call ends. onMethodBeginTracked checks the
 * configuration flag and reads the request out of the stage's "portToConn" wrapper by reflection.
 * It skips stages whose function class marks an outgoing connection, then stores the request in
 * AkkaHttpStreamThreadLocalManager and sets up trace context and correlation from its headers
 * before handing off to the base class. getHttpRequest, initPayLoad and isCorrelationHeaderFound
 * ignore their arguments and read that stored request, so it must be set before the super call.
 * onMethodEndTracked clears the stored request in a finally block, whether or not a transaction
 * was started.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpResponseReflector;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AkkaHttpStreamEntryStartInterceptor extends AAsyncHttpEntryInterceptor
{
    /**
     * Shared suffix used to build the name, the description and the logger name, so all three stay
     * consistent.
     */
    private static final String INTERCEPTOR = "AkkaHttpStreamEntryStartInterceptor";
    private static final String NAME = "com.fenvetra.scala." + INTERCEPTOR;
    /**
     * The id is the enum ordinal in FastInterceptorClassRegistry, so reordering that enum changes
     * the value returned here.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpStreamEntryStartInterceptor.ordinal();
    private static final String DESC = "entry.scala.akka.http." + INTERCEPTOR;

    /**
     * Taken from the constructor args rather than injected directly; it is used to set up trace
     * context, correlation and snapshot display names.
     */
    private final ITransactionMonitor txMonitor;
    private final AkkaHttpResponseReflector akkaHttpResponseReflector;
    private final AkkaHttpRequestReflector akkaHttpRequestReflector;
    private final AkkaHttpStreamConfiguration akkaHttpStreamConfiguration;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public AkkaHttpStreamEntryStartInterceptor(AsyncConfiguration config, IConfigManager configManager,
                                               AsyncPayloadContextMap payloadContextMap,
                                               ThreadLocalManager threadLocalManager,
                                               AsyncTransactionUtil transactionUtil,
                                               ATEPConstructorArgs args,
                                               AkkaHttpResponseReflector akkaHttpResponseReflector,
                                               AkkaHttpRequestReflector akkaHttpRequestReflector,
                                               AkkaHttpStreamConfiguration akkaHttpStreamConfiguration,
                                               TraceContextConfiguration traceContextConfiguration)
    {
        // The response reflector is handed to the base class and also kept here, because
        // initPayLoad needs it again to build the payload.
        super(args, configManager, config, payloadContextMap, transactionUtil, threadLocalManager, akkaHttpResponseReflector);
        txMonitor = args.getTransactionMonitor();
        this.akkaHttpRequestReflector = akkaHttpRequestReflector;
        this.akkaHttpResponseReflector = akkaHttpResponseReflector;
        this.akkaHttpStreamConfiguration = akkaHttpStreamConfiguration;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {

        // Returning null means no state, so onMethodEndTracked skips the base-class end handling
        // but still clears the thread-local request.
        if (!akkaHttpStreamConfiguration.isEnabled())
        {
            logger.trace("Akka Http Stream Entry is disabled");
            return null;
        }

        if (invokedObject==null)
        {
            logger.debug("Invoked object is null, won't start entry");
            return null;
        }

        // This is null when "portToConn" is empty or missing, when its first element is null, or
        // when the "slot" field holds something other than an
        // akka.http.scaladsl.model.HttpRequest.
        Object httpRequest = getRequest(invokedObject);

        if (httpRequest == null)
        {
            logger.trace("Unable to get request, will not create entry here");
            return null;
        }

        // The direction check runs only after a valid request is found, so the extra reflection is
        // spent only on stages that actually carry a request.
        if (!isIncomingConnection(invokedObject))
        {
            logger.debug("Not an incoming connection");
            return null;
        }

        // The request must be stored before the super call below, because the payload and
        // correlation callbacks read it from this thread-local and not from paramValues.
        AkkaHttpStreamThreadLocalManager.setAkkaRequest(httpRequest);

        if (this.traceContextConfiguration.isPropagationEnabled())
        {
            // The tracestate header is read only when a non-empty traceparent exists, so
            // tracestate alone never sets up trace context.
            String traceparentHeader = AkkaHttpReflectorUtils.getTraceparentHeader(httpRequest);
            if (StringOperations.isNotEmpty(traceparentHeader))
            {
                String tracestateHeader = AkkaHttpReflectorUtils.getTracestateHeader(httpRequest);
                txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
            }
        }

        // Records whether setUpCorrelation reports that this call set up correlation; it stays
        // false when the correlation header is absent or empty.
        boolean ownsCrc = false;
        String correlationHeader = AkkaHttpReflectorUtils.getCorrelationHeader(httpRequest);
        if (StringOperations.isNotEmpty(correlationHeader))
        {
            ownsCrc = this.txMonitor.setUpCorrelation(correlationHeader);
        }

        // The base-class state and the correlation flag are merged into one returned object, and
        // that object comes back to onMethodEndTracked as its state.
        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className,
            methodName, paramValues, transformationId), ownsCrc);
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues)
    {
        // The stage object itself is the source the response reflector works on, so paramValues is
        // ignored.
        return invokedObject;
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues)
    {
        try
        {
            // The stage's private "_interpreter" field is used as the async payload; the
            // completion interceptor reads the same field in its getPayload.
            return ReflectionUtility.getField(invokedObject, "_interpreter", true);
        } catch (ReflectionException e)
        {
            // Logs only when the exception is not cached, so a lookup that keeps failing does not
            // log the same stack trace on every request.
            if (!e.isCached())
            {
                logger.debug("Unable to get payload", e);
            }
            return null;
        }
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // Reuses the payload instance cached on the transaction context and re-initialises it for
        // each request, so no state from the previous request should survive init.
        AkkaHttpRequest payload = (AkkaHttpRequest) btContext.getCachedPayloadInstance(AkkaHttpRequest.class);
        Object httpRequest = getHttpRequest(paramValues, invokedObject);
        payload.init(httpRequest, invokedObject, className, akkaHttpRequestReflector, akkaHttpResponseReflector);
        return payload;
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject)
    {
        // Returns whatever onMethodBeginTracked stored on this thread; it is null if nothing was
        // stored or the stored value was already cleared.
        return AkkaHttpStreamThreadLocalManager.getAkkaRequest();
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        Object httpRequest = getHttpRequest(paramValues, invokedObject);
        if (httpRequest != null)
        {
            String correlationHeader = AkkaHttpReflectorUtils.getCorrelationHeader(httpRequest);
            // A header that is present but empty counts as not found, which matches the check in
            // onMethodBeginTracked.
            return StringOperations.isNotEmpty(correlationHeader);
        } else
        {
            logger.trace("No http request, won't be able to correlate");
            return false;
        }
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload)
    {
        // The cast relies on the payload having been built by initPayLoad, which always yields an
        // AkkaHttpRequest.
        AkkaHttpRequest akkaHttpRequest = (AkkaHttpRequest) payload;
        Snapshot snapshot = this.txMonitor.getCurrentTransaction().getSnapshot();
        snapshot.scrubAndAddUriProperty(akkaHttpRequest.getUrl(), akkaHttpRequest.getUri());
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        try
        {
            // A null state means onMethodBeginTracked returned early, so there is no transaction
            // for the base class to finish.
            if (state != null)
            {
                super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues,
                    thrownException, returnValue, transformationId);
            }
        }
        finally
        {
            // Runs even if the base-class end handling throws, so a request stored by one call
            // cannot leak into a later request on the same thread.
            AkkaHttpStreamThreadLocalManager.cleanupAkkaRequest();
        }
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESC;
    }

    @Override
    public String getLoggerName()
    {
        // Uses the "com.fenvetra.tm.scala." prefix, unlike the "com.fenvetra.scala." prefix of
        // getName.
        return "com.fenvetra.tm.scala." + INTERCEPTOR;
    }

    @VisibleForTesting
    protected boolean isValidRequest(Object request)
    {
        // Matches the exact runtime class name, so a subclass or any other request type is
        // rejected.
        return request != null && request.getClass().getName().equals("akka.http.scaladsl.model.HttpRequest");
    }

    /**
     * Returns false only when "originalStage" is null or the class name of its "f" function
     * contains "OutgoingConnection". A missing function or a reflection failure returns true, so
     * such stages are treated as incoming.
     */
    @VisibleForTesting
    protected boolean isIncomingConnection(Object invokedObject)
    {
        Object invokedFunction = null;
        try
        {
            Object originalStage = ReflectionUtility.invokeMethod(invokedObject, "originalStage");
            if (originalStage == null)
            {
                logger.trace("originalStage not found, it is not incoming connection");
                return false;
            }
            else
            {
                invokedFunction = ReflectionUtility.invokeMethod(originalStage, "f");
                if (invokedFunction == null)
                {
                    logger.trace("invokedFunction not found, it is not incoming connection");
                }
                else
                {
                    logger.traceParams("invokedFunction's class is {}", new Object[]{invokedFunction.getClass().getName()});
                }
            }
        } catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.debug("Unable to get invokedFunction", e);
            }
        }
        return invokedFunction == null || !invokedFunction.getClass().getName().contains("OutgoingConnection");
    }

    @VisibleForTesting
    protected Object getRequest(Object invokedObject)
    {
        try
        {
            // The getter result is cast to Object[] and only its first element is used as the
            // wrapper that holds the request.
            Object[] wrapperArray = (Object[]) ReflectionUtility.invokeSimpleGetter(invokedObject, "portToConn");
            if (wrapperArray!=null && wrapperArray.length>0 && wrapperArray[0]!=null)
            {
                return getRequestFromWrapper(wrapperArray[0]);
            }
            logger.trace("Invalid request wrapper");
        } catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.debug("Unable to get request", e);
            }
        }

        return null;
    }

    /**
     * A ReflectionException from reading "slot" propagates to getRequest, which logs it and
     * returns null.
     */
    private Object getRequestFromWrapper(Object wrapper) throws ReflectionException
    {
        Object request = ReflectionUtility.getField(wrapper, "slot", true);
        if (isValidRequest(request))
        {
            return request;
        }
        logger.trace("Request is not valid");
        return null;
    }
}
