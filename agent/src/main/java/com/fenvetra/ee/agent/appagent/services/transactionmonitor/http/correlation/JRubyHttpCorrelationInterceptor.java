/*
 * Adds a transaction correlation header to outgoing HTTP calls made from JRuby code, and reaches
 * every JRuby object only through reflection on the intercepted call's four arguments.
 * getHostAndPortInfo builds an http URL from three parts: the address and port of the JRuby HTTP
 * object and the path of the request object. It falls back to localhost, 80 and an empty path when
 * a lookup fails. propagateTransactionContext turns the header name and value into Ruby strings
 * through the request's runtime and stores them with the request's []= method. Both paths dispatch
 * Ruby methods through callJRubyMethod, using the thread context in argument 0.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injects the correlation header into outgoing JRuby-based HTTP requests.
 */
@Singleton
public class JRubyHttpCorrelationInterceptor extends AHTTPCorrelationInterceptor {
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.JRubyHttpCorrelationInterceptor");

    /**
     * Position of this interceptor in the fast-interceptor registry enum, handed back by
     * getInterceptorId.
     */
    private final static int ID = FastInterceptorClassRegistry.Id.JRubyHttpCorrelationInterceptor.ordinal();
    private final static String NAME = "com.fenvetra.JRubyHttpCorrelationInterceptor";
    public final static String DESCRIPTION = "exit.http.JRubyHttpCorrelationInterceptor";
    /**
     * Method name and parameter types used to find the runtime's declared newString(String), which
     * turns a Java string into a Ruby string object.
     */
    private final static String RUBY_NEW_STRING_METHOD = "newString";
    private final static Class[] RUBY_NEW_STRING_PARAM_LIST = { String.class };

    @Inject
    public JRubyHttpCorrelationInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

    /**
     * Builds the target URL by calling JRuby methods via reflection on the intercepted parameters:
     * parameter 0 is the thread context, parameter 1 the JRuby HTTP object and parameter 2 an
     * array whose first element is the JRuby request object.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Exactly four arguments are accepted, and index 2 must be an array; any other shape
        // yields null, so no host is reported for the call.
        if (paramValues == null || paramValues.length != 4 || paramValues[0] == null || paramValues[1] == null || paramValues[2] == null ||
                !paramValues[2].getClass().isArray()) {
            return null;
        }
        Object httpObj = paramValues[1];
        Object requestObj = ((Object[]) paramValues[2])[0];

        // The host can be found on the JRuby HTTP object.
        String host = getHost(paramValues, httpObj, "localhost", "address", "Error extracting host information from outgoing JRuby HTTP request; using [");

        // The port can be found on the JRuby HTTP object, but it can return null.
        int port = getPort(httpObj, paramValues[0]);

        // The path can be found on the JRuby request object.
        String path = getPath(paramValues, requestObj, "", "path", "Error extracting path information from outgoing JRuby HTTP request; using [");
        try {
            URL url = new URL("http", host, port, path);
            return new HTTPHost(url.getProtocol(), url.getHost(), url.getPort(), url, "");
        } catch (MalformedURLException ex) {
            // Logs a warning and returns null when the pieces do not form a valid URL.
            logger.warn("Error creating URL object", ex);
            return null;
        }
    }

    // The port can be found on the JRuby HTTP object, but it can return null.
    private int getPort(Object httpObj, Object threadCtx) {
        // default to 80
        int port = 80;
        try {
            // Calls the zero-argument Ruby port method and parses its toString, so a Ruby integer
            // 8080 prints as "8080" and becomes 8080; a non-numeric string throws
            // NumberFormatException, which is caught below and leaves 80.
            Object portObj = callJRubyMethod(httpObj, "port", new Object[0], threadCtx);
            if (portObj != null) {
                String portStr = portObj.toString();
                port = Integer.parseInt(portStr);
            }
        } catch (Exception ex) {
            // Any failure, whether class loading, reflection or parsing, keeps the current port
            // and only logs it.
            logger.warn("Error extracting port information from outgoing JRuby HTTP request; using ["
                    + port + "] instead", ex);
        }
        return port;
    }

    /**
     * Runs the same lookup as getPath through callJRudyMethod; the two differ only in the
     * arguments their caller passes.
     */
    private String getHost(Object[] paramValues, Object target, String initReturnValue, String method, String errorMsg) {
        return callJRudyMethod(paramValues, target, initReturnValue, method, errorMsg);
    }

    private String getPath(Object[] paramValues, Object target, String initReturnValue, String method, String errorMsg) {
        return callJRudyMethod(paramValues, target, initReturnValue, method, errorMsg);
    }

    /**
     * Calls a zero-argument Ruby method on target with the thread context from paramValues[0], and
     * returns its toString. It returns initReturnValue when the call yields null or throws.
     * errorMsg must end with an open bracket, because the fallback and "] instead" are appended to
     * it, which gives for example "...using [localhost] instead".
     */
    private String callJRudyMethod(Object[] paramValues, Object target, String initReturnValue, String method, String errorMsg) {
        String returnValue = initReturnValue;
        try {
            Object returnObj = callJRubyMethod(target, method, new Object[0], paramValues[0]);
            if (returnObj != null) {
                returnValue = returnObj.toString();
            }
        } catch (Exception ex) {
            logger.warn(errorMsg + returnValue + "] instead", ex);
        }
        return returnValue;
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

    /**
     * Appends the correlation header to the JRuby request object (first element of the array in
     * parameter 2) by calling its "[]=" method via reflection with the thread context from parameter 0.
     */
    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object invocation, ICurrentTransactionContext context, int transformationId) {
        try {
            // Unlike getHostAndPortInfo, this path does not require the HTTP object at index 1,
            // only the thread context and the request array.
            if (paramValues == null || paramValues.length != 4 || paramValues[0] == null || paramValues[2] == null || !paramValues[2].getClass().isArray()) {
                return;
            }
            // org.jruby.runtime.builtin.IRubyObject object
            Object requestObj = ((Object[]) paramValues[2])[0];

            // org.jruby.runtime.Ruby object
            Object rubyRuntime = ReflectionUtility.invokeSimpleGetter(requestObj, "getRuntime");
            Class<?> rubyRuntimeClass = rubyRuntime.getClass();

            Object threadCtx = paramValues[0];

            // When there is no current transaction, the disabling header value is sent rather than
            // no header at all.
            String transactionHeader = context != null ?
                TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall()) :
                TransactionCorrelator.getDisablingCorrelationHeader();

            // Key and value must both be Ruby strings, because []= is dispatched through Ruby with
            // IRubyObject arguments; newString is looked up among the declared methods of the
            // runtime's own class.
            Object key = ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(
                rubyRuntimeClass,
                rubyRuntime,
                RUBY_NEW_STRING_METHOD,
                RUBY_NEW_STRING_PARAM_LIST,
                new Object[] { "singularityheader" });
            Object value = ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(
                rubyRuntimeClass,
                rubyRuntime,
                RUBY_NEW_STRING_METHOD,
                RUBY_NEW_STRING_PARAM_LIST,
                new Object[] { transactionHeader });

            // Same effect as request[key] = value in Ruby, which sets the header on the outgoing
            // request.
            callJRubyMethod(requestObj, "[]=", new Object[] { key, value }, threadCtx);
            logger.info("Injected headers [" + transactionHeader + "] to outgoing JRuby HTTP request");
        } catch (Exception ex) {
            // Any exception is logged at warn and swallowed, and the request then goes without the
            // header.
            logger.warn("Error adding correlation header to outgoing JRuby HTTP call", ex);
        }
    }

    /**
     * Only the correlation header is written for JRuby requests; no trace headers are added.
     */
    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        // nothing to do
    }

    /**
     * Loads IRubyObject through the target's own class loader, so the lookup uses the class the
     * target was built against.
     */
    private Object callJRubyMethod(Object target, String method, Object[] args, Object threadCtx) throws Exception {
        Class iRubyObjectClass = Class
            .forName("org.jruby.runtime.builtin.IRubyObject", true,
                target.getClass().getClassLoader());

        // Copies args into a typed IRubyObject[] to match the callMethod signature; an element
        // that is not an IRubyObject throws ArrayStoreException.
        Object[] iRubyObjArgsArray = (Object[]) Array.newInstance(iRubyObjectClass,
            args.length);
        for (int i = 0; i < args.length; i++) {
            iRubyObjArgsArray[i] = args[i];
        }

        // getDeclaredMethod needs exact parameter types, so the runtime class of threadCtx must be
        // the declared first parameter type of callMethod, not a subclass.
        Method callMethod = iRubyObjectClass.getDeclaredMethod("callMethod", threadCtx
            .getClass(), String.class, iRubyObjArgsArray.getClass());
        return callMethod.invoke(target, threadCtx, method, iRubyObjArgsArray);
    }
}
