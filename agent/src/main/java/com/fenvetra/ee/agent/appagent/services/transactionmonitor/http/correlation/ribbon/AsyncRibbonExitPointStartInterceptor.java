/*
 * Marks the start of an asynchronous HTTP exit call made through a Ribbon client. Its one
 * Ribbon-specific step is getPayload, which asks RibbonReflector for the request held by the
 * invoked object. The end interceptor asks the same reflector for the request held by the
 * operation and uses it as the key for the correlation lookup. The two calls must therefore return
 * matching objects for that lookup to succeed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncRibbonExitPointStartInterceptor extends AAsyncExitPointStartInterceptor{
    private static final String INTERCEPTOR = "AsyncRibbonExitPointStartInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESCRIPTION = "exit." + INTERCEPTOR;
    /**
     * This is the ordinal in FastInterceptorClassRegistry.Id, an entry separate from the end
     * interceptor's.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncRibbonExitPointStartInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ribbon."+ INTERCEPTOR);
    private final RibbonReflector ribbonReflector;
    @Inject
    public AsyncRibbonExitPointStartInterceptor(ATEPConstructorArgs args, RibbonReflector ribbonReflector) {
        super(args);
        this.ribbonReflector = ribbonReflector;
    }
    /**
     * Return the basic name of this interceptor.
     *
     * @return the name of this interceptor
     */
    @Override
    public String getName() {
        return NAME;
    }
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
    /**
     * Return the integer which identifies this interceptor.
     * @return the interceptorId
     */
    @Override
    public int getInterceptorId(){
        return ID;
    }
    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues){
        // returnValue and paramValues are ignored. A null from getRequest is passed on to the base
        // class unchanged.
        return ribbonReflector.getRequest(logger, invokedObject);
    }
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }
    
}
