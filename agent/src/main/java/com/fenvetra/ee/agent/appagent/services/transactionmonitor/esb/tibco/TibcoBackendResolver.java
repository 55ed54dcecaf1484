/*
 * Identifies the JMS backend for a Tibco send. The constructor reads the send subject from the
 * first argument of the intercepted call and keeps it as the destination name. Every overridden
 * hook builds the backend identity from that one field, so each resolver describes only the call
 * it was built from.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.tibco;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HostInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ABackendResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.Map;

public class TibcoBackendResolver extends ABackendResolver {

    public static final String TIBCO_VENDOR_NAME = "Tibco";

    IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.TibcoBackendResolver");

    /**
     * Kept as the destination whenever the constructor cannot read the send subject, so backends
     * still register under a fixed name.
     */
    private String destinationName = "Unresolved Tibco Destination";

    /**
     * Name of the getter method to get the subject on which messages are sent.
     */
    public static final String GET_SEND_SUBJECT_METHOD = "getSendSubject";

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        if (logger.isTraceEnabled()) {
            logger.trace(" Get runtime value is not supported for this backend resolver.");
        }
        return null;
    }

    public TibcoBackendResolver(MethodExecutionEnvironment methodExecutionEnvironment) {
        super(methodExecutionEnvironment);
        // The subject getter is called reflectively on the first parameter. A missing parameter or
        // a non-String result is logged and leaves the default name in place. A getter that
        // returns null replaces the name with null.
        try {
            destinationName = (String) ReflectionUtility.invokeSimpleGetter(methodExecutionEnvironment.getParamValues()[0], GET_SEND_SUBJECT_METHOD);
            // The resolved name is also set as the current exit call's exit point context.
            TransactionMonitoringService.getTransactionMonitor().getCurrentExitCall().setExitPointContext(destinationName);
            if (logger.isDebugEnabled()) {
                logger.debug("Destination name resolved " + destinationName);
            }
        } catch (Exception e) {
            logger.warn("Error getting destination name", e);
        }
    }

    @Override
    public HostInfo identifyBackendHost(CurrentExitCall currentExitCall) {
        try {

            //Name should be unique and hence we have appended vendor name.
            String destinationName_VendorName = destinationName + TIBCO_VENDOR_NAME;
            // For a subject "orders.new" the key passed on is "orders.newTibco"; any exception is
            // logged and yields a null host.
            return getBackendInfo(currentExitCall, destinationName_VendorName);
        } catch (Exception e) {
            logger.error("Couldn't resolve Tibco host", e);
            return null;
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(CurrentExitCall exitCall) throws Exception {
        Map<String, String> identifyingProperties = new HashMap<String, String>();
        // Both values are cropped to 50 characters, and the destination type is always reported as
        // TOPIC regardless of the actual destination.
        identifyingProperties.put(JMSExitCallConstants.DESTINATION_NAME.name(), StringOperations.cropString(destinationName, 50));
        identifyingProperties.put(JMSExitCallConstants.DESTINATION_TYPE.name(), StringOperations.cropString(MessageDestinationType.TOPIC.name(), 50));
        identifyingProperties.put(JMSExitCallConstants.VENDOR.name(), TIBCO_VENDOR_NAME);
        return identifyingProperties;
    }

    @Override
    protected String generateDisplayName(Map<String, String> identifyingProperties, Map<String, String> metaData) {
        // Reads the cropped name back from the map, so a subject "orders.new" is displayed as
        // "Tibco-orders.new".
        return "Tibco-" + identifyingProperties.get(JMSExitCallConstants.DESTINATION_NAME.name());
    }
}
