/*
 * Intercepts Sun Jersey request dispatch to start a web service business transaction. On method
 * begin it uses reflective getter expressions to read the incoming traceparent, tracestate and
 * correlation headers from the second argument. It hands them to the transaction monitor for the
 * thread's BT context, then lets the base interceptor run and merges in whether it took ownership
 * of the correlation. initPayLoad supplies a SunRestPayload taken from the BT context and
 * initialised with the invoked object and arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.RestPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.SunRestPayload;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SunJerseyInterceptor extends ARestServiceInterceptor
{
	private static final int ID = FastInterceptorClassRegistry.Id.SunJerseyInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.SunJerseyInterceptor";
	private static final String DESCRIPTION = "entry.webservice.jax.rs.jersey";
	
	/**
	 * Each constant becomes a getter expression with the header name substituted, e.g.
	 * getRequest().getHeaderValue(traceparent), which ReflectionUtility evaluates against the
	 * request argument.
	 */
	private static final String GET_HEADER_VALUE = "getRequest().getHeaderValue(%s)";
	private static final String GET_CORRELATION_HEADER_VALUE = String.format(GET_HEADER_VALUE, "singularityheader");
	private static final String GET_TRACEPARENT_HEADER_VALUE = String.format(GET_HEADER_VALUE, "traceparent");
	private static final String GET_TRACESTATE_HEADER_VALUE = String.format(GET_HEADER_VALUE, "tracestate");
	private final ITransactionMonitor txMonitor;
	private final ThreadLocalManager threadLocalManager;
	private final TraceContextConfiguration traceContextConfiguration;
    @Inject
	public SunJerseyInterceptor(ATEPConstructorArgs args, JaxRsTransactionAcceptor jaxRsTransactionAcceptor,
                                ThreadLocalManager threadLocalManager,
                                TraceContextConfiguration traceContextConfiguration)
	{
		super(args, jaxRsTransactionAcceptor);
        this.txMonitor = args.getTransactionMonitor();
        this.threadLocalManager = threadLocalManager;
        this.traceContextConfiguration = traceContextConfiguration;
    }

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
	{
		// Set only when setUpCorrelation takes ownership of a correlation header read here; stays
		// false otherwise.
		boolean ownsCrc = false;
		// With fewer than two arguments or a null second one, no headers are read and only the
		// base behaviour runs.
		if(paramValues != null && paramValues.length >= 2 && paramValues[1] != null)
		{
			if(traceContextConfiguration.isPropagationEnabled())
			{
				TraceContext ctx =
						threadLocalManager.heavyDutyExtractOrCreateBTContext().getTraceContext();
				// An existing trace context with a non-empty traceparent is kept; headers are read
				// only when none is present.
				if(ctx == null || StringOperations.isEmpty(ctx.getTraceparent()))
				{
					String traceparentHeader = (String) ReflectionUtility
							.invokeSimpleGetterRecursiveWithString(paramValues[1], GET_TRACEPARENT_HEADER_VALUE);
					if(StringOperations.isNotEmpty(traceparentHeader))
					{
						// tracestate is read only after a non-empty traceparent, and is passed on
						// as read.
						String tracestateHeader = (String) ReflectionUtility
								.invokeSimpleGetterRecursiveWithString(paramValues[1], GET_TRACESTATE_HEADER_VALUE);
						txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
					}
				}
			}
			// A correlation header already held by the BT context wins, so the request header is
			// read only when that one is empty.
			if(StringOperations.isEmpty(threadLocalManager.heavyDutyExtractOrCreateBTContext().getCorrelationHeader()))
			{
				String correlationHeader = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(
						paramValues[1], GET_CORRELATION_HEADER_VALUE);
				logger.debugParams("Read correlation header: {}", correlationHeader);
				if(StringOperations.isNotEmpty(correlationHeader))
				{
					ownsCrc = txMonitor.setUpCorrelation(correlationHeader);
				}
			}
		}
		// The base result is combined with ownsCrc, so the returned state also records whether
		// this call set up correlation.
		return InterceptorStateUtils.mergeStatus(
				super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
	}

	@Override
	protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className,
											 String methodName, Object[] paramValues, int transformationId)
	{
		RestPayload payload = null;
		// Unlike onMethodBeginTracked, the payload also needs a non-null first argument; otherwise
		// null is returned.
		if(paramValues != null && paramValues.length >= 2 && paramValues[0] != null && paramValues[1] != null)
		{
			payload = getRestPayload();
			payload.init(invokedObject, paramValues);
		}
		return payload;
	}

	@Override
	protected RestPayload getRestPayload()
	{
        // The payload object comes from the thread's BT context keyed by SunRestPayload, and
        // initPayLoad initialises it with each call's arguments.
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        return (RestPayload) btContext.getCachedPayloadInstance(SunRestPayload.class);
	}

	public int getInterceptorId()
	{
		return ID;
	}


	@Override
	public String getName()
	{
		return NAME;
	}


	public String getDescription()
	{
		return DESCRIPTION;
	}

	@Override
	public String getLoggerName()
	{
		return "com.fenvetra.tm.rs.SunJerseyInterceptor";
	}

}
