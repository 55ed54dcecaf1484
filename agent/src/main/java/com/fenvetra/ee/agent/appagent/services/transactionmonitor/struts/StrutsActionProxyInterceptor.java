/*
 * Intercepts a Struts action proxy at a transaction entry point. It reads the proxy's action name
 * and method name by reflection into a reused Struts2ActionPayload, which the base entry-point
 * interceptor then matches against rules. The reflective Method handles are cached per proxy class
 * in two static maps that every instance shares, and flushCaches empties both. For OpenTelemetry,
 * the propagator and the span attributes both come from the HttpServletRequest in the context's
 * current request context, which getServletRequestObjectToDecorate looks up.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.HttpServletRequestPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StrutsActionProxyInterceptor extends ATransactionEntryPointInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.StrutsActionProxyInterceptor.ordinal();

    private static final String STRUTS_ACTION_PROXY = "StrutsActionProxy";

    /**
     * Maps each proxy class seen to its public no-argument getActionName Method, so the lookup
     * runs once per class. Two threads racing on a new class both look it up, and the later put
     * wins.
     */
    private static AdaptableConcurrentHashMap<Class, Method> actionNameMap = new AdaptableConcurrentHashMap<Class, Method>(4);

    /**
     * Same per-class cache for the getMethod accessor, filled independently of actionNameMap.
     */
    private static AdaptableConcurrentHashMap<Class, Method> methodNameMap = new AdaptableConcurrentHashMap<Class, Method>(4);


    /**
     * After clearing, the next initPayLoad for any proxy class repeats both reflective lookups.
     */
    public static void flushCaches() {
        actionNameMap.clear();
        methodNameMap.clear();
    }

    public int getInterceptorId() {
        return ID;
    }


    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object proxy, String className, String methodName, Object[] paramValues, int transformationId) {
        try {
            Method actionName = actionNameMap.get(proxy.getClass());
            if(actionName == null){
                actionName = proxy.getClass().getMethod("getActionName");
                actionNameMap.put(proxy.getClass(), actionName);
            }

            Method method = methodNameMap.get(proxy.getClass());
            if(method == null) {
                method = proxy.getClass().getMethod("getMethod");
                methodNameMap.put(proxy.getClass(), method);
            }

            // The payload instance comes from the context's cache rather than being allocated per
            // call, and init fills it with the two invoked strings and the proxy itself.
            Struts2ActionPayload payload = (Struts2ActionPayload) btContext.getCachedPayloadInstance(Struts2ActionPayload.class);
            return payload.init((String) actionName.invoke(proxy),
                    (String)method.invoke(proxy), proxy);
        } catch (Exception e) {
            // Several failures end up here: a proxy class without a public getActionName or
            // getMethod, an invocation that throws, or a non-String return that raises
            // ClassCastException. Each is logged, and a null payload is returned instead of the
            // exception propagating.
            logger.error("Failed to extract action and method name from Struts Action Proxy " +
                    MethodExecutionEnvironment.toString(proxy, className, methodName, paramValues), e);
            return null;
        }

    }

    @Override
    public String getEntryPointType() {
        return "STRUTS_ACTION";
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // Registers the intercepted class name under the STRUTS_ACTION call type with the fixed
        // display name STRUTS_ACTION_PROXY; the payload is not consulted.
        TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addClassMapping(className, CallType.STRUTS_ACTION, STRUTS_ACTION_PROXY);
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
		return true;
	}
    
	@Override
	protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {
		// The request may be null when the context lacks one, because
		// getServletRequestObjectToDecorate returns null in that case rather than throwing.
		Object servletRequest = getServletRequestObjectToDecorate(btContext);
		return new HttpServletRequestPropagator(servletRequest);
	}

	@Override
	protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, Object[] paramValues, IBTContext btContext) {
		List<OtelSpanAttribute> attributes = new ArrayList<>();
		Object servletRequest = getServletRequestObjectToDecorate(btContext);
		String contextPath = RequestReflector.getInstance().getContextPath(servletRequest);
		// Despite its variable name, this holds the servlet path, which is emitted as
		// servlet.path; the context path goes out as uri.context.
		String pathInfo = RequestReflector.getInstance().getServletPath(servletRequest);
		attributes.add(otelSdk.createOtelSpanAttribute("uri.context", contextPath));
		attributes.add(otelSdk.createOtelSpanAttribute("servlet.path", pathInfo));
		return attributes;
	}


    /**
     * This method extracts a servlet request object from {@link IBTContext}
     * @param btContext context object
     * @return HttpServletRequest
     */
    protected Object getServletRequestObjectToDecorate(IBTContext btContext) {
		// Each of the three null checks below logs at debug and returns null. Callers therefore
		// get null, not an exception, when the context, its current request context or its request
		// is missing.
		if (btContext == null) {
			logger.debug("Error in extracting Bt Context values passed to StrutsActionProxyInterceptor. Was the interceptor applied correctly?");
			return null;
		}
		if (btContext.getCurrentRequestContext() == null) {
			logger.debug("Error in extracting crc from Bt Context passed to StrutsActionProxyInterceptor. Was the interceptor applied correctly?");
			return null;
		}
		ICurrentRequestContext crc = btContext.getCurrentRequestContext();
		if (crc.getHttpServletRequest()  == null) {
			logger.debug("Error in extracting request object from crc passed to StrutsActionProxyInterceptor. Was the interceptor applied correctly?");
			return null;
		}
		return crc.getHttpServletRequest();
	}
    @Override
    public String getName() {
        return "com.fenvetra.StrutsActionProxyInterceptor";
    }

    public String getDescription() {
       return "entry.struts.ActionProxy";
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.struts.StrutsActionProxyInterceptor";
    }
}
