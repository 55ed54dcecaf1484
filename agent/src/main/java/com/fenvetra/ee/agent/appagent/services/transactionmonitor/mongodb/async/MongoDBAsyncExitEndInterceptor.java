/*
 * Completes asynchronous MongoDB exit calls on the completion side, keyed by the callback object
 * that the invoked object captured. createCurrentExitCall reads that callback through getPayload
 * and uses it as a key. With that key it removes the exit call stored earlier in the transaction
 * monitor and looks up any async correlation info. It then builds a new MongoDBExitCall, either
 * carrying over the recorded start times and snapshot exit call, or plain from the stored command
 * details. The backend resolver and ADD registration info are fetched once in the constructor and
 * reused for every call. The remaining methods return the fixed exit type, name, BSON snapshot
 * detail and the throwable from the call arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MongoDBAsyncExitEndInterceptor extends
		AAsyncExitPointEndInterceptor {

	/**
	 * extractThrowable accepts only argument arrays of exactly this length, reading the error from
	 * index 1.
	 */
	private static final int PARAMETER_VALUES_LENGTH = 2;
	private static final int ID = FastInterceptorClassRegistry.Id.MongoDBAsyncExitEndInterceptor
			.ordinal();
	private static final String INTERCEPTOR = "MongoDBAsyncExitEndInterceptor";

	private static final String NAME = "com.fenvetra.mongo.MongoDBAsyncExitEndInterceptor";
	private static final String DESC = "exit.mongo.MongoDBAsyncExitEndInterceptor";

	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.tm.mongo.MongoDBAsyncExitEndInterceptor");
	private final ADDRegistrationInfo mongoDBADDRegInfo;
	private final AGenericExitTypeBackendResolver backendResolver;

	@Inject
	public MongoDBAsyncExitEndInterceptor(
			AFTEPConstructorArgs exitInterceptorConstructorArgs,
			AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
			AsyncExitADDRegistrar exitADDRegistrar,
			SensitiveDataScrubber sensitiveDataScrubber) {

		super(exitInterceptorConstructorArgs, exitADDRegistrar,
				sensitiveDataScrubber);
		// If no delegate is registered under "Mongo DB", construction fails with a
		// NullPointerException. A delegate that is not an AGenericExitPointDelegate fails with a
		// ClassCastException.
		IExitPointDelegate mongoDBExitPointDelegate = TransactionMonitoringService
				.getGenericExitPointDelegates().get("Mongo DB");
		this.backendResolver = ((AGenericExitPointDelegate) mongoDBExitPointDelegate)
				.getBackendResolver();
		// This registration info is returned for every transformationId, because
		// getADDRegistrationInfo ignores its argument.
		this.mongoDBADDRegInfo = asyncExitADDRegInfoRegistry
				.getMongoADDRegInfo();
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

	protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
		return this.mongoDBADDRegInfo;
	}

	protected Object getPayload(Object invokedObject, Object[] paramValues,
			Object returnValue, int transformationId) {
		Object callback = null;

		// A null payload makes createCurrentExitCall give up and return null.
		if (invokedObject == null) {
			logger.debug("invokedobject is null!");
			return callback;
		}
		try {
			// the callback captured by the intercepted anonymous inner class
			callback = ReflectionUtility.getField(invokedObject,
					"val$callback", true);
		} catch (ReflectionException e) {
			// Exceptions whose isCached() is true are not logged. In every failure case the
			// callback stays null.
			if (!(e.isCached()))
				logger.debug("Unable to extract payload object", e);
		}

		return callback;
	}

	protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
		// Returns the command's BSON text as the snapshot detail. Any CurrentExitCall that is not
		// a MongoDBExitCall throws a ClassCastException here.
		MongoDBExitCall mongoDBExitCall = (MongoDBExitCall) currentExitCall;
		return mongoDBExitCall.getBson();
	}

	protected CurrentExitCall createCurrentExitCall(
			IBTContext btContext,
			AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
			Object invokedObject, String className, String methodName,
			Object[] paramValues, int transformationId) {

		// Null is passed for the return value because getPayload only reads the invoked object.
		Object payload = getPayload(invokedObject, paramValues, null,
				transformationId);
		if (payload == null) {
			logger.debug("payload is null");
			return null;
		}

		// Removing, rather than reading, consumes the stored exit call. A second completion with
		// the same callback therefore finds nothing and returns null.
		MongoDBExitCall currentExitCall = (MongoDBExitCall) this.txMonitor
				.removeObjectAcrossThreadsCorrelationInfo(payload);
		if (currentExitCall == null) {
			logger.debug("No Command details found against payload");
			return null;
		}

		// Unlike the exit call, the correlation info is only looked up here and left in place.
		AsyncExitCorrelationInfo correlationInfo = this.txMonitor
				.lookupAsyncExitCorrelationInfo(payload);
		if (correlationInfo != null) {
			// Copies the stored call and adds the millisecond and nanosecond start times and
			// snapshot exit call recorded in the correlation info.
			return new MongoDBExitCall(aFastTransactionExitPointInterceptor,
					currentExitCall, correlationInfo.getStartTimeInMS(),
					correlationInfo.getStartTimeInNS(),
					correlationInfo.getSnapshotExitCall());
		}
		logger.debug("Could not find correlation info, so creating a normal exit call!");

		// Without correlation info, only the stored command, host, port, database name and BSON
		// are carried into the new call.
		return new MongoDBExitCall(aFastTransactionExitPointInterceptor,
				currentExitCall.getCommand(), currentExitCall.getHost(),
				currentExitCall.getPort(), currentExitCall.getDatabaseName(),
				currentExitCall.getBson());
	}

	protected IFastBackendResolver getBackendResolver(Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue,
			IRequestDataStore context, CurrentExitCall exitCall) {
		// The same resolver is returned whatever the arguments or outcome of the call.
		return this.backendResolver;
	}

	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.CUSTOM_ASYNC;
	}

	protected String getExitPointName() {
		return "Mongo DB";
	}

	protected Throwable extractThrowable(Object invokedObject,
			Object[] paramValues) {
		// The second argument must be null or a Throwable. For example, [result, null] returns
		// null without logging and [result, ex] returns ex. [ex], a three-element array, or
		// [result, "x"] logs the arguments at debug level and returns null.
		if ((paramValues != null)
				&& (paramValues.length == PARAMETER_VALUES_LENGTH)
				&& ((paramValues[1] == null) || (paramValues[1] instanceof Throwable))) {
			return (Throwable) paramValues[1];
		}

		logger.debugParams("paramValues={}",
				new Object[] { Arrays.toString(paramValues) });
		return null;
	}
}
