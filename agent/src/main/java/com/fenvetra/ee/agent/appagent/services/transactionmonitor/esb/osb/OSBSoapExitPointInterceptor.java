/*
 * Correlates outgoing SOAP calls with the current transaction by writing headers into the outgoing
 * request. It reads the target URL from the invoked object's `_options` field, and it reaches a
 * header map through the `_sender.getMetaData().getHeaders()._headers` chain. onMethodBeginTracked
 * first asks the registrar for the registered id of the registration info, or queues that info for
 * registration. It then lets AsyncExitPointUtil remove async exit info when no id came back, and
 * only then runs the superclass flow. propagateTransactionContext uses the same id to build the
 * caller chain and puts the txCorrelator value under "singularityheader". propagateTraceContext
 * puts "traceparent" and "tracestate". Reflection failures are logged at debug level and leave the
 * request without headers instead of failing the call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.net.URL;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * [OSB] HTTP exit call trace correlator. The correlating header
 * name is singularityheader.
 */
@Singleton
public class OSBSoapExitPointInterceptor extends AHTTPCorrelationInterceptor {

    private static final String NAME = "com.fenvetra.OSBSoapExitPointInterceptor";
    private static final String DESCRIPTION = "exit.esb.osb.OSBSoapExitPointInterceptor";
    /**
     * The ordinal of the matching enum constant, so the id depends on the order of
     * FastInterceptorClassRegistry.Id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.OSBSoapExitPointInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OSB.OSBSoapExitPointInterceptor");

    /**
     * Followed from the invoked object by both propagate methods, and its end must be an object
     * that accepts put(Object, Object).
     */
    private static final String GET_HEADERS_GETTER_CHAIN = "_sender.getMetaData().getHeaders()._headers";
    /**
     * Getter names passed to invokeSimpleGetterRecursive to reach a URL from the `_options` value.
     */
    private static final String GETTER[] = {"getURI", "toURL"} ;

    /**
     * Looked up once in the constructor, and used for both the registration check and the
     * caller-chain id.
     */
    private final ADDRegistrationInfo osbHTTPADDRegInfo;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    private final TxCorrelator txCorrelator;
    
    @Inject
    public OSBSoapExitPointInterceptor(AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, AsyncExitADDRegistrar exitADDRegistrar, TxCorrelator txCorrelator, SensitiveDataScrubber sensitiveDataScrubber) {
        // Only the scrubber goes to the superclass, and the other dependencies are kept in this
        // class's fields.
        super(sensitiveDataScrubber);
        this.asyncExitADDRegistrar = exitADDRegistrar;
        this.osbHTTPADDRegInfo = asyncExitADDRegInfoRegistry.getOsbHTTPADDRegInfo();
        this.txCorrelator = txCorrelator;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {

        // Ensure that information can be forwarded if it has to be.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(osbHTTPADDRegInfo);
        // Lets AsyncExitPointUtil drop async exit info when addId is null, before the superclass
        // begin logic runs.
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }
    
    @Override
    protected boolean isAsync() {
        // Marks this interceptor's exit calls as async.
        return true;
    }
    
    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // Returns false, so this interceptor does not report response time or errors for the call.
        return false;
    }

    @Override
    public HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        URL url;    
        try {        
            // A missing or unreadable field throws here and is turned into a null return by the
            // catch below.
            Object transportOptions = ReflectionUtility.getField(invokedObject, "_options", true);
            // The cast requires the getter chain to end in a java.net.URL.
            url = (URL) ReflectionUtility.invokeSimpleGetterRecursive(transportOptions, GETTER);
            
            return new HTTPHost(url.getProtocol(), url.getHost(), url.getPort(), url, url.getQuery());
            
        } catch (Exception e) {
            // Any exception, including a failed cast or a null URL, ends up here, and the host is
            // reported as null.
            logger.debugParams("Error getting URL: {}", e.getMessage()); 
            return null;
        }    
    }

    @Override
    public void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, final ICurrentTransactionContext context, int transformationId) {
        logger.debugParams("OSB HTTP correlator - Propogating transaction context {}", context);
        try {
            // A null result means the header chain could not be followed, so no header is written.
            final Object headersObj = ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(invokedObject, GET_HEADERS_GETTER_CHAIN);
            if (headersObj == null) {
                logger.debug("Could not fetch headers");
                return;
            }

            String transactionName;

            // This is the same lookup as in onMethodBeginTracked, so the id may still be null if
            // registration is only queued.
            Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(osbHTTPADDRegInfo);
            //  Use the addId to construct the Component Link List
            List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
            // The header value is built from the context and the chain that includes the id.
            transactionName = txCorrelator.getCorrelationHeader(context, chain);

            // Invoked by reflection with a put(Object, Object) signature, so the header object
            // must declare such a method.
            ReflectionUtility.invokeMethod(headersObj, "put", new Class[]{Object.class, Object.class}, new Object[]{"singularityheader", transactionName});
            logger.debugParams("OSB HTTP correlator - Added HTTP Header for transaction name {}", transactionName);
        } catch (Exception e) {
            // Catches every Exception, so a failure anywhere above leaves the request without the
            // correlation header and is not rethrown.
            logger.debugParams("error adding http header : {}", e.getMessage()) ;
        }

    }
    
    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
            Object returnValue, TraceContext traceContext) {
        
        try {
            // Uses the variant without exceptions or logs, so a broken chain gives a silent
            // return.
            final Object headersObj = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(invokedObject, GET_HEADERS_GETTER_CHAIN);
            if (headersObj == null) {
                return;
            }
            
            // Put traceparent header
            String traceparentHeader = traceContext.getTraceparent();
            // Without a traceparent neither header is written, because tracestate is written only
            // after traceparent.
            if (traceparentHeader == null) {
                return;
            }
            ReflectionUtility.invokeMethod(headersObj, "put", new Class[]{Object.class, Object.class},
                    new Object[]{"traceparent", traceparentHeader});

            // Put tracestate header
            String tracestateHeader = traceContext.getTracestate();
            // With a traceparent but no tracestate, only the traceparent header is sent.
            if (tracestateHeader == null) {
                return;
            }            
            ReflectionUtility.invokeMethod(headersObj, "put", new Class[]{Object.class, Object.class},
                    new Object[]{"tracestate",  tracestateHeader});
            
        } catch (ReflectionException e) {
            logger.debugParams("Error adding http header: {}", e.getMessage());
        }
    }

    /*
     *  Retrieves the snapshot from the super class and adds a Async Exit Point Property.
     */
    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
        // The superclass builds the snapshot, and the async exit property is added on top of it
        // using the transaction monitor and the context.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
        //  Add the Async Exit Point Property
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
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
