/*
 * Pulls a correlation header out of the trailer of an incoming CQL frame body and, when one is
 * found, starts correlation with it on the current transaction monitor. onMethodBeginTracked takes
 * the frame from the third intercepted argument and reads its body field as a channel buffer. It
 * then walks backward from writerIndex: past a two-byte short to a four-byte tag, then a four-byte
 * header length, then the header bytes. Each buffer access goes through reflection, using
 * per-thread argument arrays and a per-thread byte array that are refilled on every call. A failed
 * check or reflection error only logs and leaves the frame untouched.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * <p/>
 * This interceptor reads a correlation header appended to the body of an
 * incoming CQL frame and, if one is found, sets up correlation with it.
 * <p/>
 */
public class CQLRemotingIncomingCorrelationInterceptor extends
	AFastTrackedMethodInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.CQLRemotingIncomingCorrelationInterceptor
	    .ordinal();

    private static final String NAME = "com.fenvetra.CQLRemotingIncomingCorrelationInterceptor";

    private static final String DESC = "entry.cassandra.remoting.correlation";

    private static final IADLogger logger = ADLoggerFactory
	    .getLogger("com.fenvetra.tm.thrift.cassandra.CQLRemotingIncomingCorrelationInterceptor");

    private static final Class<?>[] singleIntArgTypes = { int.class };

    private static final Class<?>[] getBytesArgTypes = { int.class,
	    byte[].class, int.class, int.class };

    private static final int BASIC_SANITY_THRESHOLD = 1024;

    private static final int MINIMUM_VALID_HEADER_LEN = 20;

    private static final int MAXIMUM_VALID_HEADER_LEN = 1024;

    private static final long CRC_TIMEOUT_MILLISECONDS = 30000L;

    /**
     * Per-thread argument array for getInt, reused so calls avoid allocating a new Object[]; each
     * thread has its own, so concurrent readers never overwrite each other's index.
     */
    private static final ThreadLocal<Object[]> singleArgHolder = new ThreadLocal<Object[]>() {
	protected Object[] initialValue() {
	    return new Object[1];
	}
    };

    /**
     * Per-thread argument array for getBytes(index, dst, dstIndex, length), filled fresh by
     * getHeader before each call.
     */
    private static final ThreadLocal<Object[]> getBytesArgsHolder = new ThreadLocal<Object[]>() {
	protected Object[] initialValue() {
	    return new Object[4];
	}
    };

    /**
     * Per-thread destination for header bytes; starts at 256 bytes and is replaced by
     * getCachedByteArray when a longer header arrives.
     */
    private static final ThreadLocal<byte[]> headerByteArray = new ThreadLocal<byte[]>() {
	protected byte[] initialValue() {
	    return new byte[256];
	}
    };

    public Object onMethodBeginTracked(Object invokedObject, String className,
	    String methodName, Object[] paramValues, int transformationId) {
	// The frame is the third intercepted argument, which is why shouldPassParamsToOnMethodBegin
	// returns true; its body holds the bytes that are scanned.
	Object frameObj = paramValues[2];
	Object channelBuffer = getChannelBuffer(frameObj);
	if (channelBuffer != null) {
	    try {
		int readerIndex = (Integer) ReflectionUtility.invokeMethod(
			channelBuffer, "readerIndex");
		int dataLen = (Integer) ReflectionUtility.invokeMethod(
			channelBuffer, "writerIndex");
		// Layout of buffer from end: short, int:magic tag,
		// int:header len, byte[]:header
		int offset = dataLen - 6;
		// Each bound check is strict, so a field that would start exactly at readerIndex is
		// refused. Example: writerIndex 100 puts the tag at 94, the length at 90 and a 40-byte
		// header at 50, so readerIndex must be below 50.
		if (offset > readerIndex) {
		    // read that last fella
		    int potentialMagicTag = getIntValue(channelBuffer, offset);
		    // magic tag written by the outgoing correlation interceptor
		    if (potentialMagicTag == -1091568946) {
			logger
				.debug("Magic tag read, this buffer should be correlated.");
			// Step back over the four-byte header length that sits just before the tag.
			offset -= 4;
			if (offset > readerIndex) {
			    int headerLen = getIntValue(channelBuffer, offset);
			    // Both bounds are exclusive, so lengths 21 to 1023 are accepted; a failed read
			    // returns Integer.MIN_VALUE, which falls outside them.
			    if ((headerLen > MINIMUM_VALID_HEADER_LEN)
				    && (headerLen < MAXIMUM_VALID_HEADER_LEN)) {
				if (logger.isDebugEnabled()) {
				    logger
					    .debug("header length read: "
						    + headerLen);
				}
				// The header ends where the length field begins, so it starts headerLen bytes
				// earlier.
				offset -= headerLen;
				// we've already established we have
				// room to read the header len and magic tag,
				// all is well
				if (offset > readerIndex) {
				    String header = getHeader(channelBuffer,
					    offset, headerLen);
				    // getHeader returns null after a reflection error, which lands in the skip
				    // branch.
				    if (header != null) {
					if (logger.isDebugEnabled()) {
					    logger
						    .debug("setting up correlation with "
							    + header);
					}
					TransactionMonitor tm = TransactionMonitoringService
						.getTransactionMonitor();
					tm.setUpCorrelationSelfCleanup(header);
					// set up transaction to self-destruct when
					// correlation fails
					IBTContext btContext = tm
						.getBTContext();
					btContext.getCurrentRequestContext()
						.setAutoPurgeAfter(
							CRC_TIMEOUT_MILLISECONDS,
							btContext);
				    } else {
					logger
						.debug("Skipping buffer, no header read.");
				    }
				} else {
				    logger
					    .debug("won't correlate, buffer length too small (can't read header).");
				}
			    } else {
				if (logger.isDebugEnabled()) {
				    logger
					    .debug("skipping buffer, header length out of bounds: "
						    + headerLen);
				}
			    }
			} else {
			    logger
				    .debug("won't correlate, buffer length too small (can't read header length).");
			}
		    } else {
			// Also reached when getIntValue failed, since its Integer.MIN_VALUE fallback never
			// equals the tag.
			logger.debug("skipping buffer, no magic tag");
		    }
		} else {
		    logger
			    .debug("won't correlate, buffer length too small (can't read magic tag).");
		}
	    } catch (ReflectionException re) {
		// Errors are logged only when isCached() is false; either way the frame is left alone and
		// null is returned.
		if (!re.isCached()) {
		    logger
			    .error("A reflection error occurred while trying to get a correlation header.  This error was caught and handled: "
				    + re);
		    logger.debug("Exception trace for error: ", re);
		}
	    }
	}

	// No per-call state is returned, since onMethodEndTracked does nothing.
	return null;
    }

    /**
     * Empty; shouldCallOnMethodEnd returns false for this interceptor.
     */
    public void onMethodEndTracked(Object state, Object invokedObject,
	    String className, String methodName, Object[] paramValues,
	    Throwable thrownException, Object returnValue, int transformationId) {
    }

    /**
     * Reads the frame's body field reflectively and returns null, after logging, when the field is
     * null or cannot be read, which makes onMethodBeginTracked skip the frame.
     */
    private Object getChannelBuffer(Object frameObject) {
	Object result = null;
	try {
	    result = ReflectionUtility.getField(frameObject, "body");
	    if (result == null) {
		logger
			.debug("Unexpected null value for Frame body, will not correlate");
	    }
	} catch (ReflectionException re) {
	    if (!re.isCached()) {
		logger
			.error("A reflection error occurred while trying to get a correlation header.  This error was caught and handled: "
				+ re);
		logger.debug("Exception trace for error: ", re);
	    }
	}
	return result;
    }

    /**
     * Copies nBytes starting at startIndex into the per-thread array via getBytes, then decodes
     * exactly those bytes as UTF-8, so spare capacity in the array is ignored. Returns null on a
     * reflection error.
     */
    private String getHeader(Object channelBuffer, int startIndex, int nBytes) {
	String result = null;
	try {
	    Object[] getBytesArgs = getBytesArgsHolder.get();
	    byte[] cachedBuffer = getCachedByteArray(nBytes);
	    getBytesArgs[0] = startIndex;
	    getBytesArgs[1] = cachedBuffer;
	    getBytesArgs[2] = 0;
	    getBytesArgs[3] = nBytes;
	    ReflectionUtility.invokeMethod(channelBuffer, "getBytes",
		    getBytesArgTypes, getBytesArgs);
	    result = new String(cachedBuffer, 0, nBytes, "UTF-8");
	} catch (ReflectionException re) {
	    if (!re.isCached()) {
		logger
			.error("A reflection error occurred while trying to get a correlation header.  This error was caught and handled: "
				+ re);
		logger.debug("Exception trace for error: ", re);
	    }
	} catch (UnsupportedEncodingException e) {
	    // should never happen
	}
	return result;
    }

    /**
     * Grows the per-thread array to the larger of double its size and the need: 256 becomes 512
     * for a 300-byte header, but 600 for a 600-byte one. It is zero-filled before each use.
     */
    private byte[] getCachedByteArray(int lengthNeeded) {
	byte[] result = headerByteArray.get();
	if (result.length < lengthNeeded) {
	    result = new byte[Math.max(result.length * 2, lengthNeeded)];
	    headerByteArray.set(result);
	}
	Arrays.fill(result, (byte) 0);
	return result;
    }

    /**
     * Reads a four-byte int at an absolute index without moving readerIndex, and returns
     * Integer.MIN_VALUE when reflection fails.
     */
    private static int getIntValue(Object buffer, int index) {
	int result = Integer.MIN_VALUE;
	Object[] args = singleArgHolder.get();
	args[0] = index;
	try {
	    result = (Integer) ReflectionUtility.invokeMethod(buffer, "getInt",
		    singleIntArgTypes, args);
	} catch (ReflectionException re) {
	    if (!re.isCached()) {
		logger
			.error("A reflection error occurred while trying to correlate an incoming request.  This error was caught and handled: "
				+ re);
		logger.debug("Exception trace for error: ", re);
	    }
	}
	return result;
    }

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

    public boolean shouldPassParamsToOnMethodBegin() {
	return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
	return false;
    }
}
