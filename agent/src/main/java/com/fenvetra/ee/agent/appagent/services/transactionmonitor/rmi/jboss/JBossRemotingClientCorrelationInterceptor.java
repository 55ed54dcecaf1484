/*
 * This class writes headers into older JBoss Remoting invocation requests on the client side. It
 * finds the request payload map on the first argument, creating one and attaching it with
 * setRequestPayload when it is missing. It puts the "singularityheader" correlation value and the
 * W3C trace headers into that map. It acts only as a transaction correlator: it reports no
 * metrics, and its backend resolver and snapshot hooks throw. Request classes whose payload
 * accessors fail reflectively are remembered in a shared map and skipped on later calls.
 * JBossRemotingExitPointInterceptor handles the same calls for naming and server info, and its own
 * propagation hooks throw.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.util.HashMap;
import java.util.Map;

public class JBossRemotingClientCorrelationInterceptor extends ATransactionExitPointInterceptor
{
	
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossRemotingClientCorrelationInterceptor");
    private static final String NAME = "com.fenvetra.JBossRemotingClientCorrelationInterceptor";
    private static final String DESCRIPTION = "exit.jboss.RemotingClient";
    /**
     * This holds request classes whose getRequestPayload or setRequestPayload failed reflectively,
     * compared by identity, with NAME as a mere marker value. It is static and concurrent, so it
     * is shared by all instances and threads, and nothing here removes entries.
     */
    private static final Map<Class, Object> invalidPayload = new AdaptableConcurrentHashMap(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS);

    public JBossRemotingClientCorrelationInterceptor()
	{
	}

    @Override public void onMethodBeginTracked(MethodExecutionEnvironment env) 
    {
    	// When downstream detection is disabled, the base begin path is skipped and the disabling
    	// header is written at once by passing a null context.
    	if(TransactionMonitoringService.getTransactionMonitor().isDownstreamTransactionDetectionDisabled())
    	{
    		//corelation is disabled 
		 	propagateTransactionContext(env, null);
    	}
    	else
    	{
    		super.onMethodBeginTracked(env);
    	}
    }
	
	@Override
	protected boolean isMetricsReporter() {
		// This override and the ones that follow mark the interceptor as correlation-only.
		// getBackendResolver and addBackendCallDetailsForSnapshot throw
		// UnsupportedOperationException if they are ever reached.
		return false;
	}

	@Override
	protected boolean isHostResolverOnMethodBegin() {
		return false;
	}

	@Override
	protected IBackendResolver getBackendResolver(MethodExecutionEnvironment env, IRequestDataStore context) {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	protected boolean isTransactionCorrelator() {
		return true;
	}

	@Override
	protected void propagateTransactionContext(MethodExecutionEnvironment env,
			ICurrentTransactionContext context) {
		
		// There is no null or length check here. An empty array or a null first argument throws at
		// this point, outside the try, to the caller.
		Object invocationRequest = env.getParamValues()[0];
		Class requestPayloadClass = invocationRequest.getClass();
		if(invalidPayload.containsKey(requestPayloadClass))
		{
			return;
		}
		try
		{
			Map requestPayload = (Map)ReflectionUtility.invokeSimpleGetter(invocationRequest, "getRequestPayload");
			// A request with no payload map yet gets a new HashMap set on it. The local reference
			// is then written to directly, so the header lands in the attached map.
			if(requestPayload == null)
			{
				requestPayload = new HashMap();
				ReflectionUtility.invokeMethod(invocationRequest, "setRequestPayload", Types.MAP_CLASS_ARRAY,new Object[]{requestPayload});				
			}

			// put the correlation header used for end to end transaction tracing
	            String transactionHeader =  context != null ? TransactionCorrelator.getCorrelationHeader(context,context.getCurrentExitCall()) : TransactionCorrelator.getDisablingCorrelationHeader();
			// The static TransactionCorrelator builds the header from the context and its current
			// exit call. The put goes straight on the Map rather than through reflection.
			requestPayload.put("singularityheader",transactionHeader);

			logger.debugParams("Added JBoss RMI Corelation header [{}]", new Object[]{transactionHeader});
		}
		catch(ReflectionException re)
		{
			// Any ReflectionException from the getter or the setter excludes the class
			// permanently, before any logging. From then on, this method and propagateTraceContext
			// both return early for that class.
			invalidPayload.put(requestPayloadClass, NAME);
			if(!re.isCached())
        	{
        		logger.info("Error in accessing 'getRequestPayload' method on " + requestPayloadClass.getName() +"Excluding "+requestPayloadClass.getName()+" for payload correlation list, Error "+re);
        	}
			// The full stack trace is logged only at debug level.
			if(logger.isDebugEnabled())
        	{
				logger.debug("Error in accessing 'getRequestPayload' method on " + requestPayloadClass.getName(),re);
        	}
		}
        catch(Exception ex)
        {
            // Other exceptions, such as a payload that is not a Map, are logged but do not exclude
            // the class.
            logger.error("Error in adding header to jboss remoting request, env : " + env, ex);
        }
	}

    @Override
    protected void propagateTraceContext(MethodExecutionEnvironment env, TraceContext traceContext) {
        // The method skips the request when there are no arguments, the first argument is null,
        // the class is excluded or there is no traceparent. tracestate is added only after
        // traceparent. Unlike propagateTransactionContext, a ReflectionException here does not add
        // the class to invalidPayload.
        Object[] paramValues = env.getParamValues();
        if (paramValues != null && paramValues.length >= 1) {
            Object invocationRequest = paramValues[0];
            if (invocationRequest == null) {
                return;
            }
            if (invalidPayload.containsKey(invocationRequest.getClass())) {
                return;
            }
            try
            {
                String traceparentHeader = traceContext.getTraceparent();
                if (traceparentHeader == null) {
                    return;
                }

                Map requestPayload = (Map) ReflectionUtility.invokeSimpleGetter(invocationRequest, "getRequestPayload");
                if (requestPayload == null) {
                    requestPayload = new HashMap();
                    ReflectionUtility.invokeMethod(invocationRequest, "setRequestPayload", Types.MAP_CLASS_ARRAY, new Object[]{requestPayload});
                }
                requestPayload.put("traceparent", traceparentHeader);

                String tracestateHeader = traceContext.getTracestate();
                if (tracestateHeader == null) {
                    return;
                }
                requestPayload.put("tracestate", tracestateHeader);
            }
            catch (ReflectionException e)
            {
                if (!e.isCached()) {
                    logger.error("Error in adding header to jboss remoting request, env : " + env, e);
                }
            }
        }
    }

    @Override
	protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env, SnapshotExitCall exitCallDetail) 
	{
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	protected TransactionExitPointType getExitPointType()
	{
		// Exit calls from this interceptor are typed as RMI.
		return TransactionExitPointType.RMI;		
	}
	@Override
	public String getName() {
		return NAME;
	}
    @Override
	public String getDescription() {
		return DESCRIPTION;
	}
}
