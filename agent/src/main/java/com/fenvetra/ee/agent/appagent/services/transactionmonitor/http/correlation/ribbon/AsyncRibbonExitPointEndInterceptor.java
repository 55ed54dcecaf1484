/*
 * Ends an asynchronous HTTP exit call made through a Ribbon load-balancing client and pairs it
 * with what the start side stored. createCurrentExitCall first builds an HTTPHost from two
 * sources: the operation read from the invoked object, and the server field of the second
 * argument. It then uses getPayload to fetch the operation's request and looks up
 * AsyncExitCorrelationInfo in txMonitor. When that info exists, the exit call is built through
 * AsyncExitPointUtil; otherwise it is a plain HTTPCurrentExitCall. The backend resolver,
 * registration info, snapshot text and exit type are fixed for the interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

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
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncRibbonExitPointEndInterceptor extends AAsyncExitPointEndInterceptor {
    private static final String INTERCEPTOR = "AsyncRibbonExitPointEndInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESCRIPTION = "exit." + INTERCEPTOR;
    /**
     * This is the ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, so
     * reordering that enum changes the id returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncRibbonExitPointEndInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ribbon." + INTERCEPTOR);
    private final ADDRegistrationInfo ribbonADDRegInfo;
    private final RibbonReflector ribbonReflector;

    
    @Inject
    public AsyncRibbonExitPointEndInterceptor(AFTEPConstructorArgs args,
            AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
            AsyncExitADDRegistrar exitADDRegistrar,
            RibbonReflector ribbonReflector,
            SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        // Fetched once at construction. getADDRegistrationInfo returns it for every transformation
        // id.
        this.ribbonADDRegInfo = asyncExitADDRegInfoRegistry.getRibbonADDRegInfo();
        this.ribbonReflector = ribbonReflector;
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
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            int transformationId) {

        // A null host means no exit call is created at all. A missing payload or missing
        // correlation info still yields a plain exit call.
        HTTPHost httpHost = getHTTPHostInfo(invokedObject, paramValues);

        if (httpHost == null) {
            return null;
        }

        // returnValue is passed as null; getPayload reads only invokedObject and paramValues.
        Object payload = getPayload(invokedObject, paramValues, null, transformationId);
        if (payload == null) {
            logger.debug("payload is null");
        } else {
            AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);
            if (correlationInfo != null) {
                return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
            }
        }

        // The correlation info is not necessary to build the CurrentExitCall
        return new HTTPCurrentExitCall(this, httpHost);

    }
    /**
     * Any ReflectionException from the reflector or from getField ends in a null result. It is
     * logged as an error only when isCached() is false.
     */
    private HTTPHost getHTTPHostInfo(Object invokedObject, Object[] paramValues) {
        HTTPHost httpHostInfo = null;
        try {
            Object operation = ribbonReflector.getOperation(logger, invokedObject);
            if (operation == null) {
                logger.debug("operation is null");
                return null;
            }
            Object serverStats = null; 
            // Argument index 1 is the object whose server field is read. With paramValues of
            // length 0 or 1, serverStats stays null.
            if(paramValues != null && paramValues.length > 1){
                serverStats = paramValues[1];
            }
            Object server = ReflectionUtility.getField(serverStats, "server");
            if(server == null) {
                logger.debug("server is null");
                return null;
            }
            httpHostInfo = ribbonReflector.createHTTPHost(logger, operation, server);
        } catch (ReflectionException re) {
            if (!re.isCached()) {
                logger.error("Failed to get request object", re);
            }
        }
        return httpHostInfo;
    }
    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Throwable thrownException,
            Object returnValue,
            IRequestDataStore context,
            CurrentExitCall exitCall) {
    	return HTTPBackendResolver.getInstance();
    }
    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        return ribbonADDRegInfo;
    }
    /**
     * Returns the payload to be used to look up the correlation info (and to correlate this with the start interceptor)
     * If the payload is not available for any reason, return null and no correlation will take place
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        // we need to first verify if the endpoint is the one we are interested in, only then we need to do a match
        if (paramValues == null || paramValues.length == 0){
            // A null or empty argument array returns before any reflection runs.
            return null;
        }
        Object operation = ribbonReflector.getOperation(logger, invokedObject);
        if (operation == null) {
            logger.debug("operation is null");
            return null;
        }
        // isValid compares the exact runtime class name of the operation. Operations of any other
        // class, including other anonymous classes, get no payload and so no correlation.
        if (!isValid(operation)){
            return null;
        }
        Object payload = ribbonReflector.getRequest(logger, operation);
        // When there are at least three arguments and the third is null, the stored correlation
        // info for this request is removed. null is then returned, so createCurrentExitCall builds
        // a plain exit call. With two or fewer arguments, the payload is returned whatever they
        // hold.
        if (paramValues.length > 2 && paramValues[2] == null){
            // drop the stored correlation info for this payload
            txMonitor.removeAsyncExitCorrelationInfo(payload);
            return null;
        }
        return payload;
    }
    
    /**
     * The $2 suffix follows Java's naming for anonymous classes, so this matches one anonymous
     * class inside LoadBalancingHttpClient. The method is protected and may be overridden.
     */
    protected boolean isValid(Object operation){
        String operationType = operation.getClass().getName();
        return "com.netflix.ribbon.transport.netty.http.LoadBalancingHttpClient$2".equals(operationType);
    }
    
    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall){
        // The display URL from the exit call's HTTPHost goes through scrubURL before it is used as
        // snapshot detail.
        HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall)currentExitCall;
        return sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
    }
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }
}
