/*
 * Injects a correlation header into an application-chosen payload object when a configured
 * outgoing method starts. The tracked begin and end callbacks return early on threads that
 * CustomCorrelationUtil marks as excluded, and otherwise defer to the base exit-point interceptor.
 * Correlation is flagged for method begin only, and propagateTransactionContext is where the
 * injection happens. That method looks up the rule's CustomCorrelationConfig by transformation id,
 * extracts the payload through the configured pointer, and hands it to
 * validateAndInjectCorrelationHeaderToPayload. Metrics reporting, backend resolution, snapshot
 * details and trace-context propagation are switched off or left empty here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.customcorrelation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringOperations;

public class CustomCorrelationOutgoingInterceptor extends AFastTransactionExitPointInterceptor {

    private static final String NAME = "com.fenvetra.CustomCorrelationOutgoingInterceptor";
    private static final String DESC = "custom.exitOutgoing";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.customcorrelation.CustomCorrelationOutgoingInterceptor");
    /**
     * Position of this interceptor in the fast registry enum, returned by getInterceptorId so the
     * registry and this instance agree on one id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.CustomCorrelationOutgoingInterceptor.ordinal();


    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // The excluded-thread check comes before the base class runs, so no end-of-call tracking
        // happens for threads the util filters out.
        if (CustomCorrelationUtil.isExcludedThread())
            return;
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Returning null instead of calling the base class means an excluded thread starts no
        // tracked state; the matching end callback skips it by the same check.
        if (CustomCorrelationUtil.isExcludedThread())
            return null;
        logger.debug("onMethodBegin");
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext context, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        return null;
    }


    @Override
    public int getInterceptorId() {
        return ID;
    }

    public void injectCorrelation(Object payloadObj, CustomCorrelationConfig correlationConfig) {

    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    protected boolean isMetricsReporter() {
        return false; 
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return false;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore exitCallTracker, CurrentExitCall exitCall) {
        return null;
    }

    /**
     * We do correlation on method begin always.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
            return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        // Correlation is done only at method begin, which puts the header into the payload before
        // the intercepted method runs with it.
        return false;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    public int getPriority() {
        return 6001;
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
    }

    /**
     * Extracts the payload configured for this rule and injects the correlation header into it.
     */
    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
        // The header is derived from the current exit call, so without a context and an exit call
        // there is nothing to correlate with and the payload is left untouched.
        if (context == null || context.getCurrentExitCall() == null) {
            return;
        }

        // The config is the one CustomCorrelationRuleApplier attached to the rule that produced
        // this transformation id.
        CustomCorrelationConfig config = CustomCorrelationTransformationContext.getPayloadExtractConfig(transformationId);
        MethodInvocationDataGathererConfig payloadExtractConfig = config.getCustomCorrelationPayloadPointer();
        if (payloadExtractConfig != null && logger.isDebugEnabled()) {
            logger.debug("custom correlation extract config gatherer type " + payloadExtractConfig.getGathererType() + ", position " + payloadExtractConfig.getPosition());
            logger.debug("custom correlation extract config gatherer type " + payloadExtractConfig.getObjectDataTransformer().getTransformerType());
        }
        // A rule without a correlation-payload-pointer has no payload to write into, so the method
        // ends without injecting anything.
        if (payloadExtractConfig != null) {
            Object payload = InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, returnValue, payloadExtractConfig);
            if (logger.isDebugEnabled()) {
                logger.debug("payload extracted " + payload);
            }
            // A null header tells the helper to build a fresh correlation header from the current
            // exit call.
            validateAndInjectCorrelationHeaderToPayload(context, config, payload, null);
        }
    }

    /**
     * Returns true only when the header was written into the payload. Returns false for a null
     * payload, a failed class or key validation, or any error while adding. A non-null header
     * argument is used as given, and no new header is generated.
     */
    public boolean validateAndInjectCorrelationHeaderToPayload(ICurrentTransactionContext context, CustomCorrelationConfig config, Object payload, String header) {

        if (payload != null) {
            // The check compares exact runtime class names, so subclasses do not pass. For
            // example, if payload-class-name is java.util.HashMap, a LinkedHashMap payload fails
            // it and returns false.
            if (StringOperations.isNotEmpty(config.getCustomCorrelationOperationConfig().getPayloadValidationClassName()) && !payload.getClass().getName().equals(config.getCustomCorrelationOperationConfig().getPayloadValidationClassName())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("payload class not >>>" + config.getCustomCorrelationOperationConfig().getPayloadValidationClassName() + " with >>" + payload.getClass().getName());
                }
                return false;
            }

            // When a validation key is configured, the payload must already yield a non-null value
            // for that key when read with the configured key type and validation method. A null
            // result or any exception rejects the payload.
            if (StringOperations.isNotEmpty(config.getCustomCorrelationOperationConfig().getPayloadValidationKey())) {
                try {
                    Object validationKey = CustomCorrelationUtil.readHeader(payload, config.getCustomCorrelationOperationConfig().getKeyType(), config.getCustomCorrelationOperationConfig().getValidationMethod(), config.getCustomCorrelationOperationConfig().getPayloadValidationKey());
                    if (validationKey == null) {
                        logger.debug("validation key not found>>>.");
                        return false;
                    }
                } catch (Exception e) {
                    logger.warn("error validating key on payload", e);
                    return false;
                }

            }
            try {
                // Example: with header null, the value comes from TransactionCorrelator for this
                // context's exit call. With header "abc", "abc" is written unchanged.
                String transactionHeader = header != null ? header : TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall());
                // addHeaderToPayload gets the whole operation config (method or field, key and
                // value types) plus the fixed key name "singularityheader".
                CustomCorrelationUtil.addHeaderToPayload(payload, config.getCustomCorrelationOperationConfig(), "singularityheader", transactionHeader);
                if (logger.isDebugEnabled()) {
                    logger.debug("payload after adding header is " + payload);
                }
                return true;
            } catch (Throwable e) {
                logger.warn("Error adding correlation info to payload", e);
            }
        }
        return false;
    }
}
