/*
 * Detects gRPC entry calls as business transactions, but only while gRPC monitoring is enabled.
 * The superclass drives entry detection. This interceptor supplies the payload generator and
 * transaction acceptor, and it turns correlation on. The superclass then calls back into
 * readCorrelationHeader and readTraceContextHeader. Both callbacks treat paramValues[1] as the
 * request metadata and do nothing when a transaction already exists. Headers are read by
 * reflection: a metadata key is built for the header name and passed to the metadata's get method.
 * Any value found is handed to the transaction monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcReflectorUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GrpcEntryInterceptor extends AWebserviceEntryPointInterceptor {

    private static final String INTERCEPTOR = "GrpcEntryInterceptor";
    private static final String NAME = "com.fenvetra.grpc.GrpcEntryInterceptor";
    private static final String DESCRIPTION = "entry.grpc.GrpcEntryInterceptor";
 
    private static final IADLogger grpcLogger = ADLoggerFactory.getLogger("com.fenvetra.tm.grpc.GrpcEntryInterceptor");
    /**
     * The id is an enum ordinal and changes if constants in FastInterceptorClassRegistry.Id are
     * reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.GrpcEntryInterceptor.ordinal();
    private final GrpcPayloadGenerator payloadGenerator;
    private final ITransactionMonitor txMonitor;
    private final GrpcConfiguration grpcConfiguration;
    private final ITransactionAcceptor txAcceptor;
    private final GrpcReflectorUtils reflectorUtils;

    @Inject
    public GrpcEntryInterceptor(GrpcPayloadGenerator grpcPayloadGenerator, ATEPConstructorArgs args, GrpcConfiguration config,
            GrpcTransactionAcceptor transactionAcceptor, GrpcReflectorUtils reflectorUtils) {
        super(args);
        payloadGenerator = grpcPayloadGenerator;
        // This monitor is the one that receives the correlation header and the trace-context
        // headers found on the request.
        txMonitor = args.getTransactionMonitor();
        grpcConfiguration = config;
        txAcceptor = transactionAcceptor;
        this.reflectorUtils = reflectorUtils;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected ISOAPPayloadGenerator getSOAPPayloadReflector() {
        return payloadGenerator;
    }
    
    @Override
    protected ITransactionAcceptor getTransactionAcceptor() {
        return txAcceptor;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected boolean isCorrelationEnabled() {
        return true;
    }
    
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // When disabled, returning null skips all of the superclass begin logic, so no entry is
        // detected.
        if (this.grpcConfiguration.isEnabled()) {
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        }
        grpcLogger.trace("gRPC config is disabled, not detecting entry");
        return null;
    }

    @Override
    protected void readCorrelationHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues) {
        // If the BT context already has a current transaction, no header is read and the
        // transaction monitor is not called.
        if (btContext.getCurrentTransaction() != null) {
            return;
        }
        String header = null;
        try {
            // Index 1 is taken to be the metadata, so the intercepted method must have at least
            // two parameters.
            if (paramValues[1] != null) {
               header = getCorrelationHeader(paramValues[1]);
            } else {
               grpcLogger.debug("metadata is null, unable to get correlation header");
            }
        } catch (ReflectionException e) {
            // Only exceptions whose isCached() returns false are logged; the rest are dropped
            // silently and the header stays null.
            if (!e.isCached()) {
               grpcLogger.debug("Unable to get correlation header", e);
            }
        }
        // isNotEmpty rejects both null and an empty string, so a missing header and an empty
        // header are handled the same way.
        if (StringOperations.isNotEmpty(header)) {
            txMonitor.setUpCorrelationSelfCleanup(header);
        } else {
          grpcLogger.debug("Correlation header not found");
        }
        
    }
    
    @Override
    protected void readTraceContextHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues) {
        if (btContext.getCurrentTransaction() != null) {
            return;
        }
        // Same layout as in readCorrelationHeader: the metadata is the second parameter.
        Object metadata = paramValues[1];
        if (metadata == null) {
            return;
        }
        try {
            String traceparentHeaderValue = getTraceparentHeader(metadata);
            // tracestate is looked up only when traceparent is non-empty, and it may be null when
            // passed to setUpTraceContext.
            if (StringOperations.isEmpty(traceparentHeaderValue)) {
                return;
            }
            String tracestateHeaderValue = getTracestateHeader(metadata);
            txMonitor.setUpTraceContext(traceparentHeaderValue, tracestateHeaderValue);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                // Unlike the correlation path, the exception itself is not logged here.
                grpcLogger.debug("Unable to get trace context headers");
            }
        }
    }
    
    private String getCorrelationHeader(Object metadata) throws ReflectionException {
        return getHeader(metadata, "singularityheader");
    }
    
    private String getTraceparentHeader(Object metadata) throws ReflectionException {
        return getHeader(metadata, "traceparent");
    }
    
    private String getTracestateHeader(Object metadata) throws ReflectionException {
        return getHeader(metadata, "tracestate");
    }
    
    /**
     * Returns the header's string form, or null in two cases: when the metadata key cannot be
     * created, or when the metadata holds no value for that key.
     */
    private String getHeader(Object metadata, String headerName) throws ReflectionException {
        Object headerKey = reflectorUtils.createMetadataKey(metadata, headerName);
        if (headerKey != null) {
            // get is looked up with the key's superclass as its parameter type, not the key's own
            // runtime class.
            Object header = ReflectionUtility.invokeMethod(metadata, "get", new Class[] { headerKey.getClass()
                    .getSuperclass() }, new Object[] { headerKey });
            if (header != null) {
                grpcLogger.debugParams("Header found {}", new Object[] { header });
                // The value is converted with toString, and the same value is written to the debug
                // log.
                return header.toString();
            }
        }
        return null;
    }
   
}
