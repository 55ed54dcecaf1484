/*
 * Turns each record returned by a Kafka consumer iterator into its own business transaction. It
 * acts only while the custom consumer marker is on and the iterator's runtime class is one of the
 * two allowed names. On entry it calls the inherited stopBTAndSendExitMetrics to end the
 * transaction opened for the previous record. On exit it reads the topic and partition from the
 * returned record by reflection, then calls startBTWithTransactionName with the topic and any
 * correlation header found on the record.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class KafkaIteratorInterceptor extends AKafkaEntryExitInterceptor implements KafkaConstants {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafkaKafkaIteratorInterceptor");
    private static final String NAME = "com.fenvetra.KafkaIteratorInterceptor";
    private static final String DESC = "entry.kafka.KafkaIteratorInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.KafkaIteratorInterceptor.ordinal();
    /**
     * Compared exactly with getClass().getName(), so subclasses and other iterator classes fall
     * through untouched; the $1 entry is the anonymous iterator class nested in
     * ConcatenatedIterable.
     */
    private List<String> allowedClasses = Arrays.asList("kafka.consumer.ConsumerIterator", "org.apache.kafka.clients.consumer.ConsumerRecords$ConcatenatedIterable$1");

    @Inject
    public KafkaIteratorInterceptor(AFTEPConstructorArgs args, TransactionMonitoringService tms, IConfigManager configManager, NetvizSocketEntryRegistry netvizSocketEntryRegistry) {
        super(args, tms, configManager, netvizSocketEntryRegistry);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Both conditions must hold; otherwise nothing is stopped and null is returned as the call
        // state.
        if (!(KafkaIntrospector.getCustomConsumerMarkerEnabled() && allowedClasses.contains(invokedObject.getClass().getName()))) {
            return null;
        }
        // Runs before the iterator advances, so the transaction for the record returned by the
        // previous call ends before onMethodEndTracked can start the next one.
        stopBTAndSendExitMetrics(invokedObject, className, methodName, paramValues, transformationId);
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        if (!(KafkaIntrospector.getCustomConsumerMarkerEnabled() && allowedClasses.contains(invokedObject.getClass().getName()))) {
            return;
        }
        String topicName = "";
        int partition;
        // Any reflection failure on the returned record, such as a value without topic() or
        // partition() getters, abandons the start, so no transaction is opened for that call.
        try {
            topicName = (String) ReflectionUtility.invokeSimpleGetter(returnValue, "topic");
            partition = ((Integer) ReflectionUtility.invokeSimpleGetter(returnValue, "partition")).intValue();
        } catch (ReflectionException e) {
            // Logged only when isCached() is false; otherwise the method returns silently.
            if (!e.isCached()) {
                logger.error("unable to fetch topic name, hence returning", e);
            }
            return;
        }
        if (StringOperations.isEmpty(topicName)) {
            if (logger.isDebugEnabled()) {
                logger.debug("no topic name found, returning");
            }
            return;
        }
        // For a record from topic orders, partition 3, this starts a transaction named orders with
        // TopicPartition(3, orders); the partition comes first in that constructor.
        startBTWithTransactionName(topicName, getCorrelationHeader(returnValue), new TopicPartition(partition, topicName));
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

    /**
     * Left empty, so this interceptor propagates no transaction context.
     */
    protected void propagateTransactionContext(Object invokedObject, String className,
            String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
            ICurrentTransactionContext ct, int transformationId) {
    }

    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
            Object returnValue, TraceContext tc) {
    }

    /**
     * Must stay true, or onMethodEndTracked never runs and no per-record transaction is started.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    protected IADLogger getLogger() {
        return logger;
    }

    /**
     * Walks headers(), then lastHeader("singularityheader"), then value() by reflection, and
     * decodes the bytes with the platform default charset. A null at any step, or a
     * ReflectionException such as on Kafka clients without header support, yields null. With
     * duplicate keys, lastHeader returns the most recently added header.
     */
    private String getCorrelationHeader(Object returnValue) {
        try {
            Object headers = ReflectionUtility.invokeSimpleGetter(returnValue, "headers");
            if (headers == null) {
                return null;
            }
            Object recordHeader = ReflectionUtility.invokeMethod(headers, "lastHeader", new Class[] { String.class }, new Object[] {"singularityheader"});
            if (recordHeader == null) {
                return null;
            }
            Object headerValue = ReflectionUtility.invokeMethod(recordHeader, "value");
            if (headerValue == null) {
                return null;
            }
            byte[] appdHeader = (byte[]) headerValue;
            return new String(appdHeader);

        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Unable to fetch headers field for Kafka Consumer. This could be because this version of Kafka does not support headers.");
            }
            return null;
        }
    }
}
