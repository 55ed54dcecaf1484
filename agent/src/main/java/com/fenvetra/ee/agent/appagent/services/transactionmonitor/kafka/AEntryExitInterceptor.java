/*
 * Base for interceptors that start a business transaction when a message is received and, when it
 * ends, report the receive as an incoming exit call before closing that transaction.
 * BTHelperForQueueReceive starts and ends the transaction and tags it with metadata of the
 * subclass's type. sendExitMetrics looks that tag up, so it acts only on a transaction this helper
 * started and not on one already running. Callers pair startBTWithTransactionName with a later
 * stopBTAndSendExitMetrics on the same thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadata;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitRequestMetadata;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Arrays;
import java.util.List;

public abstract class AEntryExitInterceptor extends AFastTransactionExitPointInterceptor {

	private IADLogger logger = ADLoggerFactory.getLogger(AEntryExitInterceptor.class);

	private final BTHelperForQueueReceive btHelper;

	private final IConfigurationChannel configChannel ;

	protected AEntryExitInterceptor(AFTEPConstructorArgs args, TransactionMonitoringService tms, IConfigurationChannel configChannel) {
		super(args);
		// getDatastoreMetadataType is called while the object is still being built, so an override
		// must not depend on subclass fields; the Kafka subclass returns a constant.
		btHelper = new BTHelperForQueueReceive(tms, getDatastoreMetadataType());
		this.configChannel = configChannel ;
	}

	/**
	 * No socket correlation object is passed, so setSocketEventInCTC receives null.
	 */
	protected void startBTWithTransactionName(String txName, String header) {
		startBTWithTransactionName(txName, header, null);
	}

	protected void startBTWithTransactionName(String txName, String header,
			Object socketEventCorrelationObject) {
		// The transaction is started first so that setSocketEventInCTC can find it as the thread's
		// current transaction.
		btHelper.startBTWithTransactionName(txName, header);
		this.setSocketEventInCTC(socketEventCorrelationObject);
	}

	protected void stopBTAndSendExitMetrics(Object invokedObject,
			String className, String methodName, Object[] paramValues, int transformationId) {
		// Metrics go out before the close because closeCurrentBT removes the metadata tag that
		// sendExitMetrics needs to recognise the transaction.
		sendExitMetrics(invokedObject, className, methodName, paramValues, transformationId);
		btHelper.closeCurrentBT();
	}

	private void sendExitMetrics(Object invokedObject, String className,
			String methodName, Object[] paramValues, int transformationId) {
		ICurrentTransactionContext ctc = txMonitor.getBTContext().getCurrentTransaction();

		if (ctc == null) {
			logger.debug("no transaction in progress");
			return;
		}
		RequestDataStoreMetadata md = ctc.getRequestDataStore().getRequestDataStoreMetadata(this.getDatastoreMetadataType());

		// No tag of this type means the current transaction was not started by this interceptor's
		// helper, so it is left alone.
		if (md == null) {
			logger.debug("found a different transaction in progress, not doing anything");
			return;
		}
		AsyncExitRequestMetadata asyncMetadata = (AsyncExitRequestMetadata) md;
		// The payload is the header-present flag stored at start; a transaction continued from a
		// correlation header produces no exit call metrics.
		if (Boolean.TRUE.equals(asyncMetadata.getPayLoad())) {
			logger.debug("Since correlation header is available no exit call metrics would be generated");
			return;
		}
		// send metric data
		try {
			String tName = ctc.getTransaction().getInternalName();
			// The transaction's internal name is passed in the parameter slot, so the exit call is
			// built from {tName} rather than from the intercepted call's arguments.
			CurrentExitCall exitCall = this.createCurrentExitCall(txMonitor.getBTContext(),
					this,
					invokedObject,
					className,
					methodName,
					new String[]{tName},
					transformationId);
			identifyBackend(exitCall,
					invokedObject,
					className,
					methodName,
					paramValues,
					null,
					null,
					null);

			AgentBusinessTransaction bt = ctc.getTransaction();
			// With a resolved component ID, a link from that component to this node's component is
			// counted as an incoming call and reported as registered incoming exit data.
			if( exitCall.getComponentID() != null){
				ComponentLink link = new ComponentLink(
						exitCall.getComponentID(),
						configChannel.getComponentIDString(),
						exitCall.getExitType(),
						exitCall.getExitSubtype());
				List<ComponentLink> callerComponentList = Arrays.asList(link);

				txMonitor.getComponentMetricReporter()
				.addToIncomingCallOccurrence(
						link.getFromComponentID(),
						callerComponentList,
						link.getExitPointType(),
						link.getExitPointSubType());
				bt.getPerformanceDataHolder()
				.reportRegisteredIncomingExitCallData(
						ctc,
						link.getFromComponentID(),
						this.getExitPointType(),
						this.getExitPointName(),
						null,
						true,
						exitCall.getElapsedTime(),
						false,
						exitCall.isTimeElapsedInNanos(),
						exitCall,
						exitCall.getExitComponent(),
						exitCall.getHeapAllocationsInExit()
						);
			} else {
				// Without a component ID, data is reported as unregistered only when the
				// transaction has a current exit call with call info; otherwise nothing is
				// reported.
				CurrentExitCall cec = ctc.getCurrentExitCall();
				if(cec == null || cec.getExitCallInfo() == null) {
					return;
				}
				bt.getPerformanceDataHolder()
				.reportUnregisteredExitCallData(
						ctc,
						ctc.getCurrentExitCall().getExitCallInfo(),
						this.getExitPointType(),
						this.getExitPointName(),
						ctc.getCallerComponentList(),
						true,
						exitCall.getElapsedTime(),
						false,
						exitCall.isTimeElapsedInNanos(),
						exitCall,
						exitCall.getExitComponent(),
						exitCall.getHeapAllocationsInExit()
						);
			}
		} catch (Exception e) {
			// Any failure is logged and absorbed, so stopBTAndSendExitMetrics still goes on to
			// close the transaction.
			logger.error("Exception while sending exit call metrics.",e);
			return;
		}
	}

	/**
	 * Key under which the started transaction is tagged in its request data store.
	 */
	protected abstract RequestDataStoreMetadataType getDatastoreMetadataType();

	/**
	 * Attaches the given correlation object's data to the current transaction; it is called right
	 * after the transaction starts.
	 */
	protected abstract void setSocketEventInCTC(
			Object socketEventCorrelationObject);
}
