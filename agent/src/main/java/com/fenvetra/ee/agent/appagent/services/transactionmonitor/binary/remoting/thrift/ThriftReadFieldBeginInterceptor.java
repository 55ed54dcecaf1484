/*
 * Spots the correlation field while an incoming Thrift message is read. At the end of the
 * intercepted method it takes the returned field descriptor and reads its id, either through the
 * IThriftProtocolTField boot interface or by reflection on the field named "id". When the id
 * equals ThriftRuleApplier.THRIFT_APPDYN_FIELD, it calls markNewCorrelationHeaderReadBegin, so
 * that ThriftBinaryProtocolServerCorrelationInterceptor decodes the next value read on this
 * thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift;

import com.fenvetra.ee.agent.appagent.boot.intf.IThriftProtocolTField;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

public class ThriftReadFieldBeginInterceptor extends
		AFastTrackedMethodInterceptor {

	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.tm.thrift.ThriftReadFieldBeginInterceptor");

	private static final String NAME = "com.fenvetra.ThriftReadFieldBeginInterceptor";

	private static final String DESC = "entry.thrift.ThriftReadFieldBegin";

	private static final int ID = FastInterceptorClassRegistry.Id.ThriftReadFieldBeginInterceptor
			.ordinal();

	/**
	 * Set from a system property, with false as the default. The value is shared by all threads
	 * and switches to true for good after the first ClassCastException.
	 */
	private static boolean useReflection = StringOperations.safeParseBoolean(
			SystemUtils.getProperty("appdynamics.use.reflection.for.thrift"),
			false);

	public Object onMethodBeginTracked(Object invokedObject, String className,
			String methodName, Object[] paramValues, int transformationId) {
		return null;
	}

	public void onMethodEndTracked(Object state, Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue, int transformationId) {
		if (returnValue != null) {
			Object tField = returnValue;
			try {
				short id;
				try {
					if (useReflection) {
						id = (Short) ReflectionUtility.getField(tField, "id",
								true);
					} else {
						id = ((IThriftProtocolTField) tField).getId();
					}
				} catch (ClassCastException e) {
					// TField does not implement the boot interface; switch to reflection from now on
					id = (Short) ReflectionUtility.getField(tField, "id", true);
					useReflection = true;
				}
				// The short id is boxed for the equals check, and any other id leaves the flag
				// untouched.
				if (ThriftRuleApplier.THRIFT_APPDYN_FIELD.equals(id)) {
					ThriftBinaryProtocolServerCorrelationInterceptor
							.markNewCorrelationHeaderReadBegin();
					if (logger.isDebugEnabled()) {
						logger
								.debug("Found correlation header in incoming message; will be captured in the next readBinary call");
					}
				}
			} catch (ReflectionException e) {
				// Reflection failures are swallowed so that message reading goes on, and they are
				// logged only when isCached() is false.
				if (!e.isCached()) {
					logger.error("Error reading correlation header", e);
				}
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
		return DESC;
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	/**
	 * The field descriptor is the return value, so it must be passed to onMethodEndTracked.
	 */
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return true;
	}

}
