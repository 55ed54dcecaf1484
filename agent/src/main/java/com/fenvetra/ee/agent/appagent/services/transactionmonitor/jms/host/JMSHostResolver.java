/*
 * Builds the identity of a JMS backend from a JMS exit call: a map of identifying properties, a
 * display name, the runtime value of one identity option, and a plain cache key. It extends
 * AFastBackendResolver, which supplies fastDiscoveryConfigContainer and the helpers
 * constructIdentifyingPropertiesMap and generateUserFriendlyBackendName. The exit-call methods
 * first cast the call to JMSCurrentExitCall, then branch on whether the default config is used
 * unchanged. If it is, the map holds destination name, type and vendor, and the display name joins
 * vendor and destination. Otherwise the call's matched config drives both. One shared instance is
 * exposed through getInstance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSCurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.Map;

/**
 * <p/>
 * This class is used to create the identification properties and display name for JMS backend, which in this
 * implementation
 * is basically the destination for the message.
 */
public class JMSHostResolver extends AFastBackendResolver
{
    /**
     * Length passed to cropString for the destination name and type in the default
     * identifying-property map.
     */
    public static final int IDENTIFYING_PROPERTY_CROP_LENGTH = 50;

    /**
     * Option names in the order handed to generateUserFriendlyBackendName when a matched config
     * builds the display name; the first entry is a literal and the rest are enum constant names.
     */
    private static final String orderedOptionList[] = {
            "Configuration Name",
            JMSExitCallConstants.VENDOR.name(),
            JMSExitCallConstants.DESTINATION_NAME.name(),
            JMSExitCallConstants.DESTINATION_TYPE.name()
    };
    /**
     * Same length as orderedOptionList, so index i in one array lines up with index i in the other
     * when both are passed together.
     */
    private static final String[] optionPrefix = new String[orderedOptionList.length];

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.JMSHostResolver");
    /**
     * Singleton
     */
    private static final JMSHostResolver _instance = new JMSHostResolver();


    /**
     * Builds the resolver with the default JMS discovery config; the other constructor lets a
     * subclass such as MQHostResolver supply its own.
     */
    protected JMSHostResolver()
    {
        this(AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_JMS_CONFIG());
    }

    protected JMSHostResolver(AgentBackendDiscoveryConfig backendDiscoveryConfig)
    {
        super(backendDiscoveryConfig);
    }

    public static JMSHostResolver getInstance()
    {
        return _instance;
    }

    /**
     * Readiness depends only on the config container held by the base class.
     */
    @Override
    public boolean isInitialized()
    {
        return this.fastDiscoveryConfigContainer.isInitialized();
    }

    /**
     * Returns the runtime value of the given identity option (destination, destination type or vendor),
     * expected to be the same as the one returned by generateIdentifyingProperties.
     */
    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject)
    {
        // The cast requires callers to pass a JMSCurrentExitCall; any other CurrentExitCall type
        // fails with ClassCastException.
        JMSCurrentExitCall jmsExitCall = (JMSCurrentExitCall) exitCall;
        // Options are matched by exact, case-sensitive name. A value that StringOperations treats
        // as empty is returned as the literal APP_NULL instead.
        if (bio.getName().equals("Destination"))
        {
            String destination = jmsExitCall.getDestinationName();
            return StringOperations.isNotEmpty(destination) ? destination : "APP_NULL";
        }
        else if (bio.getName().equals("DestinationType"))
        {
            // The type is read with toString() directly, so this branch requires the exit call to
            // carry a non-null type.
            String destinationType = jmsExitCall.getType().toString();
            return StringOperations.isNotEmpty(destinationType) ? destinationType : "APP_NULL";
        }
        else if (bio.getName().equals("Vendor"))
        {
            return (StringOperations.isNotEmpty(jmsExitCall.getVendorName())) ? jmsExitCall.getVendorName() : "APP_NULL";
        }
        else
        {
            // Any other option name is a caller error. It is logged at debug level and thrown as
            // IllegalStateException rather than answered with a made-up value.
            String message = " Trying to get value of a property " + bio.getName() + " which is not supported for JMS backend.";
            if (logger.isDebugEnabled())
            {
                logger.debug(message);
            }
            throw new IllegalStateException(message);
        }
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject)
    {
        JMSCurrentExitCall jmsExitCall = (JMSCurrentExitCall) exitCall;
        // Plain concatenation with no separator, so a null part appears as the text null. For
        // example, destination "orders" and vendor "X" give "ordersX".
        String destinationName_VendorName = jmsExitCall.getDestinationName() + jmsExitCall.getVendorName();
        return destinationName_VendorName;
    }

    /**
     * Tells the base class which exit-point kind these backends belong to.
     */
    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.JMS;
    }

    /**
     * With the default configuration, the identifying properties are the destination name, the destination type
     * and the vendor, named as per the JMSExitCallConstants enum constants.
     * Otherwise they are built from the matched config.
     */
    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject,
                                                                String className,
                                                                String methodName,
                                                                Object[] paramValues,
                                                                Throwable thrownException,
                                                                Object returnValue, CurrentExitCall exitCall)
            throws Exception
    {
        JMSCurrentExitCall jmsExitCall = (JMSCurrentExitCall) exitCall;
        // Default config unchanged: the map is built directly from the exit call, and no matched
        // config is consulted.
        if (fastDiscoveryConfigContainer.isDefaultConfigAsIs())
        {
            // Old style
            if (logger.isDebugEnabled())
            {
                logger.debug(" Generating default identification properties.");
            }
            Map<String, String> defaultIdentifyingProperties = new HashMap<String, String>();
            //Handle Destination Name
            String destinationName = jmsExitCall.getDestinationName();
            // A missing name becomes an empty string, so the map stores text rather than null; the
            // value is then passed through cropString with IDENTIFYING_PROPERTY_CROP_LENGTH (50).
            if(destinationName == null)
            {
                destinationName = "";
            }
            // Crop here itself.
            defaultIdentifyingProperties.put(
                    EnumHelper.getNameForEnumConstant(
                            JMSExitCallConstants.DESTINATION_NAME,
                            JMSExitCallConstants.DESTINATION_NAME),
                    StringOperations
                            .cropString(destinationName, IDENTIFYING_PROPERTY_CROP_LENGTH));

            //Handle Type
            MessageDestinationType type = jmsExitCall.getType();
            // A missing type is recorded as UNKNOWN, so the type entry is still filled and then
            // cropped like the name.
            if(type == null)
            {
                type = MessageDestinationType.UNKNOWN;
            }
            defaultIdentifyingProperties.put(EnumHelper.getNameForEnumConstant(
                    JMSExitCallConstants.DESTINATION_TYPE,
                    JMSExitCallConstants.DESTINATION_TYPE),
                                             StringOperations.cropString(EnumHelper.getName(type, type), IDENTIFYING_PROPERTY_CROP_LENGTH));
            //Handle Vendor
            // Provided by each extension
            defaultIdentifyingProperties.put(EnumHelper.getNameForEnumConstant(
                    JMSExitCallConstants.VENDOR,
                    JMSExitCallConstants.VENDOR),
                                             jmsExitCall.getVendorName());
            // Three entries are put: destination name, destination type and vendor. The vendor
            // value is stored as returned, with no null check or cropping.
            return defaultIdentifyingProperties;
        }
        else
        {
            // The user-config path needs the config that matched this call, and the result array
            // is sized from the default JMS config's naming options. Without a matched config
            // there is nothing to build from, so IllegalStateException is thrown.
            if (jmsExitCall.getMatchedConfig() != null)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(" Generating identification properties as per the matched config." +
                            jmsExitCall.getMatchedConfig().getName());
                }
                return constructIdentifyingPropertiesMap(
                        new String[AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_JMS_CONFIG().getNamingOptions().length],
                        jmsExitCall.getMatchedConfig(), exitCall,  invokedObject);
            }
            else
            {
                // should not come here
                throw new IllegalStateException(" No config matched for JMS and we are " +
                        "trying to get identifying properties");
            }

        }
    }

    /**
     * Generates a JMS BackendName.
     * - If discovered via default config, returns vendor + "-" + destination
     * - If config was matched, returns a name built from the identifying properties, or the config name.
     */
    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties , Map<String,String> metaData)
    {
        JMSCurrentExitCall jmsExitCall = (JMSCurrentExitCall) exitCall;
        // The vendor name is the result when a non-default config has no matched config.
        String displayName = jmsExitCall.getVendorName();
        if (this.fastDiscoveryConfigContainer.isDefaultConfigAsIs())
        {
            // The destination is read back from the map, so it is the cropped value, or empty if
            // the call had none. For example, vendor "X" and destination "orders" give "X-orders".
            return jmsExitCall.getVendorName() + "-" + identifyingProperties.get(EnumHelper
                    .getNameForEnumConstant(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
        }
        else
        {
            if (jmsExitCall.getMatchedConfig() != null)
            {
                // With a non-empty map, the name is assembled from orderedOptionList and the
                // matched config; with a null or empty map, the config's own name is used.
                if (identifyingProperties != null && !identifyingProperties.isEmpty())
                {
                    displayName = generateUserFriendlyBackendName(orderedOptionList, optionPrefix,
                            identifyingProperties,
                            jmsExitCall.getMatchedConfig());
                }
                else
                {
                    displayName = jmsExitCall.getMatchedConfig().getName();
                }

            }
        }
        return displayName;
    }
}
