/*
 * Captures the broker address for the low-level consumer API. On method begin it clears any
 * earlier broker URL in KafkaIntrospector, then, if consumer monitoring is enabled, reads host and
 * port from the invoked object by reflection and stores them as one host:port string.
 * KafkaConsumerV9LowLevelExitInterceptor checks for this URL later. Begin returns null and the end
 * hook is empty, so nothing is carried from begin to end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class KafkaConsumerV9LowLevelMethodInterceptor extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.KafkaConsumerV9LowLevelMethodInterceptor");
    private static final String NAME = "com.fenvetra.KafkaConsumerV9LowLevelMethodInterceptor";
    private static final String DESCRIPTION = "exit.kafka.KafkaConsumerV9LowLevelMethodInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.KafkaConsumerV9LowLevelMethodInterceptor.ordinal();
    private static final String UNKNOWN_HOST_NAME = "UNKNOWN-HOST";
    private static final String UNKNOWN_PORT_NAME = "UNKNOWN-PORT";
    private static final String HOST_PORT_DELIMITER = ":";
    private final KafkaConfiguration configuration;

    @Inject
    public KafkaConsumerV9LowLevelMethodInterceptor(KafkaConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Cleared before the configuration check, so a disabled consumer leaves behind no URL from
        // an earlier call.
        KafkaIntrospector.cleanupBrokerUrl();
        if (!configuration.isConsumerEnabled()) {
            return null;
        }
        // The defaults keep the URL in host:port form when a read fails or returns null; for
        // example, host "broker1" with a failed port read gives "broker1:UNKNOWN-PORT".
        String hostName = UNKNOWN_HOST_NAME;
        String port = UNKNOWN_PORT_NAME;
        try {
            // The host value is cast to String, so a non-String host throws ClassCastException,
            // which the generic catch logs. The port uses toString instead, so an int 9092 becomes
            // "9092".
            Object obj = ReflectionUtility.invokeSimpleGetter(invokedObject, "host");
            if (obj != null) {
                hostName = (String) obj;
            }
            obj = ReflectionUtility.invokeSimpleGetter(invokedObject, "port");
            if (obj != null) {
                port = obj.toString();
            }
        } catch (ReflectionException e) {
            // ReflectionExceptions for which isCached returns true are not logged.
            if (!e.isCached()) {
                logger.error("unable to get details from invokedObject", e);
            }
        } catch (Exception e) {
            logger.error("unable to get details from invokedObject", e);
        }
        // Stored even after a failed read, so whenever consumer monitoring is enabled some URL is
        // set, possibly "UNKNOWN-HOST:UNKNOWN-PORT".
        KafkaIntrospector.setBrokerUrl(hostName + HOST_PORT_DELIMITER + port);
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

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
    public boolean shouldCallOnMethodEnd() {
        return true;
    }
}
