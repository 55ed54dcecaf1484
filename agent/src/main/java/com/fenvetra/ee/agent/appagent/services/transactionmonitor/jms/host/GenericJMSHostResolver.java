/*
 * Resolves a backend identity and display name for a JMS exit call from its destination name,
 * destination type and vendor. Discovery configurations sit in one static volatile container
 * shared by all instances and swapped whole by setDiscoveryConfigStatic. identifyBackendHost sets
 * the exit point context, takes either the unchanged default config or a matched one, and stores
 * the match and cache key per instance. For a non-default config, generateIdentifyingProperties
 * and generateDisplayName depend on that having run first on the same instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HostInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ABackendResolver;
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
import java.util.List;
import java.util.Map;

public class GenericJMSHostResolver extends ABackendResolver {


	/**
	 * Limit given to StringOperations.cropString for destination name and type in the default
	 * identifying properties; the vendor is not cropped.
	 */
	public static final int IDENTIFYING_PROPERTY_CROP_LENGTH = 50;

	/**
	 * Volatile and replaced as a whole, so readers in any thread see the latest container set by
	 * setDiscoveryConfigStatic.
	 */
	private static volatile AFastBackendResolver.DiscoveryConfigContainer discoveryConfigContainer = AFastBackendResolver.DEFAULT_DISCOVERY_CONTAINER;

	private AgentBackendDiscoveryConfig matchedConfig = null;
	private String cacheKey;
	
	/**
	 * Labels passed with optionPrefix to generateUserFriendlyBackendName; the two arrays have the
	 * same length.
	 */
	private static final String[] orderedOptionList = new String[] { "Configuration Name",
																	JMSExitCallConstants.VENDOR.name(),
                                                                   JMSExitCallConstants.DESTINATION_NAME.name(),
                                                                   JMSExitCallConstants.DESTINATION_TYPE.name()
    };
	
//Hooks into the BEName computing..
	private final static String[] optionPrefix = new String[orderedOptionList.length];
	
	IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.GenericJMSHostResolver");
    /**
     * Read without a null check by every method except the constructors, so it must be set before
     * resolution.
     */
    protected JMSCurrentExitCall jmsExitCall = null;

    /**
     * Sets the context to the destination name; identifyBackendHost later sets its argument's
     * context to destination plus vendor.
     */
    public GenericJMSHostResolver( MethodExecutionEnvironment methodExecutionEnvironment, JMSCurrentExitCall jmsExiCall){
        super(methodExecutionEnvironment);
        this.jmsExitCall = jmsExiCall;
        if(jmsExiCall != null){
            jmsExiCall.setExitPointContext(jmsExiCall.getDestinationName());
        }
    }

	public GenericJMSHostResolver(JMSCurrentExitCall jmsExiCall) {
		this.jmsExitCall = jmsExiCall;
	}

	/**
	 * Affects all instances at once. The stored isDefaultConfigAsIs flag, computed against the
	 * default JMS config, selects the default branches in identifyBackendHost,
	 * generateIdentifyingProperties and generateDisplayName.
	 */
	public static void setDiscoveryConfigStatic(List<AgentBackendDiscoveryConfig> agentBackendDiscoveryConfigs, boolean isValid) {
		discoveryConfigContainer = new AFastBackendResolver.DiscoveryConfigContainer(isValid, agentBackendDiscoveryConfigs, isDefaultConfigAsIs(agentBackendDiscoveryConfigs, AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_JMS_CONFIG()));
	}

	@Override
	public boolean isInitialized(){
		return discoveryConfigContainer.isInitialized();
	}
	
	/**
	 * Supports only the option names "Destination", "DestinationType" and "Vendor"; an empty value
	 * becomes the marker "APP_NULL", e.g. for an empty destination name. Any other name is logged
	 * and rejected with IllegalStateException.
	 */
	@Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        //Destination
        if (bio.getName().equals("Destination")){
            String destination = jmsExitCall.getDestinationName();
            return !StringOperations.isEmpty(destination) ? destination : "APP_NULL";
        }
        //Destination Type
        else if (bio.getName().equals("DestinationType")){
            String destinationType = jmsExitCall.getType().toString();
            return !StringOperations.isEmpty(destinationType) ? destinationType : "APP_NULL";
        }
        //VENDOR
        else if(bio.getName().equals("Vendor")){
            return !StringOperations.isEmpty(jmsExitCall.getVendorName()) ? jmsExitCall.getVendorName() : "APP_NULL";
        }

        logger.debug(" Runtime value of a non supported JMS Backend Identity Option requested. " + bio.getName());
        throw new IllegalStateException(" Trying to get value of a property " + bio.getName() + " which is not supported for JMS backend.");
    }

    @Override
	public HostInfo identifyBackendHost(CurrentExitCall exitCall) {
		try {
                // Concatenates without a separator, e.g. destination "q1" and vendor "v1" give
                // "q1v1"; a null part appears as the text "null". This string is the context and,
                // on the default path, the cache key.
                String destinationName_VendorName = jmsExitCall.getDestinationName() + jmsExitCall.getVendorName();
                exitCall.setExitPointContext(destinationName_VendorName);
                // No configuration list, or an empty one, ends resolution with a warning and a
                // null host.
                if (discoveryConfigContainer.getDiscoveryConfig() == null || discoveryConfigContainer.getDiscoveryConfig().isEmpty()) {
					logger.warn("Illegal State : no configurations defined for " + exitCall.getExitType().name()) ;
					return null;
				}
			// The unchanged default uses its first entry without matching, and leaves this
			// instance's matchedConfig as it was.
			if(discoveryConfigContainer.isDefaultConfigAsIs()){
				exitCall.setMatchedConfig(discoveryConfigContainer.getDiscoveryConfig().get(0));
				return getBackendInfo(exitCall, destinationName_VendorName);
			}
			// The inputs array is sized from the default JMS config's naming options and shared
			// between getMatchedConfig and getCacheKey, so both see the same slots.
			String[] inputs = new String[AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_JMS_CONFIG().getNamingOptions().length];
			matchedConfig = getMatchedConfig(discoveryConfigContainer.getDiscoveryConfig(), inputs, exitCall ,methodExecutionEnvironment.getInvokedObject());
			cacheKey = getCacheKey(matchedConfig, inputs, exitCall ,methodExecutionEnvironment.getInvokedObject());
			exitCall.setMatchedConfig(matchedConfig);
			return getBackendInfo(exitCall, cacheKey);
		} catch (Exception e) {
			logger.error("Couldn't resolve JMS host", e);
			return null;
		}
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.JMS;
	}	
	
	@Override
	protected Map<String, String> generateIdentifyingProperties(CurrentExitCall exitCall) throws Exception {
		// Default branch: three entries keyed by the display names of DESTINATION_NAME,
		// DESTINATION_TYPE and VENDOR. A null destination becomes "" and a null type becomes
		// UNKNOWN before cropping, so a 60-character destination name goes to cropString with
		// limit 50.
		if(discoveryConfigContainer.isDefaultConfigAsIs()){
			if(logger.isDebugEnabled())
				logger.debug(" Generating default identification properties.");
			Map<String, String> defaultIdentifyingProperties = new HashMap<String, String>();
			String destinationName = jmsExitCall.getDestinationName();
			if(destinationName == null){
				destinationName = "";
			}
			defaultIdentifyingProperties.put(EnumHelper.getNameForEnumConstant(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME) ,  StringOperations.cropString(destinationName, IDENTIFYING_PROPERTY_CROP_LENGTH));
			MessageDestinationType type = jmsExitCall.getType();
			if(type == null){
				type = MessageDestinationType.UNKNOWN;
			}
			defaultIdentifyingProperties.put(EnumHelper.getNameForEnumConstant(JMSExitCallConstants.DESTINATION_TYPE ,JMSExitCallConstants.DESTINATION_TYPE), StringOperations.cropString(EnumHelper.getName(type ,type), IDENTIFYING_PROPERTY_CROP_LENGTH));
            defaultIdentifyingProperties.put(EnumHelper.getNameForEnumConstant(JMSExitCallConstants.VENDOR ,JMSExitCallConstants.VENDOR), jmsExitCall.getVendorName());
			return defaultIdentifyingProperties;
		}else if(matchedConfig != null){
			if(logger.isDebugEnabled())
				logger.debug(" Generating identification properties as per the matched config."  + matchedConfig.getName());
			return constructIdentifyingPropertiesMap(new String[AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_JMS_CONFIG().getNamingOptions().length],matchedConfig, exitCall, methodExecutionEnvironment.getInvokedObject());
		}else{
			// Reached when the config is not the unchanged default and identifyBackendHost has not
			// stored a match on this instance.
			throw new IllegalStateException(" No config matched for JMS and we are trying to get identifying properties");
		}
		
	}

	@Override
	protected String generateDisplayName(Map<String, String> identifyingProperties, Map<String, String> metaData) {
		//Default name
		String displayName = jmsExitCall.getVendorName();
		// Default config: vendor, a dash, then the stored destination name, e.g. "v1-q1".
		if (discoveryConfigContainer.isDefaultConfigAsIs()){
            return jmsExitCall.getVendorName() + "-" + identifyingProperties.get(EnumHelper.getNameForEnumConstant(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
		}else if (matchedConfig != null){	
			// A matched config with no identifying properties falls back to the config's name;
			// with no match and no default config, the vendor name is returned.
			if(identifyingProperties == null || identifyingProperties.isEmpty()) {
				displayName = matchedConfig.getName();
			}
			else {
				displayName = generateUserFriendlyBackendName(orderedOptionList, optionPrefix, identifyingProperties, matchedConfig);
			}
		}
		return displayName;
	}
	

}
