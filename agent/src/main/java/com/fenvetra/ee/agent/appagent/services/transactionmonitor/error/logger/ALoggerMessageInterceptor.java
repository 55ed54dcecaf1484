/*
 * Turns a logged message inside a running transaction into a LoggerMessageErrorObject and reports
 * it. Subclasses supply the message text and an error key. Either one being null drops the call.
 * The object is masked when a scrubber exists, counted, and passed to the service endpoint on top
 * of the BT context. It is then added to the request data store unless the message is ignored. The
 * eight-argument variant takes a message that is already known, as CustomLoggerInterceptor uses
 * it, so getMessage is skipped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.LoggerMessageProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

/**
 * This class intercepts Logging Messages....
 *
 */
public abstract class ALoggerMessageInterceptor extends ALoggerInterceptor {
	private final SensitiveDataScrubber sensitiveDataScrubber;

	/**
	 * Fetched once in the constructor, so the transaction monitor must already exist when an
	 * instance is created.
	 */
	private final TransactionMonitor tm;

	/**
	 * The scrubber is null when no injector is available; messages are then reported without
	 * masking.
	 */
	public ALoggerMessageInterceptor() {
		this.tm = TransactionMonitoringService.getTransactionMonitor();
		ServiceComponent serviceComponent = LifeCycleManager.getInjector();
		this.sensitiveDataScrubber = serviceComponent != null ? serviceComponent.getSensitiveDataScrubber() : null;
	}

    @Override
    protected final IErrorObject onLoggerMethodBeginTracked(IBTContext btContext, String loggerName, Object invokedObject, String className, String methodName, Object[] paramValues,
    		int transformationId) {
    	// A null message makes the shared path call getMessage for the text.
    	return onLoggerMethodBeginTracked(btContext, null, loggerName, invokedObject, className, methodName, paramValues, transformationId);
    }

	protected IErrorObject onLoggerMethodBeginTracked(IBTContext btContext, String message, String loggerName, Object invokedObject, String className, String methodName, Object[] paramValues,
			int transformationId) {

		// Logger error and fatal message capture can be switched off on its own
		if(ErrorMonitorHelper.isCaptureLoggerErrorAndFatalMessagesDisabled) return null;

		// Without a current transaction or its request data store nothing is built, counted or
		// reported, and null is returned.
		ICurrentTransactionContext ctc = tm.getCurrentTransaction();
		if (ctc != null) {
			IRequestDataStore rds = ctc.getRequestDataStore();
			if (rds != null) {

                if(message == null) message = getMessage(invokedObject, methodName, paramValues, transformationId);

                if (message != null) {
                	String errorKey = getErrorKey(invokedObject, className, methodName, paramValues, transformationId);

                	if (errorKey != null) {
	                    // Each reported message takes the next value of the request's error log
	                    // counter as its id.
	                    int nextErrorLogId = rds.getNextErrorLogMessageCounter();
	                    IErrorObject errorObject = new LoggerMessageErrorObject(loggerName, message, errorKey, nextErrorLogId);
	                    // Masking comes before the debug log, counting, endpoint reporting and
	                    // storage, so all of them see the masked object.
	                    if (sensitiveDataScrubber != null) {
	                        errorObject = sensitiveDataScrubber.maskErrorObjectIfSensitive(errorObject);
	                    }

	                    if (logger.isDebugEnabled()) {
	                        logger.debug("Reporting Log Message [" + errorObject.getEventSummary() + "] for [" + errorKey + "], @" + (btContext != null ? btContext.getCurrentTransaction().toString() : "NULL"));
	                    }

	                    // Counting and endpoint reporting happen before the ignore check, so
	                    // ignored messages are still counted and sent to the endpoint; they are
	                    // only kept out of the request data store.
	                    LoggerMessageProcessor.incrementLoggerMessageCounter(errorObject.getUniqueKeyString());

	                    // The same error object is reported to the service endpoint as well
	                    ServiceEndPointADD serviceEndPointADD = btContext != null ? btContext.peekServiceEndPoint() : null;
	                    if (serviceEndPointADD != null) {
	                        serviceEndPointADD.reportServiceEndpointError(errorObject);
	                    }

	                    if (!ErrorObjectFactory.isMessageIgnored(message)) {
	                        // A non-null result makes ALoggerInterceptor.onMethodBeginTracked mark
	                        // the request's logger context as captured. Nested logger calls are
	                        // then skipped until onMethodEndTracked clears the mark.
	                        return rds.addErrorLogMessage(errorObject);
	                    }
                	}
                }
            }
        }
        return null;
    }

    protected abstract String getMessage(Object invokedObject, String methodName, Object[] paramValues, int transformationId);

	/**
	 * Returning null here drops the message before any counter is read.
	 */
	protected abstract String getErrorKey(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId);

}
