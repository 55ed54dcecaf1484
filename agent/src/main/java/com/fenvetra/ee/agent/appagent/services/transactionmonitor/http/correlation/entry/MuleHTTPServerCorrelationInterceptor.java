/*
 * Entry interceptor for Mule HTTP requests, built on the servlet interceptor. At method begin it
 * reads trace context and correlation headers from the Mule HTTP message and sets them up on the
 * transaction monitor. It then always runs the servlet logic and merges that result with whether
 * this call took ownership of the correlation. The message comes from getHttpMessage, which
 * subclasses override, and the same message seeds the match-point payload used for naming and
 * snapshots.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleESBUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor for the Mule HTTP entry point
 */
@Singleton
public class MuleHTTPServerCorrelationInterceptor extends ServletInterceptor
{
    private static final int ID = FastInterceptorClassRegistry.Id.MuleHTTPServerCorrelationInterceptor.ordinal();

    /**
     * Static, so one failure in any instance, including the Mule 3.4 subclass, turns off header
     * reading for every instance from then on.
     */
    private static boolean disableHeaderRead = false;

    private final ITransactionMonitor txMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public MuleHTTPServerCorrelationInterceptor(ATEPConstructorArgs args, IConfigManager configManager)
    {
        super(args, configManager);
        this.txMonitor = args.getTransactionMonitor();
        this.traceContextConfiguration = args.getTraceContextConfiguration();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
    		Object[] paramValues, int transformationId)
    {
    	// Stays false unless a correlation header is found and setUpCorrelation returns true.
    	boolean ownsCrc = false;
        if (!disableHeaderRead)
        {
            Object muleHttpRequest = getHttpMessage(invokedObject, paramValues);
            if (muleHttpRequest != null)
            {
                // The trace context is read only when propagation is enabled, and tracestate is
                // read only after a traceparent header is found.
                if (traceContextConfiguration.isPropagationEnabled())
                {
                    try
                    {
                        String traceparent = MuleESBUtil.getTraceparentHttpHeader(muleHttpRequest, logger);
                        if (traceparent != null)
                        {
                            String tracestate = MuleESBUtil.getTracestateHttpHeader(muleHttpRequest, logger);
                            txMonitor.setUpTraceContext(traceparent, tracestate);
                        }
                    }
                    catch (ReflectionException e)
                    {
                        if (!e.isCached())
                        {
                            logger.error("Reflection Error from Mule HTTP Message", e);
                        }
                        // Stop reading headers after the first error
                        disableHeaderRead = true;
                    }
                }
                
                // The flag is checked only on entry, so the correlation header is still tried in
                // this call even if trace reading has just failed.
                String headerValue = null;
                try
                {
                    headerValue = MuleESBUtil.getSingularityHttpHeader(muleHttpRequest, logger);
                }
                catch (ReflectionException e)
                {
                    if (!e.isCached())
                    {
                        logger.error("Reflection Error from Mule HTTP Message", e);
                    }
                    // Stop reading headers after the first error
                    disableHeaderRead = true;
                }
                if (headerValue != null)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Setting correlation header value "+ headerValue);
                    }
                    // The monitor's result becomes ownsCrc, which is merged into the returned
                    // status below.
                    ownsCrc = txMonitor.setUpCorrelation(headerValue);
                }
            }
        }


        // The servlet logic runs even when header reading is disabled or the message is null.
        return InterceptorStateUtils.mergeStatus(
                super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // A null target gives no payload.
        if (invokedObject == null)
        {
            return null;
        }
        // Reuses the BT context's cached payload instance for this class instead of allocating
        // one, and reinitialises it with the current message and target.
        MuleHttpPayload payload = (MuleHttpPayload) btContext.getCachedPayloadInstance(MuleHttpPayload.class);
        payload.initPayload(getHttpMessage(invokedObject, paramValues), invokedObject);
        return payload;
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject)
    {
        return null;
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues)
    {
        return null;
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload)
    {
        // Expects a MuleHttpPayload and an active current transaction; the URL and URI go to the
        // snapshot through its scrubbing method.
        MuleHttpPayload servletRequest = (MuleHttpPayload) payload;
        Snapshot snapshot = txMonitor.getCurrentTransaction().getSnapshot();
        snapshot.scrubAndAddUriProperty(servletRequest.getUrl(), servletRequest.getUri());
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.MuleHTTPServerCorrelationInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "entry.Mule HTTP";
    }

    /**
     * Gets the Mule HTTP message of the intercepted call; by default the first parameter.
     */
    protected Object getHttpMessage(Object invokedObject, Object[] paramValues)
    {
        // paramValues must have at least one element, or this throws
        // ArrayIndexOutOfBoundsException.
        return paramValues[0];
    }

    @Override
    public String getLoggerName()
    {
        return "com.fenvetra.tm.MuleHTTPServerCorrelationInterceptor";
    }
}
