/*
 * Extends JMS backend resolution for MQ destinations by adding host, port and major version to the
 * identity. These extra values come from the injected MQReflector, which reads them from the
 * invoked destination object and the class loader that MQHostResolverHelper returns for it. On the
 * default-config path, old_generateIdentifyingProperties builds a fixed map and the backend is
 * named vendor-destination. Otherwise the matched user config drives both the map and the name.
 * Instances come from injection with the default MQ discovery config, not from the parent's shared
 * instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.JMSHostResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.MQReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * <p>
 * <p/>
 * Resolves the MQ queue name for queue manager implementations in Java.
 */
@Singleton
public class MQHostResolver extends JMSHostResolver
{
    /**
     * Logger
     */

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.MQHostResolver");

    /**
     * Plays the same role as the parent's list, extended with host, port and major version. This
     * field hides the parent's, so generateDisplayName here passes the seven-entry list.
     */
    private static final String orderedOptionList[] = {
            "Configuration Name",
            JMSExitCallConstants.VENDOR.name(),
            JMSExitCallConstants.DESTINATION_NAME.name(),
            JMSExitCallConstants.DESTINATION_TYPE.name(),
            JMSExitCallConstants.HOST.name(),
            JMSExitCallConstants.PORT.name(),
            JMSExitCallConstants.MAJOR_VERSION.name()
    };

    /**
     * Parallel to orderedOptionList, so it has seven slots.
     */
    private static final String[] optionPrefix = new String[orderedOptionList.length];

    /**
     * Reflection helper that reads MQ details from the destination object; it is set once in the
     * constructor and used by every lookup.
     */
    private final MQReflector reflector;

    @Inject
    public MQHostResolver(MQReflector reflector)
    {
        // The base class is built with the default MQ config instead of the JMS one, so
        // fastDiscoveryConfigContainer reflects MQ settings.
        super(AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_MQ_CONFIG());
        this.reflector = reflector;
    }

    @Override
    public boolean isInitialized()
    {
        return fastDiscoveryConfigContainer.isInitialized();
    }

    /**
     * Returns the runtime value of the given identity option, expected to be the same as the one returned by
     * generateIdentifyingProperties.
     */
    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject)
    {
        JMSCurrentExitCall jmsExitCall = (JMSCurrentExitCall) exitCall;
        Object messageDestinationObj = invokedObject;
        // The class loader is taken before any branch, so invokedObject must be non-null even for
        // options that never use it.
        ClassLoader loader = MQHostResolverHelper.getClassLoader(messageDestinationObj);
        if (bio.getName().equals("Destination"))
        {
            String destination = jmsExitCall.getDestinationName();
            return !StringOperations.isEmpty(destination) ? destination : "APP_NULL";
        }
        else if (bio.getName().equals("DestinationType"))
        {
            String destinationType = jmsExitCall.getType().toString();
            return !StringOperations.isEmpty(destinationType) ? destinationType : "APP_NULL";
        }
        else if (bio.getName().equals("Host"))
        {
            // A reflection failure for host, port or version is logged as a warning and returns
            // null, which is distinct from the APP_NULL returned for an empty value.
            try
            {
                String hostName = reflector.getHostName(messageDestinationObj, loader);
                return StringOperations.isNotEmpty(hostName) ? hostName : "APP_NULL";
            }
            catch (Exception ex)
            {
                logger.warn("Exception getting MQ Host", ex);
                return null;
            }
        }
        else if (bio.getName().equals("Port"))
        {
            try
            {
                String port = reflector.getPort(messageDestinationObj, loader);
                return StringOperations.isNotEmpty(port) ? port : "APP_NULL";
            }
            catch (Exception ex)
            {
                logger.warn("Exception getting MQ Port", ex);
                return null;
            }

        }
        else if (bio.getName().equals("Major Version"))
        {
            try
            {
                // The version lookup needs only the class loader, not the destination object.
                return !StringOperations.isEmpty(reflector.getVersion(
                        loader)) ? reflector.getVersion(loader) : "APP_NULL";
            }
            catch (Exception ex)
            {
                logger.warn("Exception getting MQ Version", ex);
                return null;
            }

        }
        else if (bio.getName().equals("Vendor"))
        {
            return !StringOperations.isEmpty(jmsExitCall.getVendorName()) ? jmsExitCall.getVendorName() : "APP_NULL";
        }

        else
        {
            // Unsupported option names throw, the same way the parent does.
            String message = " Trying to get value of a property " + bio.getName() + " which is not supported for MQ backend.";
            if (logger.isDebugEnabled())
            {
                logger.debug(message);
            }
            throw new IllegalStateException(message);
        }
    }


    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.JMSHostResolver#getOldFashionedCacheKey(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall, java.lang.Object)
     */
    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject)
    {
        // Unlike the parent's destination-plus-vendor key, this key is just the destination name
        // that the reflector reads from the invoked object.
        return reflector.getMQDestinationName(invokedObject);
    }

    /**
     * With the default configuration, the identifying properties of a MQ backend are:
     * 1. MQ Destination Name
     * 2. Host Name
     * 3. Port
     * 4. Major Version
     * 5. Vendor
     * 6. Destination Type
     * <p/>
     * The identification properties are named as per the enum constants.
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
        // Default config unchanged: the fixed MQ map is built without consulting a matched config.
        if (fastDiscoveryConfigContainer.isDefaultConfigAsIs())
        {
            // Generate properties as before. Details that cannot be found are left out
            // by old_generateIdentifyingProperties.
            if (logger.isDebugEnabled())
            {
                logger.debug(" Using default configuration to generate old style identification properties.");
            }
            return old_generateIdentifyingProperties(invokedObject, exitCall);
        }
        else
        {
            if (jmsExitCall.getMatchedConfig() != null)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(" Using user defined configuration " + jmsExitCall.getMatchedConfig().getName()
                            + " to generate identification properties.");
                }
                // The result array is sized from the default MQ config's naming options, not the
                // JMS ones.
                return constructIdentifyingPropertiesMap(
                        new String[AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_MQ_CONFIG().getNamingOptions().length],
                        jmsExitCall.getMatchedConfig(), exitCall, invokedObject);
            }
            else
            {
                // Without a matched config there is nothing to build from.
                throw new IllegalStateException(" No config matched for JMS and we are trying to get identifying properties");
            }

        }
    }

    /**
     * The destination lookup sits outside the try, so a failure there propagates to the caller.
     * Host, port and version share one try, so the first failure skips the rest. For example, if
     * getPort throws, the map keeps destination and host but has no port or version. Vendor and
     * type are added whenever the destination lookup succeeds.
     */
    protected Map<String, String> old_generateIdentifyingProperties(Object invokedObject, CurrentExitCall exitCall) throws Exception
    {
        Map<String, String> identifyingProperties = new HashMap<String, String>();

        identifyingProperties.put(EnumHelper.
                getName(JMSExitCallConstants.DESTINATION_NAME,
                        JMSExitCallConstants.DESTINATION_NAME), reflector.getMQDestinationName(invokedObject));

        Object messageDestinationObj = invokedObject;
        // This is the same loader that getRuntimeValue uses, so both paths reflect through the
        // destination's own loader.
        ClassLoader loader = MQHostResolverHelper.getClassLoader(messageDestinationObj);

        try
        {
            identifyingProperties.put(EnumHelper.getName(JMSExitCallConstants.HOST,
                    JMSExitCallConstants.HOST), reflector.getHostName(messageDestinationObj, loader));
            identifyingProperties.put(EnumHelper.getName(JMSExitCallConstants.PORT,
                    JMSExitCallConstants.PORT), reflector.getPort(messageDestinationObj, loader));
            identifyingProperties.put(EnumHelper.getName(JMSExitCallConstants.MAJOR_VERSION,
                    JMSExitCallConstants.MAJOR_VERSION), reflector.getVersion(loader));


        }
        catch (Exception e)
        {
            // "not a big deal" if there is an exception. The remaining host details are then
            // simply left out of the properties.
            logger.warn("Error in extracting info from MQEnvironment class ", e);
        }


        JMSCurrentExitCall jmsExitCall = (JMSCurrentExitCall) exitCall;
        identifyingProperties.put(EnumHelper.getName(JMSExitCallConstants.VENDOR,
                JMSExitCallConstants.VENDOR), jmsExitCall.getVendorName());
        // The type is stored through EnumHelper.getName with no UNKNOWN substitution or cropping,
        // unlike the parent's default map.
        identifyingProperties.put(EnumHelper.getName(JMSExitCallConstants.DESTINATION_TYPE,
                JMSExitCallConstants.DESTINATION_TYPE), EnumHelper.getName(jmsExitCall.getType(), jmsExitCall.getType()));
        if (logger.isDebugEnabled())
        {
            logger.debug("Setting MQ backend identification Properties: values \n" + identifyingProperties);
        }
        return identifyingProperties;
    }


    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties , Map<String,String> metaData)
    {
        JMSCurrentExitCall jmsExitCall = (JMSCurrentExitCall) exitCall;
        // The matched config is read once and reused by both checks below.
        AgentBackendDiscoveryConfig matchedConfig = jmsExitCall.getMatchedConfig();
        String displayName = jmsExitCall.getVendorName();
        if (this.fastDiscoveryConfigContainer.isDefaultConfigAsIs())
        {
            // For example, vendor "X" and a stored destination "orders" give "X-orders".
            return jmsExitCall.getVendorName() + "-" + identifyingProperties.get(EnumHelper
                    .getNameForEnumConstant(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
        }
        else
        {
            if (matchedConfig != null)
            {
                // With a non-empty map, the name comes from the seven-entry option list and the
                // config; with a null or empty map, the config's own name is used.
                if (identifyingProperties != null && !identifyingProperties.isEmpty())
                {

                    displayName = generateUserFriendlyBackendName(orderedOptionList,
                            optionPrefix, identifyingProperties,
                            matchedConfig);
                }
                else
                {
                    displayName = matchedConfig.getName();
                }

            }
        }
        return displayName;
    }
}
