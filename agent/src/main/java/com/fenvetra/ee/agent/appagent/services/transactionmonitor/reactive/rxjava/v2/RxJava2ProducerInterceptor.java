/*
 * Intercepts RxJava 2 subscription callbacks as the producer side of in-process activity
 * correlation. When RxJava support is disabled in RxJavaConfiguration, a call returns null and
 * nothing is recorded. Otherwise the call goes straight to the superclass's producer handling. The
 * class also supplies the interceptor's ID, name, description and logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.RxJavaConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RxJava2ProducerInterceptor extends ActivityInProcessProducerInterceptor {

    private static final String INTERCEPTOR = "RxJava2ProducerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "activity.producer." + INTERCEPTOR;
    /**
     * This is an ordinal, so it depends on where the constant sits in the registry enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.RxJava2ProducerInterceptor.ordinal();
    /**
     * Held in a static field and returned by getLogger, so the superclass logs under this RxJava 2
     * producer category.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.customactivity." + INTERCEPTOR);
    private final RxJavaConfiguration rxJavaConfiguration;

    @Inject
    public RxJava2ProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                      RxJavaConfiguration rxJavaConfiguration) {
        super(transactionMonitoringService);
        this.rxJavaConfiguration = rxJavaConfiguration;
    }


    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        // The switch is checked on each call, before the superclass does any producer work.
        if (!rxJavaConfiguration.isRxJavaEnabled()) {
            logger.trace("RxJava2 in process correlation is disabled");
            return null;
        }

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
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
    protected IADLogger getLogger() {
        return logger;
    }
}
