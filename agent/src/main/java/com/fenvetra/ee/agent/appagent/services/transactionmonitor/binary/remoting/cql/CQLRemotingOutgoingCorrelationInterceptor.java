/*
 * Appends a correlation header to outgoing CQL frame buffers after the intercepted method returns,
 * using its return value as the buffer. generateCorrelationHeader builds the header from the
 * current transaction and exit call. getCachedByteArray encodes it into a per-thread array as
 * header bytes, header length, a fixed tag and a zero short, the trailer the incoming interceptor
 * walks backward. A DynamicChannelBuffer gets those bytes written onto its end, while for a
 * CompositeChannelBuffer they are wrapped as a new buffer and appended to its components.
 * Correlation runs only at method end, and the metrics, backend-resolution and snapshot hooks
 * return null or false or are empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * This interceptor appends correlation info to outgoing CQL frame buffers.
 * Dynamic buffers get the correlation data written directly; composite buffers
 * get an extra component holding it.
 * <p/>
 */
public class CQLRemotingOutgoingCorrelationInterceptor extends
	AFastTransactionExitPointInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.CQLRemotingOutgoingCorrelationInterceptor
	    .ordinal();

    private static final String NAME = "com.fenvetra.CQLRemotingOutgoingCorrelationInterceptor";

    private static final String DESC = "exit.cassandra.remoting.correlation";

    private static final IADLogger logger = ADLoggerFactory
	    .getLogger("com.fenvetra.tm.thrift.cassandra.CQLRemotingOutgoingCorrelationInterceptor");

    /**
     * Buffer kinds are matched by exact class name, so subclasses and any other buffer class count
     * as UNKNOWN and are left unchanged.
     */
    private static final String DYNAMIC_CLASS = "org.jboss.netty.buffer.DynamicChannelBuffer";

    private static final String COMPOSITE_CLASS = "org.jboss.netty.buffer.CompositeChannelBuffer";

    private static final Class<?>[] WRITE_BYTES_PARAM_TYPES = { byte[].class,
	    int.class, int.class };

    private static final String FACTORY_CLASS = "org.jboss.netty.buffer.ChannelBuffers";

    private static final String BUFFER_INTERFACE = "org.jboss.netty.buffer.ChannelBuffer";

    private static final Class<?>[] SET_COMPONENTS_PARAM_TYPES = { List.class };

    private static final int DYNAMIC = 0;

    private static final int COMPOSITE = 1;

    private static final int UNKNOWN = 2;

    /**
     * Per-thread encoding target reused across calls; getCachedByteArray replaces it when a header
     * needs more room.
     */
    private static final ThreadLocal<CachedByteArrayInfo> cachedByteArray = new ThreadLocal<CachedByteArrayInfo>() {
	protected CachedByteArrayInfo initialValue() {
	    return new CachedByteArrayInfo(256);
	}
    };

    private static ThreadLocal<Object[]> singleObjectArgsHolder = new ThreadLocal<Object[]>() {
	@Override
	protected Object[] initialValue() {
	    return new Object[1];
	}
    };

    /**
     * Argument array shared by writeBytes and wrappedBuffer, which both take (byte[], offset,
     * length); the offset slot is fixed at 0 here, and callers set only the array and the length.
     */
    private static ThreadLocal<Object[]> writeBytesArgsHolder = new ThreadLocal<Object[]>() {
	@Override
	protected Object[] initialValue() {
	    Object[] result = new Object[3];
	    result[1] = 0;
	    return result;
	}
    };

    @Override
    protected void propagateTransactionContext(Object invokedObject,
	    String className, String methodName, Object[] paramValues,
	    Throwable thrownException, Object returnValue,
	    ICurrentTransactionContext context, int transformationId) {
	String header = generateCorrelationHeader(context, invokedObject);
	if (header != null) {
	    // The intercepted method's return value is the buffer to be sent, which is why correlation
	    // happens at method end.
	    Object channelBuffer = returnValue;
	    int bufferType = getBufferType(channelBuffer);

	    switch (bufferType) {
	    case DYNAMIC:
		// append the correlation data to the buffer itself
		writeHeaderDirectly(channelBuffer, header);
		break;
	    case COMPOSITE:
		// add a component holding the correlation data
		wrapAndReplace(channelBuffer, returnValue, header);
		break;
	    default:
		if (logger.isTraceEnabled()) {
		    logger
			    .trace("Unknown ChannelBuffer type, will not correlate.  Class name is "
				    + channelBuffer.getClass().getName());
		}
		break;

	    }
	} else {
	    logger.debug("Header null, will not correlate");
	}
    }

    /**
     * No trace-context propagation is done for CQL frames.
     */
    protected void propagateTraceContext(Object invokedObject,
	    Object[] paramValues, Throwable thrownException,
	    Object returnValue, TraceContext traceContext) {
    }

    /**
     * Returns null, which skips correlation, when there is no context, no transaction, an
     * unregistered transaction, no current exit call or a null component ID; otherwise
     * TransactionCorrelator supplies the header.
     */
    private String generateCorrelationHeader(
	    ICurrentTransactionContext ctc, Object invokedObject) {
	String correlationHeader = null;
	boolean debug = logger.isDebugEnabled();
	if (ctc == null) {
	    if (debug) {
		logger.debug("Will not correlate downstream, null CTC");
	    }
	} else {
	    AgentBusinessTransaction xactn = ctc.getTransaction();
	    if (xactn == null) {
		if (debug) {
		    logger.debug("Will not correlate downstream, no transaction");
		}
	    } else {
		if (xactn.isRegistered()) {
		    CurrentExitCall cec = ctc.getCurrentExitCall();
		    if (cec == null) {
			if (debug) {
			    logger
				    .debug("Will not correlate downstream, no exit call, ctc="
					    + ctc);
			}
		    } else {
			String compId = cec.getComponentID();
			if (compId == null) {
			    if (debug) {
				logger
					.debug("Will not correlate downstream, null component ID in cec, ctc="
						+ ctc);
			    }
			} else {
			    if (debug) {
				logger.debug("Generating header using cec "
					+ cec + ", compId=" + compId);
			    }
			    correlationHeader = TransactionCorrelator
				    .getCorrelationHeader(ctc, cec);
			    // The suffix is appended to the header text before encoding, so it travels inside
			    // the length-prefixed header bytes.
			    if (CQLRemotingUtil.isAReply(invokedObject)) {
				// replies are marked so the node is not resolved
				correlationHeader += "*donotresolve=true";
			    }
			}
		    }
		} else {
		    if (debug) {
			logger
				.debug("Will not correlate downstream, transaction "
					+ xactn.getDisplayName()
					+ " not registered, id="
					+ xactn.getId());
		    }
		}
	    }
	}
	return correlationHeader;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(
	    CurrentExitCall currentExitCall, Object invokedObject,
	    String className, String methodName, Object[] paramValues,
	    Throwable thrownException, Object returnValue,
	    SnapshotExitCall exitCallDetail) {
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
	return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName() {
	return "Cassandra CQL";
    }

    private int getBufferType(Object channelBuffer) {
	int result = UNKNOWN;
	String clsName = channelBuffer.getClass().getName();
	if (clsName.equals(DYNAMIC_CLASS)) {
	    result = DYNAMIC;
	} else if (clsName.equals(COMPOSITE_CLASS)) {
	    result = COMPOSITE;
	}
	return result;
    }

    private void writeHeaderDirectly(Object channelBuffer, String header) {
	try {
	    // Only slots 0 and 2 change; slot 1 stays 0 from the holder's initial value, so writeBytes
	    // copies from the start of the array.
	    Object[] params = writeBytesArgsHolder.get();
	    CachedByteArrayInfo info = getCachedByteArray(header);
	    params[0] = info.array;
	    // dataLen, not the array length, is passed so the unused tail of the cached array is not
	    // written.
	    params[2] = info.dataLen;
	    ReflectionUtility.invokeMethod(channelBuffer, "writeBytes",
		    WRITE_BYTES_PARAM_TYPES, params);
	} catch (UnsupportedEncodingException uee) {
	    logger.debug("Internal error, could not write correlation header",
		    uee);
	} catch (ReflectionException re) {
	    if (!re.isCached()) {
		logger
			.error("A reflection error occurred while trying to set a correlation header.  This error was caught and handled: "
				+ re);
		logger.debug("Exception trace for error: ", re);
	    }
	}
    }

    /**
     * Loads ChannelBuffers and ChannelBuffer through the buffer's own class loader so that the
     * reflective call and the new array use the same Netty classes as the frame.
     */
    private void wrapAndReplace(Object origBuffer, Object returnValue,
	    String header) {
	try {
	    ClassLoader bufferLoader = origBuffer.getClass().getClassLoader();
	    Class<?> factoryClass = Class.forName(FACTORY_CLASS, false,
		    bufferLoader);
	    Class<?> bufferInterfaceClass = Class.forName(BUFFER_INTERFACE,
		    false, bufferLoader);
	    CachedByteArrayInfo info = getCachedByteArray(header);
	    Object correlationBuffer = allocateWrappedBuffer(factoryClass, info);
	    if (correlationBuffer != null) {
		Object[] channelBufferArray = (Object[]) ReflectionUtility
			.getField(origBuffer, "components");
		if (channelBufferArray != null) {
		    // Created with ChannelBuffer as the runtime component type, with the correlation
		    // buffer as the last element so it follows all original data.
		    Object[] expandedArray = (Object[]) Array.newInstance(
			    bufferInterfaceClass, channelBufferArray.length + 1);
		    System.arraycopy(channelBufferArray, 0, expandedArray, 0,
			    channelBufferArray.length);
		    expandedArray[channelBufferArray.length] = correlationBuffer;
		    List<Object> expandedList = Arrays.asList(expandedArray);
		    Object[] argHolder = singleObjectArgsHolder.get();
		    argHolder[0] = expandedList;
		    // setComponents is invoked as a declared method of the buffer's own class, replacing
		    // its component list with the expanded one.
		    ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(
			    origBuffer.getClass(), origBuffer, "setComponents",
			    SET_COMPONENTS_PARAM_TYPES, argHolder);
		    // Clears the per-thread slot so the holder does not keep the list and its buffers
		    // reachable after the call.
		    argHolder[0] = null;
		    logger
			    .debug("re-wrapped the composite buffer, correlation header will be propagated.");
		} else {
		    logger.debug("null components field, cannot correlate");
		}
	    }
	} catch (ClassNotFoundException cnf) {
	    logger.debug(
		    "Internal error, no ChannelBuffers class found, bailing out",
		    cnf);
	} catch (UnsupportedEncodingException uee) {
	    logger.debug("Internal error, could not write correlation header",
		    uee);
	} catch (ReflectionException re) {
	    if (!re.isCached()) {
		logger
			.error("A reflection error occurred while trying to set a correlation header.  This error was caught and handled: "
				+ re);
		logger.debug("Exception trace for error: ", re);
	    }
	}
    }

    // Layout: byte[]:header, int:header len, int:magic tag, short:0
    private CachedByteArrayInfo getCachedByteArray(String header)
	    throws UnsupportedEncodingException {
	byte[] headerBytes = header.getBytes("UTF-8");
	// Ten extra bytes cover two ints and one short. A 40-byte header needs 50: header at 0-39,
	// length at 40-43, tag at 44-47, zero short at 48-49, which the receiver finds from
	// writerIndex W at W-6, W-10 and W-50.
	int requiredCapacity = headerBytes.length + 8 + 2;
	CachedByteArrayInfo result = cachedByteArray.get();
	// The check uses dataLen, which starts at 0, so a thread's first call always replaces the
	// 256-byte initial array; each replacement gets 20 spare bytes.
	if (result.dataLen < requiredCapacity) {
	    result = new CachedByteArrayInfo(requiredCapacity + 20);
	    cachedByteArray.set(result);
	}
	// Zero-filling clears leftovers of an earlier, longer header before the new bytes are written.
	Arrays.fill(result.array, (byte) 0);
	result.dataLen = requiredCapacity;
	// ByteBuffer.wrap uses big-endian order by default, and writing starts at index 0.
	ByteBuffer wrapped = ByteBuffer.wrap(result.array);
	wrapped.put(headerBytes);
	wrapped.putInt(headerBytes.length);
	wrapped.putInt(-1091568946);
	wrapped.putShort((short) 0);
	return result;
    }

    /**
     * Calls the static ChannelBuffers.wrappedBuffer(byte[], offset, length) with the encoded
     * bytes. It returns null after logging on any failure, and wrapAndReplace then leaves the
     * composite unchanged.
     */
    private Object allocateWrappedBuffer(Class<?> factoryClass,
	    CachedByteArrayInfo metaDataInfo) {
	try {
	    Object[] bufferAllocateArgs = writeBytesArgsHolder.get();
	    bufferAllocateArgs[0] = metaDataInfo.array;
	    bufferAllocateArgs[2] = metaDataInfo.dataLen;
	    return ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(
		    factoryClass, factoryClass, "wrappedBuffer",
		    WRITE_BYTES_PARAM_TYPES, bufferAllocateArgs);
	} catch (ReflectionException re) {
	    if (!re.isCached()) {
		logger
			.error("A reflection error occurred while trying to set a correlation header.  This error was caught and handled: "
				+ re);
		logger.debug("Exception trace for error: ", re);
	    }
	    return null;
	} catch (Exception e) {
	    logger.error("Error allocating channel buffer", e);
	    return null;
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

    public String getDescription() {
	return DESC;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
	return true;
    }

    /**
     * The method this interceptor is applied to returns a value.
     */
    public boolean shouldPassReturnValueToOnMethodEnd() {
	return true;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
	    AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
	    Object invokedObject, String className, String methodName,
	    Object[] paramValues, int transformationId) {
	// Returns null; this interceptor creates no exit call of its own.
	return null;
    }

    @Override
    protected boolean isMetricsReporter() {
	return false;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(
	    CurrentExitCall currentExitCall) {
	return false;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject,
	    String className, String methodName, Object[] paramValues,
	    Throwable thrownException, Object returnValue,
	    IRequestDataStore context, CurrentExitCall exitCall) {
	return null;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
	return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(
	    int transformationId) {
	return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(
	    int transformationId) {
	// Correlation runs only at method end, when the returned buffer is available; the begin
	// variant returns false.
	return true;
    }

    /**
     * Pairs the reusable array with dataLen, the count of bytes currently encoded in it; dataLen
     * starts at 0 on construction.
     */
    private static class CachedByteArrayInfo {
	byte[] array;

	int dataLen;

	public CachedByteArrayInfo(int capacity) {
	    array = new byte[capacity];
	}
    }

}
