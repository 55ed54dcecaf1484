/*
 * Turns a correlation header carried in a POJO method's arguments or return value into a
 * continuing transaction or a correlated request context. Method begin looks up the
 * CustomCorrelationConfig for the transformation id, extracts the payload through
 * InstrumentationPointUtil and reads the header with CustomCorrelationUtil. When the payload
 * pointer targets the return value, begin instead returns a sentinel state so that method end does
 * the work. The state returned at begin steers method end: null ends handling, a Byte goes to the
 * superclass, and the sentinel triggers return-value correlation. Each header is applied either as
 * a split transaction through the transaction acceptor or as correlation on the current request
 * context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.customcorrelation;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringOperations;

public class CustomCorrelationIncomingInterceptor extends APOJOEntryPointInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.CustomCorrelationIncomingInterceptor.ordinal();
    /**
     * Identity-only sentinel returned from method begin. It is not a Byte, so method end skips the
     * superclass path and reads the correlation header from the return value.
     */
    private static final Object CORRELATE_ON_METHOD_END = new Object();

    private static final String NAME = "com.fenvetra.CustomCorrelationIncomingInterceptor";
    private static final String DESC = "entry.pojo.CustomCorrelation";

    //Auto-purge interval for request contexts correlated from a method return value.
    private final static long CRC_TIMEOUT_MILLISECONDS = 30000;

    public int getInterceptorId() {
        return ID;
    }

    /**
     * Returns null, the return-value sentinel, or the ownership state from
     * getContextOwnershipState. Method end uses that value to decide what to do.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {

        if (CustomCorrelationUtil.isExcludedThread())
            return null;
        
        Object returnObject = null;
        CustomCorrelationConfig config = CustomCorrelationTransformationContext.getPayloadExtractConfig(transformationId);
        MethodInvocationDataGathererConfig payloadExtractConfig = config.getCustomCorrelationPayloadPointer();
        
        //If the data extraction config is return value then we should just exit right out and pick out the correlation data
        //from the return value in the method end.
        if (payloadExtractConfig != null && payloadExtractConfig.getGathererType().equals("RETURN_VALUE_GATHERER_TYPE")) {
            return CORRELATE_ON_METHOD_END;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("On Begin " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues));
            logger.debug("custom correlation extract config " + payloadExtractConfig);
        }

        if (payloadExtractConfig != null) {
            String validationClassName = config.getCustomCorrelationOperationConfig().getPayloadValidationClassName();
            // An empty validation class name is turned into null, so an unset name and an empty
            // one reach extractObjectForMethod the same way.
            if(StringOperations.isEmpty(validationClassName)){
                validationClassName = null;
            }

            // The return value is passed as null because the method has not returned yet.
            Object payload = InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName,
                    paramValues, null, payloadExtractConfig,validationClassName);

            if (logger.isDebugEnabled()) {
                logger.debug("Payload extracted " + payload);
            }

            if (payload != null) {
                try {
                    String transactionHeader = CustomCorrelationUtil.readHeader(payload, config.getCustomCorrelationOperationConfig());

                    if (logger.isDebugEnabled()) {
                        logger.debug("Read transaction header [" + transactionHeader + "]");
                    }
                    
                    if (!StringOperations.isEmpty(transactionHeader)) {
                    	// In split mode the header starts a continuing transaction through the
                    	// transaction acceptor instead of correlating the current request context.
                    	if (config.getCustomCorrelationOperationConfig().isSplitTransaction()) {
                    		if (logger.isDebugEnabled()) {
                    			logger.debug("correlation split by POJO");
                    		}
                    		getTransactionAcceptor().processContinuingTransaction(transactionHeader, null);
                    		
                    	} else {                    	
	                    	boolean ownsCRC = TransactionMonitoringService.getTransactionMonitor().setUpCorrelation(transactionHeader);
	                    	// An ownership state is returned only when setUpCorrelation reports
	                    	// that this call owns the request context. Otherwise null is returned
	                    	// and method end exits at once.
	                    	if (ownsCRC) {
	                    		returnObject = getContextOwnershipState((byte) 1);
	                    	}
	                    	if (logger.isDebugEnabled()) {
	                    		logger.debug("Handing off to POJO....");
	                    	}
                    	}
                    }

                } catch (Throwable throwable) {
                    // A failure while reading or applying the header is logged and swallowed, so
                    // it does not reach the instrumented method's caller. The state returned is
                    // whatever returnObject held at that point.
                    logger.warn("Error in onBegin reading correlation info for " +
                            MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues),
                            throwable);
                }
            }
        }

        return returnObject;
    }


    /**
     * Does correlation work only for the return-value sentinel. A Byte state gets ordinary POJO
     * entry-point end handling from the superclass.
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

        if (CustomCorrelationUtil.isExcludedThread())
            return;

        // Null means begin skipped the thread, found no payload or header, or did not own the
        // request context.
        if (state == null) {
            return;
        }

        //If this is not a return value correlatable method then this is normal pojo entry point tracking, so
        //let the super class process it normally.
        if (state instanceof Byte) {
            // Ownership states go to the superclass. The sentinel is a plain Object, so it falls
            // through to the return-value logic below.
            super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
            return;
        }

        try {
            CustomCorrelationConfig config = CustomCorrelationTransformationContext.getPayloadExtractConfig(transformationId);
            MethodInvocationDataGathererConfig payloadExtractConfig = config.getCustomCorrelationPayloadPointer();

            // Repeats the gatherer-type check from method begin, so only a return-value pointer
            // leads to extraction here.
            if (payloadExtractConfig.getGathererType().equals("RETURN_VALUE_GATHERER_TYPE")) {
                if (logger.isDebugEnabled()) {
                    logger.debug("On Method End " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues));
                    logger.debug("Custom correlation extract config " + payloadExtractConfig);
                }
                String validationClassName = config.getCustomCorrelationOperationConfig().getPayloadValidationClassName();
                if(StringOperations.isEmpty(validationClassName)){
                    validationClassName = null;
                }
                // Unlike method begin, the actual return value is passed, so the payload can be
                // taken from what the method returned.
                Object payload = InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName,
                    paramValues, returnValue, payloadExtractConfig,validationClassName);

                if (logger.isDebugEnabled()) {
                    logger.debug("Payload extracted " + payload);
                    if (payload != null)
                        logger.debug(payload.getClass().getName());
                }

                if (payload != null) {
                    String transactionHeader = CustomCorrelationUtil.readHeader(payload, config.getCustomCorrelationOperationConfig());

                    if (logger.isDebugEnabled()) {
                        logger.debug("Read transaction header [" + transactionHeader + "]");
                    }
                    TransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
                    if (!StringOperations.isEmpty(transactionHeader)) {
                    	
                    	 if (config.getCustomCorrelationOperationConfig().isSplitTransaction()) {
	                     	if (logger.isDebugEnabled()) {
	                		logger.debug("Correlation split by POJO");
	                	 }
	                	 
	                	 //start a new transaction
	                	 getTransactionAcceptor().processContinuingTransaction(transactionHeader, null);
	   
	                	 IBTContext btContext = transactionMonitor.getBTContext();
	                	 ICurrentRequestContext requestContext = btContext.getCurrentRequestContext();
	                	 ICurrentTransactionContext context = btContext.getCurrentTransaction();
	                	 if (context != null) {
	                		 if (logger.isDebugEnabled()) {
	                			 logger.debug("Initializing transaction >>>>>>>>>" + context.isSnapshotEnabled());
	                		 }
	                		 // Both a current transaction and a request context are required.
	                		 // Without the request context there is no transaction owner to
	                		 // initialise the data handler with.
	                		 if (requestContext != null) {
                     		 // Snapshotting is switched on and the data handler is initialised
                     		 // with the request context's transaction owner before
                     		 // onTransactionStart. The transaction then starts from
                     		 // RootNode.ROOT_NODE in that initialised state.
                     		 context.setSnapshotEnabled(true);
                     		 context.getDataHandler().initTransaction(requestContext.getTransactionOwner());
	                		 transactionMonitor.onTransactionStart(context, RootNode.ROOT_NODE);
	                		 } else {
	                			 if (logger.isDebugEnabled()) {
	                				 logger.debug("Request context is null, it appears there is no valid entrypoint, no transaction will be started.");
	                			 }
	                		 }
	                	 }
                     } else {
                    	 // This interceptor gets no later callback for a context correlated at
                    	 // method end. The auto-purge set just after bounds how long that request
                    	 // context lives.
                    	 transactionMonitor.setUpCorrelationSelfCleanup(transactionHeader);
                    	 
                    	 IBTContext btContext = transactionMonitor.getBTContext();
                    	 ICurrentRequestContext currentContext = btContext.getCurrentRequestContext();
                    	 currentContext.setAutoPurgeAfter(CRC_TIMEOUT_MILLISECONDS, btContext);

                     }
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any failure in return-value correlation is logged at warn level and swallowed, so
            // the instrumented method's result and exception are left as they were.
            logger.warn("Error in onEnd reading correlation info for " +
                    MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues),
                    throwable);
        }
    }

    /**
     * Get this interceptor's name
     */
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    public int getPriority() {
        return 10000;
    }

    /*
     * Get this interceptor's logger name
     */
    public String getLoggerName() {
        return "com.fenvetra.tm.CustomCorrelationIncomingInterceptor";
    }
}
