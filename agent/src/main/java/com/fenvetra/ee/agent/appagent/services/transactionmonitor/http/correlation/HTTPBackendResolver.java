/*
 * Decides how an outgoing HTTP call is identified and named as a backend, through one shared
 * instance built over the default HTTP discovery config. Most choices follow one priority: a
 * matched custom HTTP backend first, then the first-N URL segment setting, then the last-N
 * setting, then either the plain host and port or, when a discovery config was matched, that
 * config's naming options. getOldFashionedCacheKey, generateIdentifyingProperties and
 * old_generateDisplayName each apply the custom, segment and host-port steps in that order, so
 * changing one usually needs the same change in the others. Segment counts and the host-length
 * limit are read from the transaction monitor on each call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomBackendMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPExitCallConstants;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.Map;

public class HTTPBackendResolver extends AFastBackendResolver {

    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.HTTPBackendResolver");
    
    private static final String []orderedOptionList = {"Configuration Name",
						                        		EnumHelper.getNameForEnumConstant(HTTPExitCallConstants.HOST, HTTPExitCallConstants.HOST),
								                        EnumHelper.getNameForEnumConstant(HTTPExitCallConstants.PORT, HTTPExitCallConstants.PORT),
								                        EnumHelper.getNameForEnumConstant(HTTPExitCallConstants.URI, HTTPExitCallConstants.URI),
								                        EnumHelper.getNameForEnumConstant(HTTPExitCallConstants.QUERY_STRING, HTTPExitCallConstants.QUERY_STRING)};
    
    private static final String [] optionPrefix = {null, "http://", ":", "/", "?"};
    
	/**
	 * Created eagerly when the class loads, so every getInstance call returns this same object.
	 */
	private static final HTTPBackendResolver _instance = new HTTPBackendResolver();
	
	private HTTPBackendResolver() {
		super(AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_HTTP_CONFIG());
	}
	
	public static HTTPBackendResolver getInstance() {
		return _instance;
	}
	
    public boolean isInitialized() {
        return fastDiscoveryConfigContainer.isInitialized();
    }

    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    /**
     * Maps an identity option to the call's matching field by its exact name. A value that
     * StringOperations.isEmpty reports as empty becomes the text APP_NULL, so the option still
     * yields a value. Any other option name is logged at debug level and raises
     * IllegalStateException. The cast requires the exit call to be an HTTPCurrentExitCall.
     */
    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        HTTPCurrentExitCall httpCurrentExitCall = (HTTPCurrentExitCall) exitCall;
    	if (bio.getName().equals("URL")) {
    		String url = httpCurrentExitCall.getUrl();
            return !StringOperations.isEmpty(url) ? url : "APP_NULL";
        } else if  (bio.getName().equals("Host")) {
            String host = httpCurrentExitCall.getHost();
            return !StringOperations.isEmpty(host) ? host : "APP_NULL";
        } else if (bio.getName().equals("Port")) {
            String port = httpCurrentExitCall.getPort();
            return !StringOperations.isEmpty(port) ? port : "APP_NULL";
        } else if (bio.getName().equals("Query String")) {
            String query = httpCurrentExitCall.getQuery();
            return !StringOperations.isEmpty(query) ? query : "APP_NULL";
        } else {
            logger.debug(" Runtime value of a non supported HTTP Backend Identity Option requested. " + bio.getName());
            throw new IllegalStateException(" Trying to get value of a property " + bio.getName() + " which is not supported for HTTP backend.");
        }
    }

    /**
     * After a custom backend match, the first count above zero wins: with first-N set to 2 and
     * last-N set to 3, only the first two URL segments are used. With no custom match and neither
     * count set, the key falls back to the host-and-port string.
     */
    @Override
	public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
    	HTTPCurrentExitCall httpCurrentExitCall = (HTTPCurrentExitCall) exitCall;
        CustomHTTPBackend customHTTPBackend = CustomBackendMatcher.matchHTTPBackend(httpCurrentExitCall.getHttpHost());
        String oldFashionedCacheKey = null;
        if (customHTTPBackend != null) {
            oldFashionedCacheKey = customHTTPBackend.getName();
        } else if (TransactionMonitoringService.getTransactionMonitor().getHttpBackendResolutionFirstNSegments() > 0) {
            oldFashionedCacheKey = StringOperations.getFirstNSegmentName(httpCurrentExitCall.getHttpHost().getUrl(),
                    TransactionMonitoringService.getTransactionMonitor().getHttpBackendResolutionFirstNSegments());
        } else if(TransactionMonitoringService.getTransactionMonitor().getHttpBackendResolutionLastNSegments() > 0) {
            oldFashionedCacheKey = StringOperations.getLastNSegmentName(httpCurrentExitCall.getHttpHost().getUrl(),
            		TransactionMonitoringService.getTransactionMonitor().getHttpBackendResolutionLastNSegments());
        } else {
        	oldFashionedCacheKey = httpCurrentExitCall.getHttpHost().getHostPort();
        }

        return oldFashionedCacheKey;
    }

    @Override
	protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall) throws Exception {
    	Map<String, String> identifyingProperties = new HashMap<String, String>();
    	HTTPCurrentExitCall httpCurrentExitCall = (HTTPCurrentExitCall) exitCall;

        // With converge on, only the Match text is stored, so calls to any host or port that meet
        // the same custom backend share one identity. Without it, host and port are added, so each
        // host-port pair becomes its own backend under that Match text.
        if (httpCurrentExitCall.getCustomHTTPBackend() != null) {
        	if (httpCurrentExitCall.getCustomHTTPBackend().isConverge()) {        		
        		identifyingProperties.put("Match", httpCurrentExitCall.getCustomHTTPBackend().getDisplayString());
        	} else {
                // The host is cropped to the monitor's maximum backend host name length before it
                // becomes part of the identity.
                identifyingProperties.put(EnumHelper.getNameForEnumConstant(HTTPExitCallConstants.HOST, HTTPExitCallConstants.HOST),
                        StringOperations.cropString(httpCurrentExitCall.getHttpHost().getHost(), TransactionMonitoringService.getTransactionMonitor().getMaxBackendHostNameLength()));
                identifyingProperties.put(EnumHelper.getNameForEnumConstant(HTTPExitCallConstants.PORT, HTTPExitCallConstants.PORT),
                        httpCurrentExitCall.getHttpHost().getPort());
        		identifyingProperties.put("Match",httpCurrentExitCall.getCustomHTTPBackend().getDisplayString());
        	}
        } else if (TransactionMonitoringService.getTransactionMonitor().getHttpBackendResolutionFirstNSegments() > 0) {
            identifyingProperties.put(EnumHelper.getNameForEnumConstant(HTTPExitCallConstants.URI, HTTPExitCallConstants.URI),
                    StringOperations.getFirstNSegmentName(httpCurrentExitCall.getHttpHost().getUrl(),
                            TransactionMonitoringService.getTransactionMonitor().getHttpBackendResolutionFirstNSegments()));
        } else if(TransactionMonitoringService.getTransactionMonitor().getHttpBackendResolutionLastNSegments() > 0) {
            identifyingProperties.put(EnumHelper.getNameForEnumConstant(HTTPExitCallConstants.URI, HTTPExitCallConstants.URI),
                    StringOperations.getLastNSegmentName(httpCurrentExitCall.getHttpHost().getUrl(),
                            TransactionMonitoringService.getTransactionMonitor().getHttpBackendResolutionLastNSegments()));
        } else if (fastDiscoveryConfigContainer.isDefaultConfigAsIs()) {
            identifyingProperties.put(EnumHelper.getNameForEnumConstant(HTTPExitCallConstants.HOST, HTTPExitCallConstants.HOST),
                    StringOperations.cropString(httpCurrentExitCall.getHttpHost().getHost(), TransactionMonitoringService.getTransactionMonitor().getMaxBackendHostNameLength()));
            identifyingProperties.put(EnumHelper.getNameForEnumConstant(HTTPExitCallConstants.PORT, HTTPExitCallConstants.PORT),
                    httpCurrentExitCall.getHttpHost().getPort());
        } else {
            // Reaching this branch without a matched discovery config is treated as a broken
            // precondition, with no fallback to host and port.
            if (httpCurrentExitCall.getMatchedConfig() == null) {
            	throw new IllegalStateException(" No config matched for Http and we are trying to get identifying properties");
            }
            // The scratch array is sized by the default HTTP config's naming option count, not by
            // the matched config's.
            identifyingProperties = constructIdentifyingPropertiesMap(new String[AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_HTTP_CONFIG().getNamingOptions().length], httpCurrentExitCall.getMatchedConfig(), exitCall, invokedObject);
        }
        return identifyingProperties;
    }

	/**
	 * When the default config is used as is, naming goes through old_generateDisplayName.
	 * Otherwise a matched config is required and the method returns null without one. A matched
	 * config with no identifying properties is named after the config itself.
	 */
	@Override
	protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall, Map<String, String> identifyingProperties, Map<String, String> metaData) {
    	if (fastDiscoveryConfigContainer.isDefaultConfigAsIs()) {
            return old_generateDisplayName(identifyingProperties, exitCall);
        } else {
            String displayName = null;

            if (exitCall.getMatchedConfig() != null) {
                if (identifyingProperties != null && !identifyingProperties.isEmpty()) {
                	displayName = generateUserFriendlyBackendName(orderedOptionList,
                													optionPrefix,
													                identifyingProperties,
													                exitCall.getMatchedConfig());
                } else {
                	displayName = exitCall.getMatchedConfig().getName();
                }
            }

            return displayName;
        }
    }

    /**
     * Prefers the custom backend's name, then the URI value stored by a segment branch, then host
     * and port. It reads identifyingProperties directly, so the map must not be null.
     */
    private String old_generateDisplayName(Map<String, String> identifyingProperties, CurrentExitCall exitCall) {
        HTTPCurrentExitCall httpCurrentExitCall = (HTTPCurrentExitCall) exitCall;
        if (httpCurrentExitCall.getCustomHTTPBackend() != null) {
            return httpCurrentExitCall.getCustomHTTPBackend().getName();
        } else {
            if (identifyingProperties.get((EnumHelper.getNameForEnumConstant(HTTPExitCallConstants.URI, HTTPExitCallConstants.URI))) != null) {
                return identifyingProperties.get((EnumHelper.getNameForEnumConstant(HTTPExitCallConstants.URI, HTTPExitCallConstants.URI)));
            } else {
                return httpCurrentExitCall.getHttpHost().getHostPort();
            }
        }
    }
}
