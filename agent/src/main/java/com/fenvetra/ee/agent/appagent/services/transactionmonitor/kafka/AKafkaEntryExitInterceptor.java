/*
 * Specialises the entry-side interceptor for Kafka consumers. The exit point is the CUSTOM type
 * named "Kafka", and the backend resolver comes from the generic exit-point delegate registered
 * under that name. Started transactions are tagged with KAFKA_CONSUMER metadata. After a
 * transaction starts, the socket event that the netviz registry holds for the correlation object
 * becomes the transaction's owner match-point payload. Transaction correlation is turned off at
 * both method begin and method end, so these hooks add no correlation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class AKafkaEntryExitInterceptor extends AEntryExitInterceptor {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka"
			+ AKafkaEntryExitInterceptor.class.getSimpleName());

	private final AGenericExitTypeBackendResolver backendResolver;

	private final NetvizSocketEntryRegistry socketEntryRegistry;

	protected AKafkaEntryExitInterceptor(AFTEPConstructorArgs args,
			TransactionMonitoringService tms,
			IConfigManager configManager,
			NetvizSocketEntryRegistry netvizSocketEntryRegistry) {
		super(args, tms, configManager.getIConfigChannel());
		// A delegate that is an AGenericExitPointDelegate must already be registered under
		// "Kafka". If none is registered, the call on null below throws, and a delegate of another
		// class fails the cast.
		IExitPointDelegate iExitPointDelegate = (IExitPointDelegate) TransactionMonitoringService.getGenericExitPointDelegates().get(getExitPointName());
		backendResolver = ((AGenericExitPointDelegate) iExitPointDelegate).getBackendResolver();
		this.socketEntryRegistry = netvizSocketEntryRegistry;
	}

	@Override
	protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
			AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
			Object invokedObject, String className, String methodName,
			Object[] paramValues, int transformationId) {
		// The invoked object is not used. When called from sendExitMetrics, paramValues holds only
		// the transaction's internal name.
		return new KafkaCurrentExitCall(paramValues, this);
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
		// Only Kafka exit calls contribute a detail string to the snapshot; any other exit call
		// leaves exitCallDetail unchanged.
		if (currentExitCall instanceof KafkaCurrentExitCall) {
			exitCallDetail.setDetailString(currentExitCall.getDetailString());
		}
	}

	@Override
	protected RequestDataStoreMetadataType getDatastoreMetadataType() {
		// This key tags consumer transactions and is looked up again in sendExitMetrics and
		// closeCurrentBT.
		return RequestDataStoreMetadataType.KAFKA_CONSUMER;
	}

	@Override
	protected void setSocketEventInCTC(Object socketEventCorrelationObject) {
		// The context may be created here if the thread has none, but a null result is still
		// handled.
		IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
		if (btContext != null) {
			ICurrentTransactionContext currentTransactionContext = btContext.getCurrentTransaction();
			// A payload that is already set is kept, so only the first socket event is attached.
			// The "CTC is null" branch below also runs when a payload already exists.
			if (currentTransactionContext != null && currentTransactionContext.getOwnerMatchPointPayload() == null) {
				Object socketObject = socketEntryRegistry.lookUpSocketEventForEntry(socketEventCorrelationObject);
				if (socketObject != null) {
					// The cast assumes the registry stores SocketEvent objects for entries.
					SocketEvent socketEvent = (SocketEvent) socketObject;
					KafkaConsumerSocketEventPayload kafkaSocketEventPayload = new KafkaConsumerSocketEventPayload(socketEvent);
					currentTransactionContext.setOwnerMatchPointPayload(kafkaSocketEventPayload);
					logger.debug("Kafka consumer socket event is captured successfully");
				} else {
					logger.debug("Kafka consumer socket event is not received for this instance of transaction");
				}
			} else {
				logger.debug("CTC is null for Kafka consumer while setting socket event");
			}
		} else {
			logger.debug("BT Context is null for Kafka consumer while setting socket event");
		}
	}
}
