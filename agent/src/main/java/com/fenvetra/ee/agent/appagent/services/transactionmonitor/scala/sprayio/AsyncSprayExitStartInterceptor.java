/*
 * Start-side interceptor for asynchronous Spray HTTP exit calls. Beyond its id, name and
 * description, it fixes the exit type to HTTP and draws its payload from
 * HttpRequests.getHttpRequestForExit applied to the raw intercepted arguments. It asks for those
 * arguments to be passed to onMethodBegin.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncSprayExitStartInterceptor extends AAsyncExitPointStartInterceptor {

    private static final String INTERCEPTOR = "AsyncSprayExitStartInterceptor";
    private static final String NAME = "com.fenvetra.scala."+INTERCEPTOR;
    /**
     * Ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, tying the id to that
     * enum's declaration order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncSprayExitStartInterceptor.ordinal();
    private static final String DESC = "exit.scala.spray."+INTERCEPTOR;

    @Inject
    public AsyncSprayExitStartInterceptor(ATEPConstructorArgs args) {
        super(args);
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    /**
     * The target and return value are unused; only the intercepted arguments and the logger reach
     * the HttpRequests helper.
     */
    protected Object getPayload(Object target, Object returnValue, Object[] params) {
        return HttpRequests.getHttpRequestForExit(logger,params);
    }

    /**
     * Returning true requests the intercepted arguments at method begin; getPayload reads its
     * payload from those arguments.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

}
