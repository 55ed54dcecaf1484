/*
 * Writes a correlation header into an outgoing Thrift binary-protocol message as an extra binary
 * field, at method begin, using the intercepted protocol object. It creates no exit call, resolver
 * or metrics of its own; propagateTransactionContext acts only when the transaction already has a
 * current exit call of THRIFT type or with the Cassandra CQL subtype. A per-thread flag allows one
 * header per message: markNewMessageWriteBegin clears it and each write attempt sets it. Which
 * writeBinary overload to use, ByteBuffer or byte[], is detected once per protocol class and
 * cached. Encoding, reflection or runtime failures during a write turn correlation off for this
 * interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Add the correlation header to the outgoing Thrift call.
 */
public class ThriftBinaryProtocolClientCorrelationInterceptor
    extends AFastTransactionExitPointInterceptor {

    private static final int ID =
        FastInterceptorClassRegistry.Id.ThriftBinaryProtocolCorrelationWriterInterceptor.ordinal();
    public static final String DESC = "exit.thrift.ThriftBinaryProtocolClientCorrelation";
    /**
     * Set when a write fails with an encoding, reflection or runtime exception and never cleared
     * here, so after that this interceptor writes no more headers.
     */
    private boolean correlationFailure = false;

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


    /**
     * Tracks per thread whether the header was written since the current message began; the
     * ThreadLocal keeps clients on different threads from clearing each other's state.
     */
    private static class CorrelationHeaderWriteStatus {
        private final ThreadLocal<Boolean> flag = new ThreadLocal<Boolean>() {
            @Override
            protected Boolean initialValue() {
                // A thread that has never called markNewMessageWriteBegin starts as not written,
                // so its first eligible call writes a header.
                return Boolean.FALSE;
            }
        };

        void markBeginMessageWrite() {
            flag.set(Boolean.FALSE);
        }

        void markHeaderWritten() {
            flag.set(Boolean.TRUE);
        }

        boolean isHeaderWritten() {
            return flag.get();
        }
    }

    private static final String NAME = "com.fenvetra.ThriftBinaryProtocolClientCorrelationInterceptor";
    private static final IADLogger logger = ADLoggerFactory
        .getLogger("com.fenvetra.tm.thrift.ThriftBinaryProtocolClientCorrelationInterceptor");
    /**
     * Argument arrays built once and reused for every reflective call: the type byte named
     * TTYPE_STRING and the field id constant from ThriftRuleApplier make up the field header
     * written ahead of the value.
     */
    private static final Object[] TTYPE_STRING = {Byte.valueOf("11")};
    private static final Class[] BYTE_CLASS = {byte.class};
    private static final Class[] SHORT_CLASS = {short.class};
    private static final Object[] APPDYN_FIELD_ID = {ThriftRuleApplier.THRIFT_APPDYN_FIELD};
    private static final Class[] BYTE_BUFFER_CLASS = {ByteBuffer.class};

    private static final Class[] BYTE_ARRAY_CLASS = {byte[].class};

    /**
     * One static status shared by all instances, so the one-header-per-message rule holds per
     * thread across every instance of this interceptor.
     */
    private static final CorrelationHeaderWriteStatus STATUS = new CorrelationHeaderWriteStatus();

    /**
     * Maps a protocol class to its detected writeBinary API constant; classes with neither
     * overload are never stored, so they are probed again on each call.
     */
    private final AdaptableConcurrentHashMap<Class, String> tBinaryProtocols =
        new AdaptableConcurrentHashMap<Class, String>();

    /**
     * getApiType only ever returns these two constant references or null, which is why
     * writeCorrelationHeader can compare them with == instead of equals.
     */
    public static final String BYTE_BUFFER_API =
        "TBinaryProtocol.writeBinary(ByteBuffer) API".intern();

    public static final String BYTE_ARRAY_API =
        "older TBinaryProtocol.writeBinary(byte[]) API".intern();

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor inceptor,
                                                    Object invokedObject, String presumedClassNameBeginTo,
                                                    String presumedMethodBeginTo, Object[] paramValues,
                                                    int transformationId) {
        // Returns null because this interceptor works on the exit call already on the transaction
        // and tracks none of its own.
        return null;
    }

    @Override
    protected boolean isMetricsReporter() {
        return false;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall exitCall) {
        return false;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String presumedClassNameBeginTo,
                                                      String presumedMethodBeginTo,
                                                      Object[] paramValues,
                                                      Throwable exceptionThrownLotsToDo,
                                                      Object responseObject,
                                                      IRequestDataStore context,
                                                      CurrentExitCall exitCall) {
        return null;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String presumedClassNameBeginTo,
                                               String presumedMethodBeginTo,
                                               Object[] paramValues,
                                               Throwable t,
                                               Object returnValue,
                                               ICurrentTransactionContext transaction,
                                               int transformationId) {

        // disable on error
        if (!correlationFailure
            && !TransactionMonitoringService.getTransactionMonitor().getExitCallMonitoringConfig().disableCustomCorrelation("THRIFT")) {
            // With a null transaction or no current exit call nothing is written, and only the
            // debug log below records why.
            if (transaction != null) {
                final CurrentExitCall exitCall = transaction.getCurrentExitCall();
                if (exitCall != null) {
                    // Eligible exits have THRIFT type or a subtype that passes
                    // StringOperations.eqOrNull against "Cassandra CQL"; the invoked object itself
                    // is the protocol the header is written to.
                    if ((exitCall.getExitType() == TransactionExitPointType.THRIFT
                        || StringOperations.eqOrNull(exitCall.getExitSubtype(), "Cassandra CQL"))
                        && !STATUS.isHeaderWritten()) {
                        // Do not try to write the correlation header if it has already been
                        // written once since the beginning of this message.
                        writeCorrelationHeader(invokedObject, transaction);
                    }
                }
            }
            // Debug output covers only the null-transaction, null-exit-call and non-THRIFT-type
            // cases; a skip because the header was already written is not logged.
            if (logger.isDebugEnabled()) {
                if (transaction == null) {
                    logger.debug("Did not write thrift co-relation header since context is null");
                } else if (transaction.getCurrentExitCall() == null) {
                    logger.debug("Did not write thrift co-relation header since exit call is null");
                } else if (transaction.getCurrentExitCall().getExitType() != TransactionExitPointType.THRIFT) {
                    logger.debug("Did not write thrift co-relation header since exit call is of type "
                        + transaction.getCurrentExitCall().getExitType());
                }
            }
        }
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable t, Object returnValue,
                                         TraceContext traceContext) {
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall exitCall, Object invokedObject,
                                                    String presumedClassNameBeginTo, String presumedMethodBeginTo,
                                                    Object[] paramValues, Throwable t, Object returnValue,
                                                    SnapshotExitCall exitCallDetail) {
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.THRIFT;
    }

    /**
     * Mark that we are starting to write a new Thrift Message. Are are distinguishing
     * this from repeated writes of the individual fields of a message.
     */
    public static void markNewMessageWriteBegin() {
        // Clears this thread's flag so the next eligible propagateTransactionContext call writes a
        // header again; if it is not called before each message, a thread writes the header only
        // once.
        STATUS.markBeginMessageWrite();
    }

    private void writeCorrelationHeader(Object tBinaryProtocol, ICurrentTransactionContext transactionContext) {
        if (tBinaryProtocol != null) {
            String apiType = getApiType(tBinaryProtocol);
            // A protocol class with no usable writeBinary overload is skipped without touching the
            // per-thread flag or correlationFailure.
            if (apiType == null) {
                return;
            }

            try {
                String correlationHeader;
                // The header comes from TransactionCorrelator for the current exit call, and with
                // no context a disabling header is written instead; propagateTransactionContext
                // always passes a non-null context.
                if (transactionContext != null) {
                    CurrentExitCall backend = transactionContext.getCurrentExitCall();
                    correlationHeader = TransactionCorrelator.getCorrelationHeader(transactionContext, backend);
                } else {
                    correlationHeader = TransactionCorrelator.getDisablingCorrelationHeader();
                }

                // Encoded as UTF-8, so the length that goes out is the byte count, not the
                // character count.
                byte[] correlationHeaderBytesForBinary = correlationHeader.getBytes("UTF-8");

                // Field header first, the type byte and then the 16-bit field id, with the value
                // written right after; for example, a 40-character ASCII header is sent as 40
                // bytes following these two calls.
                ReflectionUtility.invokeMethod(tBinaryProtocol, "writeByte", BYTE_CLASS, TTYPE_STRING);

                ReflectionUtility.invokeMethod(tBinaryProtocol, "writeI16", SHORT_CLASS, APPDYN_FIELD_ID);

                // The identity test works because apiType is one of the two constants; the branch
                // picks whichever writeBinary overload getApiType found on this class.
                if (apiType == BYTE_BUFFER_API) {
                    // pass it in as ByteBuffer object
                    ReflectionUtility.invokeMethod(tBinaryProtocol, "writeBinary", BYTE_BUFFER_CLASS,
                        new Object[] {ByteBuffer.wrap(correlationHeaderBytesForBinary)});
                } else if (apiType == BYTE_ARRAY_API) {
                    // pass it in as byte[] object
                    ReflectionUtility.invokeMethod(tBinaryProtocol, "writeBinary", BYTE_ARRAY_CLASS,
                        new Object[] {correlationHeaderBytesForBinary});
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Wrote correlation header [" + correlationHeader + "] as ["
                        + correlationHeaderBytesForBinary.length + "] bytes to outgoing thrift message using "
                        + apiType);
                }
            } catch (UnsupportedEncodingException e) {
                logger.error("Error interpreting correlation header string as byte[] under UTF-8 encoding", e);
                correlationFailure = true;
            } catch (ReflectionException e) {
                // reflection failures are cached -- log the error only for the first, uncached failure
                if (!e.isCached()) {
                    logger.error("ReflectionException writing correlation header to thrift binary protocol", e);
                }
                correlationFailure = true;
            } catch (RuntimeException rEx) {
                logger.error("Runtime exception writing correlation header to thrift binary protocol", rEx);
                correlationFailure = true;
            } catch (Throwable ve) {
                // Other throwables, such as errors, are logged but leave correlationFailure unset,
                // so later messages still try to write.
                logger.error("Runtime error writing correlation header to thrift binary protocol", ve);
            } finally {
                // Set even after a failure, so a failed or partial write is not retried within the
                // same message.
                STATUS.markHeaderWritten();
            }
        }
    }

    private String getApiType(Object tBinaryProtocol) {
        final Class tBinaryProtocolClass = tBinaryProtocol.getClass();
        String type = tBinaryProtocols.get(tBinaryProtocolClass);
        // Probes public methods with the ByteBuffer overload first, so a class offering both uses
        // the ByteBuffer API; two threads probing the same class at once store the same value.
        if (type == null) {
            try {
                tBinaryProtocolClass.getMethod("writeBinary", ByteBuffer.class);
                type = BYTE_BUFFER_API;
                tBinaryProtocols.put(tBinaryProtocolClass, type);
            } catch (NoSuchMethodException e) {
                try { // try the byte array API
                    tBinaryProtocolClass.getMethod("writeBinary", byte[].class);
                    type = BYTE_ARRAY_API;
                    tBinaryProtocols.put(tBinaryProtocolClass, type);
                } catch (NoSuchMethodException e1) { // no supported writeBinary API on this class
                }
            }
        }
        // Null when neither overload exists, in which case writeCorrelationHeader returns without
        // writing.
        return type;
    }
}
