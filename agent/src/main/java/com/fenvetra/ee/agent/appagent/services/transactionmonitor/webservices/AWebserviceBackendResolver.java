/*
 * Resolves web service exit calls into backend identities, using either legacy fixed rules or
 * user-supplied discovery configurations. When the configuration container reports the default
 * config as-is, identifying properties and display names come from the old_ methods, which pick
 * one of service name, URL or vendor. Otherwise the config already matched on the exit call drives
 * both, and getRuntimeValue supplies each option's value from the call's invoke info.
 * setDiscoveryConfig also recomputes a static flag that records whether any configuration uses the
 * operation name, and every resolver instance shares that flag. Subclasses provide only the vendor
 * name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AWebserviceBackendResolver extends AFastBackendResolver {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.AWebServiceBackendResolver"); //$NON-NLS-1$

    /**
     * Volatile, so a write from setDiscoveryConfig is visible to readers on other threads. Because
     * the field is static, the configuration most recently applied by any instance decides its
     * value.
     */
    private static volatile boolean needOperationForDiscovery = false;

    
    /**
     * Fixed preference order handed to generateUserFriendlyBackendName when a display name is
     * built; the first entry is a literal label and the rest are enum constant names.
     */
    private static final String[] orderedOptionList = { 
        "Configuration Name", //$NON-NLS-1$
        WebServiceExitCallConstants.SERVICE_NAME.name(),
        WebServiceExitCallConstants.OPERATION_NAME.name(),
        WebServiceExitCallConstants.SOAP_ACTION.name(),
        WebServiceExitCallConstants.VENDOR_NAME.name(),
        WebServiceExitCallConstants.TRANSPORT_URL.name()
    };
    /**
     * Has the same length as orderedOptionList and is passed alongside it; this class assigns none
     * of its elements.
     */
    private static final String[] optionPrefix = new String[orderedOptionList.length];
    
    protected AWebserviceBackendResolver() {
        // With no arguments, the resolver starts from the default Java web service discovery
        // configuration.
        this(AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_WEB_SERVICE_CONFIG());
    }

    protected AWebserviceBackendResolver(AgentBackendDiscoveryConfig backendDiscoveryConfig) {
        super(backendDiscoveryConfig);
    }

    @Override
	public boolean isInitialized() {
		return this.fastDiscoveryConfigContainer.isInitialized();
	}

    public static boolean needOperationForDiscovery() {
        return needOperationForDiscovery;
    }
    
    @Override
    public void setDiscoveryConfig(List<AgentBackendDiscoveryConfig> configs, boolean initialize) {
        super.setDiscoveryConfig(configs, initialize);
        // Computed after the superclass has replaced the container's configurations, so the scan
        // sees the new list.
        needOperationForDiscovery = determineNeedOperation(fastDiscoveryConfigContainer);
    }
    
    /**
     * Returns true as soon as any configuration either has a discovery condition on the identity
     * named "Operation" or enables a backend identity option named "Operation". The as-is default
     * always yields false. For example, with two configs where only the second enables Operation,
     * the scan passes the first and returns true at the second.
     */
    private static boolean determineNeedOperation(DiscoveryConfigContainer fastDiscoveryConfigContainer) {
    	boolean localNeedOperation = false;
    	if (!fastDiscoveryConfigContainer.isDefaultConfigAsIs()) {
        	for (AgentBackendDiscoveryConfig config : fastDiscoveryConfigContainer.getDiscoveryConfig()) {
        		if (config.hasConditions()) {
            		for (BackendDiscoveryCondition condition : config.getDiscoveryConditions()) {
            			if (condition.getIdentityName().equals("Operation")) { //$NON-NLS-1$
            				localNeedOperation = true;
            				break;
            			}
            		}
        		}
        		// The option scan is skipped when a condition has already matched.
        		if (!localNeedOperation) {
            		for (BackendIdentityOption option : config.getBackendIdentityOptions()) {
            			if (option.isEnabled() && option.getName().equals("Operation")) { //$NON-NLS-1$
            				localNeedOperation = true;
            				break;
            			}
            		}
        		}
        		if (localNeedOperation) {
        			break;
        		}
            }
        } else {
        	localNeedOperation = false;
        }
    	return localNeedOperation;
    }
    
    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        // old way
        IWebServiceInvokeInfo serviceInvokeInfo = ((WebServiceCurrentExitCall) exitCall).getServiceInfo();
        // The cache key is the service URL; when that is empty, it is the service name
        // concatenated with the vendor name, so "Svc" and "Ven" give "SvcVen". A null service name
        // becomes the text "null" in the key.
        String cacheKey = serviceInvokeInfo.getServiceURL();
        if (StringOperations.isEmpty(cacheKey)) {
            cacheKey = serviceInvokeInfo.getWebServiceName() + getVendorName();
        }
        return cacheKey;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.WEB_SERVICE;
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        // Service, URL and Vendor fall back to the "APP_NULL" placeholder when empty. Operation
        // and Soap Action return the invoke info's value unchanged, which may be null or empty.
        IWebServiceInvokeInfo serviceInvokeInfo = ((WebServiceCurrentExitCall) exitCall).getServiceInfo();
        // First check to see that if the key matches any WS specific options
        if (bio.getName().equals("Service")) { //$NON-NLS-1$
            String serviceName = serviceInvokeInfo.getWebServiceName();
            return !StringOperations.isEmpty(serviceName) ? serviceName : "APP_NULL"; //$NON-NLS-1$
        } else if (bio.getName().equals("URL")) { //$NON-NLS-1$
            String url = serviceInvokeInfo.getServiceURL();
            return !StringOperations.isEmpty(url) ? url : "APP_NULL"; //$NON-NLS-1$

        } else if (bio.getName().equals("Vendor")) { //$NON-NLS-1$
            return !StringOperations.isEmpty(getVendorName()) ? getVendorName() : "APP_NULL"; //$NON-NLS-1$
        } else if (bio.getName().equals("Operation")) { //$NON-NLS-1$
            return serviceInvokeInfo.getOperationName();
        } else if (bio.getName().equals("Soap Action")) { //$NON-NLS-1$
            return serviceInvokeInfo.getActionName();
        } else {
            // Any other option name is logged at debug level and rejected with
            // IllegalStateException, so configurations for this backend can only use these five
            // options.
            logger.debug(" Runtime value of a non supported WS Backend Identity Option requested. " + bio.getName()); //$NON-NLS-1$
            throw new IllegalStateException(" Trying to get value of a property " + bio.getName() + " which is not supported for WS backend."); //$NON-NLS-1$//$NON-NLS-2$
        }

    }
    
    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall) throws Exception {

        WebServiceCurrentExitCall webServiceCurrentExitCall = (WebServiceCurrentExitCall) exitCall;
        // The as-is default skips config matching and uses the legacy single-property scheme.
        if (fastDiscoveryConfigContainer.isDefaultConfigAsIs()) {
            return old_generateIdentifyingProperties(webServiceCurrentExitCall);
        }

        if (webServiceCurrentExitCall.getMatchedConfig() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Found matched WS config " + webServiceCurrentExitCall.getMatchedConfig().getName() + " constructing id properties."); //$NON-NLS-1$//$NON-NLS-2$
            }

            // The array is sized by the naming options of the default web service config, whatever
            // the matched config contains.
            return constructIdentifyingPropertiesMap(new String[AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_WEB_SERVICE_CONFIG().getNamingOptions().length],
                    webServiceCurrentExitCall.getMatchedConfig(), exitCall, invokedObject);
        } else {
            // A non-default configuration with no matched config on the exit call is treated as a
            // state error instead of falling back to the legacy scheme.
            throw new IllegalStateException(" No config matched for Web Service and we are trying to get identifying properties"); //$NON-NLS-1$
        }


    }

    protected Map<String, String> old_generateIdentifyingProperties(WebServiceCurrentExitCall exitCall) throws Exception {
        IWebServiceInvokeInfo serviceInvokeInfo = exitCall.getServiceInfo();
        Map<String, String> identifyingProperties = new HashMap<>();

        // first try with the service name, then the URL, then the vendor name.
        String serviceName = serviceInvokeInfo.getWebServiceName();
        if (!StringOperations.isEmpty(serviceName)) {

            identifyingProperties.put(EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME),
                    StringOperations.cropString(serviceName, 50));

        } else {
            String url = serviceInvokeInfo.getServiceURL();
            if (!StringOperations.isEmpty(url)) {

                identifyingProperties.put(EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL),
                        StringOperations.cropString(url, 100));
            } else {


                // The vendor entry is added even when the vendor name itself is empty.
                identifyingProperties.put(EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.VENDOR_NAME, WebServiceExitCallConstants.VENDOR_NAME),
                        StringOperations.cropString(getVendorName(), 50));
            }

        }
        return identifyingProperties;
    }
    
    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall, Map<String, String> identifyingProperties, Map<String, String> metaData) {
        
        WebServiceCurrentExitCall webServiceCurrentExitCall = (WebServiceCurrentExitCall) exitCall;
        String displayName = null;
        // Legacy display names are derived from the properties built by
        // old_generateIdentifyingProperties.
        if(fastDiscoveryConfigContainer.isDefaultConfigAsIs()){
            return old_generateDisplayName(identifyingProperties, metaData);
        }
        // With no matched config, the display name stays null.
        if (webServiceCurrentExitCall.getMatchedConfig() != null) {

            // A matched config with no identifying properties is named after the config itself.
            if (identifyingProperties == null || identifyingProperties.isEmpty()) {
                displayName = webServiceCurrentExitCall.getMatchedConfig().getName();
            } else {
                displayName = generateUserFriendlyBackendName(orderedOptionList,optionPrefix, identifyingProperties, webServiceCurrentExitCall.getMatchedConfig());
            }
        }
        return displayName;
    }

    /**
     * Follows the legacy property order: the SERVICE_NAME entry, then the TRANSPORT_URL entry,
     * then the vendor name, which is read from the subclass rather than from the map. The map must
     * be non-null here.
     */
    protected String old_generateDisplayName(Map<String, String> identifyingProperties, Map<String, String> metaData) {
        String displayName = identifyingProperties.get(EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME));
        if (StringOperations.isEmpty(displayName)) {
            displayName = identifyingProperties.get(EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL));
            if (StringOperations.isEmpty(displayName)) {
                displayName = getVendorName();
            }

        }
        return displayName;
    }

    /**
     * Supplies the vendor text used in cache keys, in the Vendor option and in the legacy
     * fallbacks; only getRuntimeValue maps an empty value to APP_NULL.
     */
    protected abstract String getVendorName();

}
