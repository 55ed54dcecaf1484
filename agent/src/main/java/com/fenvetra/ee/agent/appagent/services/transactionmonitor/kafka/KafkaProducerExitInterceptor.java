/*
 * Writes correlation and trace context into Kafka producer records when an intercepted send
 * begins. Correlation is requested at method begin, so both propagate methods run before the
 * record leaves the producer. Each takes the record as the first argument and writes through
 * addHeader. addHeader reaches the record's headers by reflection and adds a header whose value is
 * the string's bytes. A missing argument, context or value makes the step a no-op rather than an
 * error.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.nio.charset.Charset;

/**
 * Exit interceptor for KafkaProducer.send(ProducerRecord, Callback): the send is an exit call to
 * the topic's brokers, and the correlation header (and trace context) is written into the
 * record's headers before it is sent, where the consumer side reads the "singularityheader"
 * header back. Records of clients without header support are sent uncorrelated.
 */
public class KafkaProducerExitInterceptor extends AKafkaExitInterceptor implements KafkaConstants {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafkaKafkaProducerExitInterceptor");
    private static final String NAME = "com.fenvetra.KafkaProducerExitInterceptor";
    private static final String DESC = "exit.kafka.KafkaProducerExitInterceptor";
    /**
     * Ordinal of the enum constant; it changes if FastInterceptorClassRegistry.Id is reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.KafkaProducerExitInterceptor.ordinal();

    static final String CORRELATION_HEADER = "singularityheader";
    static final String TRACEPARENT_HEADER = "traceparent";
    static final String TRACESTATE_HEADER = "tracestate";

    /**
     * The signature used to find the headers' add method: a String key and a byte array value.
     */
    private static final Class[] ADD_PARAM_TYPES = new Class[]{String.class, byte[].class};
    private static final Charset CHARSET = Charset.defaultCharset();

    /**
     * One correlator per interceptor; it turns the current transaction context into the header
     * string.
     */
    private final ITransactionCorrelator txCorrelator = new TransactionCorrelatorInstance();

    /**
     * Returning true places correlation at method begin, before send runs, while the record can
     * still be changed before it goes out.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                               Object[] paramValues, Throwable thrownException, Object returnValue,
                                               ICurrentTransactionContext context, int transformationId) {
        // paramValues[0] is the ProducerRecord of send(ProducerRecord, Callback); with no context
        // or no arguments nothing is written.
        if (context == null || paramValues == null || paramValues.length < 1) {
            return;
        }
        addHeader(paramValues[0], CORRELATION_HEADER, txCorrelator.getCorrelationHeader(context));
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
                                         Object returnValue, TraceContext traceContext) {
        if (traceContext == null || paramValues == null || paramValues.length < 1) {
            return;
        }
        String traceparent = traceContext.getTraceparent();
        // Without a traceparent neither header is written, so a lone tracestate never reaches the
        // record.
        if (traceparent == null) {
            return;
        }
        addHeader(paramValues[0], TRACEPARENT_HEADER, traceparent);
        String tracestate = traceContext.getTracestate();
        // Example: a traceparent with a null tracestate adds only the traceparent header; with
        // both set, two headers are added.
        if (tracestate != null) {
            addHeader(paramValues[0], TRACESTATE_HEADER, tracestate);
        }
    }

    /**
     * Adds key = value (bytes of the platform charset, as the consumer side decodes them) to the
     * record's headers.
     */
    private void addHeader(Object producerRecord, String key, String value) {
        if (producerRecord == null || value == null) {
            return;
        }
        try {
            Object headers = ReflectionUtility.invokeSimpleGetter(producerRecord, HEADERS);
            if (headers != null) {
                // The value is encoded with CHARSET, the JVM default charset, because the
                // looked-up method takes a byte array.
                ReflectionUtility.findAndInvokeMethod(headers, ADD, ADD_PARAM_TYPES, new Object[]{key, value.getBytes(CHARSET)});
            }
        } catch (ReflectionException e) {
            // A failed lookup or call is swallowed, so send goes on with the record unchanged; the
            // warning is skipped when the exception reports itself as cached.
            if (!e.isCached()) {
                logger.warn("Unable to add header [" + key + "] to the Kafka record. This version of Kafka may not support headers.");
            }
        }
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
