/*
 * Start-side interceptor for Couchbase async exits on Core.send. It is built from the shared
 * constructor arguments and reports the same CUSTOM_ASYNC type as CouchbaseExitInterceptor. Its
 * payload is the request argument, the same object the exit interceptor tracks across threads and
 * the correlation rules key on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CouchbaseExitStartInterceptor extends AAsyncExitPointStartInterceptor {

    private static final String INTERCEPTOR = CouchbaseExitStartInterceptor.class.getSimpleName();

    private static final String DESC = "exit.couchbase." + INTERCEPTOR;

    private static final String NAME = "com.fenvetra." + INTERCEPTOR;

    /**
     * ID is the ordinal of this class's constant in FastInterceptorClassRegistry.Id, so it differs
     * from the exit interceptor's ID.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.CouchbaseExitStartInterceptor.ordinal();

    @Inject
    public CouchbaseExitStartInterceptor(ATEPConstructorArgs args){
        super(args);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM_ASYNC;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues){
        return paramValues[0];
    }

    /**
     * Asks for parameter values at method begin; getPayload reads paramValues[0] and relies on
     * them being passed.
     */
    public boolean shouldPassParamsToOnMethodBegin(){
        return true;
    }

    @Override
    public int getInterceptorId(){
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
}
