/*
 * Builds the exit call record for an asynchronous HTTP call made with the Jetty V8 client, using
 * the exchange object the intercepted method ran on. createCurrentExitCall turns that exchange
 * into an HTTPHost through JettyReflector. It then looks up correlation info that the transaction
 * monitor holds for the same exchange and builds the exit call from it when found, or a plain HTTP
 * exit call otherwise. One ADD registration info, taken from the registry at construction, serves
 * every method interceptor id, and the backend always resolves through the HTTPBackendResolver
 * singleton.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JettyV8AsyncHttpExitEndInterceptor extends AAsyncExitPointEndInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.JettyV8AsyncHttpExitEndInterceptor");

    /**
     * Position of this interceptor in the FastInterceptorClassRegistry.Id enum; it comes from
     * ordinal(), so reordering that enum changes the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JettyV8AsyncHttpExitEndInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.JettyV8AsyncHttpExitEndInterceptor";
    private static final String DESCRIPTION = "exit.JettyV8AsyncHttpExitEndInterceptor";

    /**
     * Read once in the constructor and returned for every method interceptor id.
     */
    private final ADDRegistrationInfo jettyADDRegInfo;
    private final JettyReflector jettyReflector;

    @Inject
    public JettyV8AsyncHttpExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, AsyncExitADDRegistrar exitADDRegistrar, JettyReflector jettyReflector, SensitiveDataScrubber sensitiveDataScrubber)
    {
        // The scrubber passed up here is the sensitiveDataScrubber that getSnapshotDetailString
        // uses.
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        this.jettyADDRegInfo = asyncExitADDRegInfoRegistry.getJettyHTTPADDRegInfo();
        this.jettyReflector = jettyReflector;
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int methodInterceptorId)
    {
        //the same Jetty HTTP ADDRegInfo is used for every transformation
        return jettyADDRegInfo;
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
        return DESCRIPTION;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] interceptorStartParams, Object returnValue, int methodInterceptorId)
    {
        //the payload is the invoked object itself
        return invokedObject;
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall)
    {
        // The cast is unchecked, so it expects an HTTPCurrentExitCall, as createCurrentExitCall
        // builds. The display URL is scrubbed before it goes into the snapshot.
        HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall) currentExitCall;
        return sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext runningTx, AFastTransactionExitPointInterceptor lastEpInterceptor, Object invokedObject,
                                                    String className, String methodName,
                                                    Object[] interceptorStartParams, int methodInterceptorId)
    {
        Object payload = getPayload(invokedObject, interceptorStartParams, null, methodInterceptorId);
        // createHTTPHostforV8 reads paramValues[0], so the exchange is wrapped in a one-element
        // array. It takes host and port from getAddress, splits getRequestURI into path and query,
        // and reads the scheme through getScheme then toString. It returns null for a null
        // exchange or any reflection or URI parse error.
        HTTPHost httpHost = jettyReflector.createHTTPHostforV8(logger, new Object[]{payload});
        // Without a host, no exit call is created and null goes back to the caller.
        if (httpHost == null)
        {
            logger.debug("httpHost is null");
            return null;
        }

        //look up async exit correlation info recorded for this payload
        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);
        // Present info is carried into the exit call through AsyncExitPointUtil; otherwise a new
        // HTTPCurrentExitCall starts from the host alone.
        if (correlationInfo != null)
        {
            //reuse the existing correlation info
            return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
        }
        return new HTTPCurrentExitCall(this, httpHost);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] interceptorStartParams, Throwable thrownException,
                                                      Object interceptorReturnValue, IRequestDataStore context, CurrentExitCall exitCall)
    {
        //just using HTTPBackendResolver singleton
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.HTTP;
    }
}
