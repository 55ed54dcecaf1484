/*
 * Closes out an asynchronous HTTP exit call made through Vert.x, building on
 * AAsyncExitPointEndInterceptor. createCurrentExitCall reads host details from the invoked object
 * through VertxHttpReflectorUtils. Correlation info recorded for that same object in the
 * transaction monitor then decides whether a correlated or a plain HTTP exit call is built.
 * Backend resolution, snapshot text and exit point type use HTTP handling. The registration info
 * is the Vert.x entry from the async registry, taken once at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit;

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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncVertxHttpExitPointEndInterceptor extends AAsyncExitPointEndInterceptor {
    private static final String NAME = "com.fenvetra.AsyncVertxHttpExitPointEndInterceptor";
    private static final String DESCRIPTION = "exit.AsyncVertxHttpExitPointEndInterceptor";
    /**
     * Set in the static block from this class's constant in the fast interceptor registry enum.
     */
    private static final int ID;
    /**
     * Fetched once in the constructor and returned for every transformation id.
     */
    private final ADDRegistrationInfo vertxADDRegInfo;
    private final VertxHttpReflectorUtils vertxHttpReflectorUtils;

    @Inject
    public AsyncVertxHttpExitPointEndInterceptor(VertxHttpReflectorUtils vertxHttpReflectorUtils, AFTEPConstructorArgs args,
                                                 AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, AsyncExitADDRegistrar exitADDRegistrar,
                                                 SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        this.vertxHttpReflectorUtils = vertxHttpReflectorUtils;
        this.vertxADDRegInfo = asyncExitADDRegInfoRegistry.getVertxHTTPADDRegInfo();
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Returns null when no host can be read, including when the invoked object is null. If the
     * transaction monitor has correlation info for this object, the exit call is generated with
     * it; otherwise a plain HTTPCurrentExitCall is built.
     */
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                    Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        HTTPHost httpHost = this.getHTTPHostInfo(invokedObject);
        if(httpHost == null) {
            return null;
        } else {
            AsyncExitCorrelationInfo correlationInfo = this.txMonitor.lookupAsyncExitCorrelationInfo(invokedObject);
            return correlationInfo != null?AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo):new HTTPCurrentExitCall(this, httpHost);
        }
    }

    private HTTPHost getHTTPHostInfo(Object invokedObject) {
        if(invokedObject == null) {
            return null;
        } else {
            return this.vertxHttpReflectorUtils.getHTTPHost(this.logger, invokedObject);
        }
    }

    /**
     * Always the shared HTTP backend resolver, whatever the arguments.
     */
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                      Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        return HTTPBackendResolver.getInstance();
    }

    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        return this.vertxADDRegInfo;
    }

    /**
     * The invoked object itself is the payload; parameters and return value are ignored.
     */
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        return invokedObject;
    }

    /**
     * Casts to HTTPCurrentExitCall, the type built directly in createCurrentExitCall; the display
     * URL is scrubbed of sensitive data before it becomes snapshot text.
     */
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall)currentExitCall;
        return this.sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
    }

    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    static {
        // Runs at class load, before any getInterceptorId call can read ID; the ordinal changes if
        // constants in that enum are reordered.
        ID = FastInterceptorClassRegistry.Id.AsyncVertxHttpExitPointEndInterceptor.ordinal();
    }
}
