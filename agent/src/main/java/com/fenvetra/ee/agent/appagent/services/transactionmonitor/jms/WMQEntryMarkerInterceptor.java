/*
 * Brackets an IBM MQ consumer call on the current thread: entry raises a per-thread flag in the
 * shared WMQMarkerConfiguration, and exit closes the current business transaction through
 * BTHelperForQueueReceive and then removes the flag. WMQGetEntryExitInterceptor reads that same
 * flag, so its get handling takes effect only between these two callbacks on one thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.BTHelperForQueueReceive;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks the scope of an IBM MQ consumer call on the current thread and
 * closes the business transaction started within it when the call ends.
 */
@Singleton
public class WMQEntryMarkerInterceptor extends AFastTrackedMethodInterceptor implements WMQConstants {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.WMQEntryMarkerInterceptor");
    private static final String NAME = "com.fenvetra.WMQEntryMarkerInterceptor";
    private static final String DESCRIPTION = "entry.jms.WMQEntryMarkerInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.WMQEntryMarkerInterceptor.ordinal();
    private final BTHelperForQueueReceive btHelper;
    private final WMQMarkerConfiguration configuration;

    @Inject
    public WMQEntryMarkerInterceptor(TransactionMonitoringService tms, WMQMarkerConfiguration configuration) {
        this.configuration = configuration;
        // requestDatastoreMetadataType is inherited from WMQConstants; the helper is created once
        // here and reused for every call.
        this.btHelper = new BTHelperForQueueReceive(tms, requestDatastoreMetadataType);
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        logger.debug("Ibm Mq consumer marker start");
        // Returns null because the end callback needs no state from here; the flag alone carries
        // the scope.
        configuration.setMQMarkerEnabled(true);
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        btHelper.closeCurrentBT();
        // Removing the entry, rather than storing false, leaves the thread with no stored value,
        // which isMQMarkerEnabled reads as false.
        configuration.cleanupMQMarkerEnabled();
        logger.debug("Ibm Mq consumer marker end");
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Returning true asks for onMethodEndTracked, the only place the flag is cleared; without
        // it the flag would stay set on the thread.
        return true;
    }
}
