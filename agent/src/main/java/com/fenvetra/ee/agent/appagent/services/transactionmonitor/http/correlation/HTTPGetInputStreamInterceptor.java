/*
 * Times HttpURLConnection getInputStream calls as HTTP exit calls, building on
 * HTTPResponseTimeInterceptor. Begin tracking is skipped when the WebLogic introspector says
 * URL-connection rules should be ignored. Otherwise the parent starts tracking and asks
 * getHostAndPortInfo for the target. By default that method returns null once the connection
 * already holds an input stream, so repeated calls on one connection yield one exit call. A node
 * property restores one exit call per invocation. OpenTelemetry context is carried by a JDK HTTP
 * request propagator built on the connection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.JDKHttpRequestPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WeblogicIntrospector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HTTPGetInputStreamInterceptor extends HTTPResponseTimeInterceptor
{
    private static final String NAME = "com.fenvetra.HTTPGetInputStreamInterceptor";
    private static final String DESCRIPTION = "exit.getInputStream";
    /**
     * The ID is this interceptor's position in the fast interceptor registry's enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.HTTPGetInputStreamInterceptor.ordinal();

    private static IADLogger logger = ADLoggerFactory
        .getLogger("com.fenvetra.tm.ws.http.HTTPGetInputStreamInterceptor");

    private final HTTPGetInputStreamConfiguration httpGetInputStreamConfiguration;

    private WeblogicIntrospector	weblogicIntrospector;

    @Inject
    public HTTPGetInputStreamInterceptor(final AFTEPConstructorArgs args,
        HTTPGetInputStreamConfiguration configuration,
        WeblogicIntrospector introspector,
        SensitiveDataScrubber sensitiveDataScrubber)
    {
        super(args, sensitiveDataScrubber);
        this.httpGetInputStreamConfiguration = configuration;
        this.weblogicIntrospector = introspector;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        // Returning null gives no begin state, and onMethodEndTracked checks for that null.
        if ( weblogicIntrospector.ignoreWeblogicUrlConnectionRules() ) {
            return null;
        }
        
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }
    
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // A null state means no tracking began, so the parent's end handling is not called.
        if ( state == null ) {
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }
    
    @Override
    protected HTTPHost getHostAndPortInfo(final Object invokedObject, final String className, final String methodName,
        final Object[] paramValues)
    {
        // Precondition: the intercepted object must be an HttpURLConnection, or this cast throws
        // ClassCastException.
        final HttpURLConnection urlConnection = (HttpURLConnection) invokedObject;
        // The stream check runs only while the multiple-exit-call property is off, which is its
        // default.
        if (!httpGetInputStreamConfiguration.isEnabled()) {
            // No new exit call once the connection already holds an input stream
            try {
                // The connection's inputStream field is read by reflection, and a non-null value
                // means a stream was already obtained on this connection.
                final Object inputStream = ReflectionUtility.getField(invokedObject, "inputStream", true);
                if (inputStream != null) {
                    return null;
                }
            } catch (ReflectionException e) {
                // Only failures not marked as cached are logged. In both cases the code falls
                // through and builds a new host, so a failed lookup can add exit calls.
                if (!e.isCached()) {
                    logger.warn("Error in getting input-stream field, this might result in more number of exit calls.", e);
                }
            }
        }

        // Get a new Exit Call
        final URL url = urlConnection.getURL();
        // The host comes from the connection's URL whether the stream check was skipped, passed or
        // failed.
        return HttpHostUtil.httpHostConstructor(url);
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues) {
        // The propagator wraps the connection itself, so trace context goes onto this request.
        return new JDKHttpRequestPropagator(invokedObject);
    }

    @Override
    public int getInterceptorId() {
        return ID;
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
