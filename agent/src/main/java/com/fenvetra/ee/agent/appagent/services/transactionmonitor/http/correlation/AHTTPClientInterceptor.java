/*
 * Exit-call interceptor for clients whose invoked object exposes getDefaultHeaders and
 * setDefaultHeaders with an array of name-value pairs. It adds the correlation header, or
 * traceparent and tracestate, by building a longer copy of that array and setting it back. The
 * element type is read from the array itself, and new elements come from that type's (String,
 * String) constructor, so any pair class with that shape works. Failures are logged, not thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

public abstract class AHTTPClientInterceptor extends AHTTPCorrelationInterceptor {
    private static final String NAME = "com.fenvetra.tm.AHTTPClientInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger(NAME);

    /**
     * One correlator per interceptor instance, used to build the correlation header value.
     */
    private final TransactionCorrelatorInstance txCorrelator = new TransactionCorrelatorInstance();

    protected AHTTPClientInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject,
                                               String className, String methodName,
                                               Object[] paramValues, Throwable thrownException,
                                               Object invocation,
                                               ICurrentTransactionContext context,
                                               int transformationId) {
        String header = txCorrelator.getCorrelationHeader(context);
        try {
            // A null default-header array ends the method with no header added.
            Object nvPairs = ReflectionUtility.invokeMethod(invokedObject, "getDefaultHeaders");
            if (nvPairs == null) {
                return;
            }
            Object[] nvPairArr = (Object[]) nvPairs;
            // The new array must have the same component type as the old one, because
            // setDefaultHeaders is looked up with the new array's class.
            Class cls = nvPairArr.getClass().getComponentType();
            // One extra slot: for example, 3 existing pairs give a 4-slot array whose last index,
            // 3, receives the new pair.
            Object[] newNvPairArr = (Object[])Array.newInstance(cls, nvPairArr.length + 1);
            if (nvPairArr.length  > 0) {
                System.arraycopy(nvPairArr, 0, newNvPairArr, 0, nvPairArr.length);
            }
            // Any exception from getConstructor or newInstance, such as a pair class without a
            // public (String, String) constructor, falls to the generic catch below.
            Constructor ctor = cls.getConstructor(String.class, String.class);
            newNvPairArr[nvPairArr.length] = ctor.newInstance("singularityheader", header);
            ReflectionUtility.invokeMethod(invokedObject, "setDefaultHeaders",
                    new Class[]{newNvPairArr.getClass()},
                    new Object[]{newNvPairArr});
        } catch (ReflectionException e) {
            // Reflection failures flagged as cached are skipped in the log; only the others
            // produce a warning.
            if (!e.isCached()) {
                logger.warn("Unexpected ReflectionException when propagating correlation header", e);
            }
        } catch (Exception e) {
            logger.warn("Unexpected exception when propagating correlation header", e);
        }
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        try {
            Object nvPairs = ReflectionUtility.invokeMethod(invokedObject, "getDefaultHeaders");
            if (nvPairs == null) {
                return;
            }
            String traceparentHeader = traceContext.getTraceparent();
            // An empty or null traceparent adds nothing, and tracestate is then skipped even if it
            // is present.
            if (StringOperations.isEmpty(traceparentHeader)) {
                return;
            }
            // offset counts the new pairs: 1 for traceparent alone, 2 when a non-empty tracestate
            // also exists. For example, 2 existing pairs with both headers make a 4-slot array,
            // with traceparent at index 2 and tracestate at index 3.
            int offset = 1;
            String tracestateHeader = traceContext.getTracestate();
            boolean tracestateHeaderExists = StringOperations.isNotEmpty(tracestateHeader);
            if (tracestateHeaderExists) {
                offset++;
            }
            Object[] nvPairArr = (Object[]) nvPairs;
            Class cls = nvPairArr.getClass().getComponentType();
            Object[] newNvPairArr = (Object[]) Array.newInstance(cls, nvPairArr.length + offset);
            if (nvPairArr.length  > 0) {
                System.arraycopy(nvPairArr, 0, newNvPairArr, 0, nvPairArr.length);
            }
            Constructor ctor = cls.getConstructor(String.class, String.class);
            newNvPairArr[nvPairArr.length] = ctor.newInstance("traceparent", traceparentHeader);
            if (tracestateHeaderExists) {
                newNvPairArr[nvPairArr.length + 1] = ctor.newInstance("tracestate", tracestateHeader);
            }
            ReflectionUtility.invokeMethod(invokedObject, "setDefaultHeaders",
                    new Class[]{newNvPairArr.getClass()},
                    new Object[]{newNvPairArr});
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Unexpected reflection exception when propagating trace context headers", e);
            }
        } catch (Exception e) {
            logger.warn("Unexpected exception when propagating trace context headers", e);
        }
    }
}
