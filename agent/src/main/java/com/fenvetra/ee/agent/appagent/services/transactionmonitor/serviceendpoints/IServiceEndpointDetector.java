package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ITransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

/**
 * The interface on which a Service Endpoint detector must implement.
 */
public interface IServiceEndpointDetector {
    /**
     * Finds an existing {@link ServiceEndpoint} or else detector creates a new
     * one based on entry point information.
     * 
     * @param btContext
     *            The business transaction context objects
     * @param currentTransactionContext
     *            The streamlined business transaction context objects
     * @param object
     *            The object instance
     * @param className
     *            The class of the object
     * @param methodName
     *            The method in which the object is being invoked
     * @param objects
     *            The method arguments
     * @param entryPointType
     *            The entry point type
     * @param transactionMonitorADD
     *            The registrar from which the request is being received
     * @param transactionDelegate
     *            The transaction delegate handling
     * @param transactionConfigMatcher
     *            The custom exit match point
     * @param callerPayload
     *            The caller's transaction context
     *            
     * @return The service endpoint associated to the entry point
     */
    public ServiceEndPointADD identifyEntryServiceEndPoint(IBTContext btContext,
            ICurrentTransactionContext currentTransactionContext, Object object, String className, String methodName,
            Object[] objects, int entryPointType,
            ITransactionMonitor transactionMonitorADD, IEntryPointDelegate transactionDelegate,
            ITransactionAcceptor transactionAcceptor, IMatchPointRuleMatcher transactionConfigMatcher,
            IMatchPointPayload callerPayload);

    /**
     * Finds an exiting {@link ServiceEndpoint} or creates a new one based on
     * the async entry point information.
     * 
     * @param object
     *            The object instance
     * @param className
     *            The name of the class of the object
     * @param methodName
     *            The method in which the async request was made
     * @param args
     *            The method arguments
     * @param asyncType
     *            The type of asynchronous activity
     * @param identificationContext
     *            The transaction correlation state
     * @param transactionDelegate
     *            The transaction delegation chain
     * @param transactionMonitorADD
     *            The source of the asynchronous activity
     * 
     * @return The service endpoint associated to the async entry point
     */
    public ServiceEndPointADD identifyAsyncServiceEndpoint(Object object, String className, String methodName,
            Object[] args, int asyncType, TransactionIdentificationContext identificationContext,
            ITransactionDelegate transactionDelegate, ITransactionMonitor transactionMonitorADD);

	/**
	 * Registers an endpoint built elsewhere with the business transaction context and monitor,
	 * returning the wrapper that reports its metrics.
	 */
	ServiceEndPointADD register(IBTContext btContext,
			ICurrentTransactionContext currentTransactionContext,
			ITransactionMonitor transactionMonitorADD,
			ServiceEndpoint serviceEndpoint);

	/**
	 * True when no more endpoints of this endpoint's type may be added; check before registering a
	 * new one.
	 */
	boolean isServiceEndpointPerTypeLimitReached(ServiceEndpoint serviceEndpoint);

	/**
	 * Async lookups through identifyAsyncServiceEndpoint depend on this switch.
	 */
	boolean isAsyncServiceEndpointEnabled();

	/**
	 * Checked per business transaction context, so the limit applies to endpoints started on one
	 * thread.
	 */
	boolean isMaxServiceEndpointPerThreadReached(IBTContext btContext);

	/**
	 * The flag says whether the endpoint ended with an error, as
	 * ServiceEndPointADD.reportServiceEndPointEnd takes it.
	 */
	void endServiceEndpoint(boolean b);

	/**
	 * Turns detection off at runtime, without a restart.
	 */
	void hotDisable();
        
}
