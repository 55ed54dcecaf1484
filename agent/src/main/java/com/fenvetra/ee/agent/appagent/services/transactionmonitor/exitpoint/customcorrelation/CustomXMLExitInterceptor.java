/*
 * Intercepts methods configured as custom exits and, for each call, opens an external call in the
 * current transaction, injects the resulting correlation header into the outgoing payload, and
 * closes the call right away. The begin and end callbacks share one path, and whichever matches
 * the payload's gatherer type does the work, since a return value exists only at method end. When
 * the begin callback creates an exit it returns TRUE as state, and the end callback then skips its
 * own pass. A Collection or array payload marked as a list yields one exit per element.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.customcorrelation;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

import java.util.Collection;

public class CustomXMLExitInterceptor extends AFastTrackedMethodInterceptor
{

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.custom.CustomXmlExitInterceptor");
    /**
     * Shared by all instances; it validates and injects the header for every exit this class
     * creates.
     */
    static CustomCorrelationOutgoingInterceptor outgoingInterceptor = new CustomCorrelationOutgoingInterceptor();

    @SuppressWarnings("rawtypes")
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // A non-null state tells onMethodEndTracked that this call already has its exit.
        if (handleInterceptorCall(invokedObject, className, methodName, paramValues, null, null, false, transformationId)) {
            return Boolean.TRUE;
        }
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

        // Runs only when the begin callback returned null, which covers both a payload gathered
        // from the return value and a begin pass that created no exit.
        if (state == null) {
            handleInterceptorCall(invokedObject, className, methodName, paramValues, returnValue, thrownException, true, transformationId);
        }
    }

    /**
     * handle the instrumented method call and return a boolean indicating whether new exit is started or not
     *
     * @return true if an exit was created
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private boolean handleInterceptorCall(Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue, Throwable thrownException, boolean isOnMethodEnd, int transformationId) {
        IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();

        //only proceed with a current transaction that has no exit call yet
        if (btContext.getCurrentTransaction() != null && btContext.getCurrentTransaction().getCurrentExitCall() == null) {

            //Get the exit configuration
            CustomExitConfiguration config = CustomExitTransformationContext.findExitConfiguration(transformationId);
            // A null config means no matching rule carries exit settings, so nothing is created.
            if (config != null) {

                MethodInvocationDataGathererConfig payloadPointer = config.getPayloadPointer();
                // Return-value payloads exist only at method end, so they are handled in the end
                // callback; every other gatherer type is handled at begin.
                boolean needToRunOnMethodEnd = payloadPointer.getGathererType().equals("RETURN_VALUE_GATHERER_TYPE");
                // Example: at begin with a return-value gatherer, isOnMethodEnd is false and
                // needToRunOnMethodEnd is true, so this pass only logs and returns false, and the
                // end callback does the work.
                if (isOnMethodEnd != needToRunOnMethodEnd) {
                    // the payload is handled in the other callback
                    if (logger.isDebugEnabled()) {
                        logger.debug("this is onMethod" + (isOnMethodEnd ? "End" : "Begin") + " will run onMethod" + (isOnMethodEnd ? "Begin" : "End"));
                    }
                } else {
                    Object payload = InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, returnValue, payloadPointer);

                    //handle collections
                    if (payload != null && config.isPayloadList()) {
                        if (logger.isDebugEnabled())
                            logger.debug("payload is a collection" + payload.getClass().getName());
                        //could be a collection
                        if (payload instanceof Collection) {
                            // Each element gets its own exit and its own injected header; an empty
                            // collection creates no exit but still returns true.
                            for (Object o : (Collection) payload) {
                                createExit(o, config, btContext.getCurrentTransaction(),
                                        invokedObject, className, methodName, paramValues,
                                        thrownException, returnValue);
                            }
                            return true;
                        }
                        //or an array
                        else if (payload.getClass().isArray()) {
                            if (logger.isDebugEnabled())
                                logger.debug("payload is an array" + payload.getClass().getName());
                            // The array is read through an Object[] view and handled like the
                            // collection case.
                            Object[] payloadArray = (Object[]) payload;
                            for (Object o : payloadArray) {
                                createExit(o, config, btContext.getCurrentTransaction(),
                                        invokedObject, className, methodName, paramValues,
                                        thrownException, returnValue);
                            }
                            return true;
                        }
                        //otherwise treat it as a single payload
                        if (logger.isDebugEnabled())
                            logger.debug("payload is not a collection!");
                        // A list-marked payload that is neither a Collection nor an array gets a
                        // single exit, like a plain payload.
                        createExit(payload, config, btContext.getCurrentTransaction(), invokedObject, className, methodName, paramValues, thrownException, returnValue);
                        return true;
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("Payload is " + (payload == null ? "null" : payload.getClass().getName()));
                    }
                    //we found an outgoing call, need to create an exit...
                    createExit(payload, config, btContext.getCurrentTransaction(), invokedObject, className, methodName, paramValues, thrownException, returnValue);
                    // A null payload still gets an exit; the null is passed on to the display-name
                    // and injection steps.
                    return true;
                }
            }

        } else if (btContext.getCurrentTransaction() == null) {
            // Logging-only branches; both fall through to return false.
            if (logger.isDebugEnabled())
                logger.debug("no context, not creating exit");
        } else if (btContext.getCurrentTransaction().getCurrentExitCall() != null && logger.isDebugEnabled()) {
            logger.debug("already has an exit, not creating new");
        }
        return false;
    }

    /**
     * Create a custom xml exit
     *
     * @param context - current context
     */
    private void createExit(Object payloadObj, CustomExitConfiguration config, ICurrentTransactionContext context,
                            Object invokedObject, String className, String methodName,
                            Object[] paramValues, Throwable thrownException, Object returnValue)
    {
        if (logger.isDebugEnabled())
            logger.debug("creating exit with payload" + (payloadObj == null ? "null" : payloadObj.getClass().getName()));

        ITransactionDemarcator transactionDemarcator = TransactionMonitoringService.getTransactionDelegate();

        String displayName = getDisplayName(config, payloadObj, invokedObject, className, methodName, paramValues, thrownException, returnValue);
        // The header returned for the new external call is the value injected into the payload.
        String header = transactionDemarcator.beginExternalCall(displayName, displayName, false);


        try
        {
            // The marker is appended to the header text before injection, so a header H becomes
            // "H*donotresolve=true".
            if (config.doNotResolve())
               header += "*donotresolve=true";

            boolean injected = outgoingInterceptor.validateAndInjectCorrelationHeaderToPayload(context,
                    config.getCorrelationConfig(), payloadObj, header);
            if (logger.isDebugEnabled())
                logger.debug("correlation injected:" + injected);
        }
        finally
        {
            // Runs even if injection throws, so each external call begun here is also ended here.
            transactionDemarcator.endExternalCall(false, null);
        }
    }

    private String getDisplayName(CustomExitConfiguration config, Object payloadObj, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue)
    {
        MethodInvocationDataGathererConfig displayNameConfig = config.getDisplayNameConfig();
        // A "static" source returns the configured name unchanged, without the prefix.
        if (config.getGathererType().equals("static"))
        {
            return config.getStaticDisplayName();
        } else
        {
            String displayName;
            if (config.getGathererType().equals("payload"))
            {
                // For payload gathering, the display-name config is applied to the payload object
                // alone, with no class, method, parameters or return value.
                displayName = String.valueOf(InstrumentationPointUtil.extractObjectForMethod(payloadObj, null, null, null, null, displayNameConfig));
            } else
            {
                displayName = String.valueOf(InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, returnValue, displayNameConfig));
            }
            // String.valueOf turns a null extraction into "null"; for example, prefix "q-" and
            // gathered value "orders" give "q-orders".
            return config.getDisplayNamePrefix() != null  ? config.getDisplayNamePrefix() + displayName : displayName;
        }
    }


    public int getInterceptorId() {
        // The interceptor's ID is its ordinal in the fast-interceptor registry.
        return FastInterceptorClassRegistry.Id.CustomXMLExitInterceptor.ordinal();
    }


    @Override
    public String getName() {
        return "com.fenvetra.CustomXMLExitInterceptor";
    }


    public String getDescription() {
        return "custom.exit.XMLConfig";
    }


    public int getPriority() {
        return 6003;
    }


    /**
     * Parameters, and the return value below, must be passed because both payloads and display
     * names can be gathered from either one.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
    
    @Override
    public boolean shouldCallOnMethodEnd() {
        // The end callback is needed for return-value payloads and for calls where begin created
        // no exit.
        return true;
    }
    

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }
    


}
