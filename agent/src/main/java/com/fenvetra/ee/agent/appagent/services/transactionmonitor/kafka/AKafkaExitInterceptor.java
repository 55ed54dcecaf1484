/*
 * Base for Kafka exit interceptors that report calls as the CUSTOM exit point "Kafka" through a
 * generic backend resolver. Unlike the entry-side class, each exit call is built from the invoked
 * object and the call's arguments. Correlation is off at both method begin and method end. The
 * backend resolver is either looked up by exit point name or taken from a delegate the caller
 * passes in. Subclasses supply their logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class AKafkaExitInterceptor extends AFastTransactionExitPointInterceptor {

	private final AGenericExitTypeBackendResolver backendResolver;

	/**
	 * Uses the implicit no-argument super constructor. A generic delegate must already be
	 * registered under "Kafka", or the call on a null delegate throws.
	 */
	public AKafkaExitInterceptor() {
		IExitPointDelegate iExitPointDelegate = (IExitPointDelegate) TransactionMonitoringService.getGenericExitPointDelegates().get(getExitPointName());
		backendResolver = ((AGenericExitPointDelegate) iExitPointDelegate).getBackendResolver();
	}

	protected AKafkaExitInterceptor(AFTEPConstructorArgs constructorArgs,
			AGenericExitPointDelegate genericExitPointDelegate) {
		super(constructorArgs);
		// The resolver is taken directly from the delegate passed in, and the constructor args go
		// to the superclass.
		backendResolver = genericExitPointDelegate.getBackendResolver();
	}

	@Override
	protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
			AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
			Object invokedObject, String className, String methodName,
			Object[] paramValues, int transformationId) {
		// The invoked object is passed too, so the exit call can draw on the instance that made
		// the call as well as its arguments.
		return new KafkaCurrentExitCall(invokedObject, paramValues, this);
	}

	@Override
	protected boolean isMetricsReporter() {
		return true;
	}

	@Override
	protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
		return true;
	}

	@Override
	protected IFastBackendResolver getBackendResolver(Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue, IRequestDataStore context,
			CurrentExitCall exitCall) {
		// The same resolver is returned for every call, whatever the arguments, exception or
		// return value.
		return backendResolver;
	}

	@Override
	protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
		return false;
	}

	@Override
	protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
		return false;
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.CUSTOM;
	}

	@Override
	protected String getExitPointName() {
		return "Kafka";
	}

	@Override
	protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
			Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue,
			SnapshotExitCall exitCallDetail) {
		// Only Kafka exit calls copy their detail string into the snapshot; other exit call types
		// add nothing.
		if (currentExitCall instanceof KafkaCurrentExitCall) {
			exitCallDetail.setDetailString(currentExitCall.getDetailString());
		}
	}

	/**
	 * Each subclass supplies its own logger.
	 */
	protected abstract IADLogger getLogger();
}
