/*
 * Captures the correlation value carried in an incoming Thrift message on the server side.
 * ThriftReadFieldBeginInterceptor calls markNewCorrelationHeaderReadBegin when it sees the
 * correlation field, and that sets a per-thread flag. While the flag is set, each end of the
 * intercepted read method decodes its return value, a ByteBuffer or byte[], as UTF-8 text. A
 * decoded value goes to setUpCorrelationSelfCleanup, the flag is cleared, and
 * ThriftEntryPointInterceptor is told that a request context now exists. The current request
 * context is also tagged with this interceptor as its affinity object, which
 * ThriftEntryPointInterceptor.isCRCUsable checks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ThriftBinaryProtocolServerCorrelationInterceptor extends
		AFastTrackedMethodInterceptor {

	private static final int ID = FastInterceptorClassRegistry.Id.ThriftBinaryProtocolCorrelationReaderInterceptor
			.ordinal();

	private static final long CRC_AUTOPURGE_VALUE = -1L;

	// Per-thread flag: set when the correlation field was seen, cleared once its value was read
	private static class CorrelationHeaderReadStatus {

		/**
		 * The ThreadLocal keeps messages read on different threads apart. The FALSE initial value
		 * means a thread that never saw the field reads false instead of unboxing null.
		 */
		private final ThreadLocal<Boolean> flag = new ThreadLocal<Boolean>() {

			@Override
			protected Boolean initialValue() {
				return Boolean.FALSE;
			}
		};

		void markBeginMessageRead() {
			flag.set(Boolean.TRUE);
		}

		void markHeaderReadComplete() {
			flag.set(Boolean.FALSE);
		}

		boolean isReadingHeader() {
			return flag.get();
		}

	}

	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.tm.thrift.ThriftBinaryProtocolServerCorrelationInterceptor");

	private static final String NAME = "com.fenvetra.ThriftBinaryProtocolServerCorrelationInterceptor";

	private static final CorrelationHeaderReadStatus STATUS = new CorrelationHeaderReadStatus();

	/**
	 * Nothing is done on begin, because the header bytes are only available as the return value at
	 * method end.
	 */
	public Object onMethodBeginTracked(Object invokedObject, String className,
			String methodName, Object[] paramValues, int transformationId) {
		return null;
	}

	public void onMethodEndTracked(Object state, Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue, int transformationId) {
		// The flag stays set when no header could be decoded, so the next end of the read method
		// on this thread tries again.
		if (STATUS.isReadingHeader()) {
			readCorrelationHeader(returnValue);
			ICurrentRequestContext crc = TransactionMonitoringService
					.getTransactionMonitor().getCurrentRequestContext();
			// Tagging happens whenever the flag was set, even when decoding failed, and the
			// auto-purge value is applied with a null second argument.
			if (crc != null) {
				// Tag the context so the Thrift entry point recognizes it as usable
				crc.setAffinityObject(this);
				crc.setAutoPurgeAfter(CRC_AUTOPURGE_VALUE, null);
			}
		}
	}

	public int getInterceptorId() {
		return ID;
	}

	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return "entry.thrift.CorrelationReader";
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	public boolean shouldPassReturnValueToOnMethodEnd() {
		return true;
	}

	public static void markNewCorrelationHeaderReadBegin() {
		STATUS.markBeginMessageRead();
	}

	/**
	 * A null return value does nothing. Any type other than ByteBuffer or byte[] leaves header
	 * null and only logs a warning.
	 */
	private void readCorrelationHeader(Object returnValue) {
		if (returnValue != null) {
			try {
				String header = null;

				if (returnValue instanceof ByteBuffer) {
					header = readFromByteBuffer((ByteBuffer) returnValue);
				} else if (returnValue instanceof byte[]) {
					header = readFromByteArray((byte[]) returnValue);
				}

				// Order matters here. Correlation is set up first, then this thread's flag is
				// cleared, then the entry-point flag is set, so ThriftEntryPointInterceptor treats
				// the correlation as found and removes the context at its method end.
				if (header != null) {
					TransactionMonitoringService.getTransactionMonitor()
							.setUpCorrelationSelfCleanup(header);
					STATUS.markHeaderReadComplete();
					ThriftEntryPointInterceptor.markRequestContextSetup();
				} else {
					logger
							.warn("Failed to read correlation header from incoming Thrift message");
				}
			} catch (UnsupportedEncodingException e) {
				logger
						.error(
								"Error converting header byte[] into string with encoding UTF-8",
								e);
			}

		}

	}

	private String readFromByteBuffer(ByteBuffer byteBuffer)
			throws UnsupportedEncodingException {

		String header = null;

		// Only array-backed buffers are read. The bytes between position and limit are decoded
		// straight from the backing array: position 4 and limit 20 give 16 bytes starting at index
		// 4. The buffer's own position is not moved.
		if (byteBuffer.hasArray()) {
			byte[] bytes = byteBuffer.array();
			int offset = byteBuffer.position();
			int length = byteBuffer.limit() - byteBuffer.position();
			header = new String(bytes, offset, length, "UTF-8");

			if (logger.isDebugEnabled()) {
				logger
						.debug("Read ["
								+ length
								+ "] bytes from ["
								+ offset
								+ "] as header from incoming thrift request using "
								+ ThriftBinaryProtocolClientCorrelationInterceptor.BYTE_BUFFER_API
								+ "; converted to correlation header ["
								+ header + "]");
			}
		} else {
			logger
					.warn("Thrift using a ByteBuffer which is not backed by an array; failed to read correlation header");
		}

		return header;
	}

	private String readFromByteArray(byte[] bytes)
			throws UnsupportedEncodingException {
		// The whole array is decoded, so it must hold only the header bytes.
		String header = new String(bytes, "UTF-8");

		if (logger.isDebugEnabled()) {
			logger
					.debug("Read correlation header ["
							+ header
							+ "] using "
							+ ThriftBinaryProtocolClientCorrelationInterceptor.BYTE_ARRAY_API);
		}

		return header;
	}

}
