/*
 * Builds the exit-call record for an outgoing SOAP call and reports it to the transaction monitor
 * as an HTTP exit. The target URL comes from the `_urlConn` field of the call's first argument.
 * When the transaction monitor holds async correlation info for the invoked object,
 * createCurrentExitCall turns on the weblogicIntrospector flag that ignores the Weblogic URL
 * connection rules and builds a correlated exit call. onMethodEndTracked turns that flag off again
 * before handing over to the superclass, so the two methods bracket the call around state shared
 * through weblogicIntrospector. Snapshots show the host's display URL after scrubbing, and the
 * invoked object itself is the payload.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WeblogicIntrospector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * [OSB] Exit end point for OSB SOAP calls.
 */
@Singleton
public class OSBSoapExitEndInterceptor extends AAsyncExitPointEndInterceptor {

    /**
     * The id is the ordinal of the matching FastInterceptorClassRegistry.Id constant, so
     * reordering that enum changes the value returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.OSBSoapExitEndInterceptor.ordinal();
    private static final String INTERCEPTOR = "OSBSoapExitEndInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    /**
     * NAME and DESC are both derived from INTERCEPTOR; for example, DESC is
     * "exit.OSBSoapExitEndInterceptor".
     */
    private static final String DESC = "exit." + INTERCEPTOR;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OSB." + INTERCEPTOR);

    /**
     * Read once in the constructor and returned by getADDRegistrationInfo whatever the
     * transformation id.
     */
    private final ADDRegistrationInfo osbRegInfo;
    /**
     * Holds the ignore-rules flag that createCurrentExitCall sets and onMethodEndTracked clears.
     */
    private final WeblogicIntrospector weblogicIntrospector;

    @Inject
    public OSBSoapExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, AsyncExitADDRegistrar exitADDRegistrar, WeblogicIntrospector weblogicIntrospector, SensitiveDataScrubber sensitiveDataScrubber) {
        // The scrubber passed to super is the sensitiveDataScrubber that getSnapshotDetailString
        // uses later.
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        this.osbRegInfo = asyncExitADDRegInfoRegistry.getOsbHTTPADDRegInfo();
        this.weblogicIntrospector = weblogicIntrospector;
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
        return DESC;
    }

    @Override
    public CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues,
                                                    int transformationId) {
        // the URL is read from the _urlConn field of the first parameter
        if (paramValues == null || paramValues.length < 1) {
            logger.debug("No params found, won't be able to create http host");
            // Returns before the ignore-rules flag is touched, so a call with no arguments leaves
            // that flag as it was.
            return null;
        }

        HTTPHost httpHost = null;

        try {
            // A ReflectionException is only logged, so httpHost stays null and the null check
            // below handles it.
            httpHost = getHTTPHost(paramValues[0]);
        } catch (ReflectionException e) {
            logger.debugParams("Error creating http host {}", e.getMessage());
        }
        
        // Covers both a failed reflective read and a null result from
        // HttpHostUtil.httpHostConstructor.
        if (httpHost == null) {
            logger.debug("Error initializing http host");
            return null;
        }

        //check if the current transaction segment has the correlation info
        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(invokedObject);
        if (correlationInfo != null) {
            //  ignore the Weblogic URL connection rules while this call is in progress
            weblogicIntrospector.setIgnoreWeblogicUrlConnectionRules(true);
            // Returns after setting the flag, so the flag stays on until onMethodEndTracked resets
            // it.
            return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
        }        
        // Without correlation info the call is tracked as a plain HTTP exit, and the ignore-rules
        // flag is not changed.
        return new HTTPCurrentExitCall(this, httpHost);
    }


    /**
     * Extracts the http host from the given parameter
     *
     * @param paramValue object holding the _urlConn field
     * @return the http host of the connection's URL
     */
    public HTTPHost getHTTPHost(Object paramValue) throws ReflectionException {
        // The field must hold an HttpURLConnection for this cast to succeed, and the method
        // declares only ReflectionException.
        HttpURLConnection urlConnection = (HttpURLConnection) ReflectionUtility.getField(paramValue, "_urlConn", true);
        URL url = urlConnection.getURL();
        return HttpHostUtil.httpHostConstructor(url);
    }

    @Override
    public IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        // Returns the same shared resolver whatever the arguments, exception or return value are.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        return osbRegInfo;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        // Arguments and return value are ignored, and the invoked object is handed on as the
        // payload.
        return invokedObject;
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // Relies on the exit call being an HTTPCurrentExitCall built by createCurrentExitCall.
        HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall) currentExitCall;
        return sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // SOAP calls are reported under the HTTP exit point type.
        return TransactionExitPointType.HTTP;
    }
    
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className,
            String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        
        // reset weblogic setting to false, we are exiting and we don't know what's coming next, we don't want the setting to leak
        weblogicIntrospector.setIgnoreWeblogicUrlConnectionRules(false);
        // The flag is cleared before super runs, so it is reset even if the superclass call
        // throws.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }    
}
