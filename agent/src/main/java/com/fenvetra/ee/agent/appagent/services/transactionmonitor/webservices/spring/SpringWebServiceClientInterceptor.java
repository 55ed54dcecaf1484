/*
 * Exit-point interceptor for Spring WebServiceTemplate client calls. onMethodBeginTracked builds a
 * SpringWebServiceInvokeInfo and stores it in an instance field; createWebserviceInvokeInfo
 * returns that field, so it reflects the latest onMethodBeginTracked call on this instance. When
 * operation discovery is needed, the invoked object's marshaller is Castor, and the payload's
 * class has no Castor mapping, the superclass is skipped and null is returned. Backend resolution
 * always uses the injected resolver, which receives this interceptor's transaction monitor in the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringWebServiceClientInterceptor extends AWebServiceExitPointInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.SpringWebServiceClientInterceptor");

    /**
     * Ordinal of this class's constant in FastInterceptorClassRegistry.Id; getInterceptorId
     * returns it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SpringWebServiceClientInterceptor.ordinal();

    private final SpringWebServiceBackendResolver springWebServiceBackendResolver;
    SpringWebServiceInvokeInfo springWebServiceInvokeInfo = null;

    @Inject
    public SpringWebServiceClientInterceptor(AFTEPConstructorArgs args, SpringWebServiceBackendResolver springWebServiceBackendResolver) {
        super(args);
        // txMonitor is an inherited field, so this call must come after super(args).
        springWebServiceBackendResolver.setTransactionMonitor(txMonitor);
        this.springWebServiceBackendResolver = springWebServiceBackendResolver;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        Object result = null;
        springWebServiceInvokeInfo = new SpringWebServiceInvokeInfo(invokedObject, className, methodName, paramValues);

        // If we are using a castor marshaller and we do not have a castor mapping for the payload,
        // don't create an exit point.

        if (AWebserviceBackendResolver.needOperationForDiscovery()) {
            boolean isCastor = false;
            try {
                // Reads the invoked object's "marshaller" field reflectively. isCastor is true
                // only for a non-null marshaller whose class name contains "CastorMarshaller",
                // such as a class named ...CastorMarshaller. A reflection failure leaves it false,
                // so the call is tracked normally.
                Object marshaller = ReflectionUtility.getField(invokedObject, "marshaller", true);
                isCastor = marshaller != null && marshaller.getClass().getName().contains("CastorMarshaller");
            }
            catch (ReflectionException e) {
                // The marshaller field may not be readable on the invoked object
                if (!e.isCached()) {
                    logger.error("Error finding marshaller", e);
                }
            }

            // paramValues[1] is the payload, and its class name is the cache key. With fewer than
            // two arguments the skip test fails and tracking proceeds. On a skip, result stays
            // null.
            if (isCastor && paramValues != null && paramValues.length >= 2 && springWebServiceInvokeInfo.lookupCastorMappingForClass(paramValues[1].getClass()) == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Skip Spring WS exit point. We are using castor and operation name is not available!");
                }
            }
            else {
                result = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
            }
        }
        else {
            result = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        }

        return result;
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.SpringWebServiceClientInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "exit.ws.SpringWS";
    }

    /**
     * Returns the same resolver whatever the arguments, exception or return value.
     */
    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall)
    {
        return springWebServiceBackendResolver;
    }

    @Override
    protected IWebServiceInvokeInfo createWebserviceInvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        return springWebServiceInvokeInfo;
    }

}
