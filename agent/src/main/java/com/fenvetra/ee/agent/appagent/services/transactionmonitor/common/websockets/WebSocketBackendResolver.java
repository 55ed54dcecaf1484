/*
 * Resolves the backend for a WebSocket send from the endpoint path recorded for the sending
 * remote. One shared instance starts with the default WebSocket discovery config, and
 * WebSocketExitPointDelegate later hands it the configured list. The endpoint serves as the cache
 * key, as the only identifying property and as the runtime value of the Endpoint option. Display
 * names come from the bare endpoint under the default config, from the matched config and the
 * identifying properties, or from the matched config's name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

public class WebSocketBackendResolver extends AFastBackendResolver
{
    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.WebSocketBackendResolver");

    /**
     * Eagerly built singleton; the private constructor means every caller shares this instance and
     * the discovery configs set on it.
     */
    private static final WebSocketBackendResolver INSTANCE = new WebSocketBackendResolver();
	/**
	 * Option names passed to generateUserFriendlyBackendName together with optionPrefix; the
	 * single option name is lowercased here.
	 */
	private static final String[] orderedOptionList = new String[] {"Endpoint".toLowerCase()};
	private static final String[] optionPrefix = new String[] {"/"};

	private WebSocketBackendResolver() {
		super(AgentBackendDiscoveryConfigDefaults.getDEFAULT_WEBSOCKET_CONFIG());
	}

	public static AFastBackendResolver getInstance() {
		return INSTANCE;
	}	

	@Override
	public String getOldFashionedCacheKey(CurrentExitCall exitCall,Object invokedObject) 
	{
		// The cast holds only for exit calls built by WebSocketExitInterceptor; any other
		// CurrentExitCall subclass throws ClassCastException.
		WebSocketExitCall cec = ((WebSocketExitCall) exitCall);

		return cec.getEndpoint();
	}

	@Override
	public boolean isInitialized()
	{
		// Cache keys are always available for WebSockets
		return true;
	}

	@Override
	protected String generateDisplayName(Object invokedObject, String className,
			String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue,
			CurrentExitCall exitCall,
			Map<String, String> identifyingProperties,
            Map<String, String> metaData)
	{
		WebSocketExitCall cec = ((WebSocketExitCall) exitCall);
		
		// default config as-is: the endpoint is the display name
		if (this.fastDiscoveryConfigContainer.isDefaultConfigAsIs())
		{
			return cec.getEndpoint();
		}
		
		// Stays null when no discovery config matched the call, and null is then returned as the
		// display name.
		String displayName = null;
		if (exitCall.getMatchedConfig() != null)
		{
			// For example, properties {"Endpoint" -> "/chat"} produce a generated name, while a
			// null or empty map falls back to the config's own name.
			if (identifyingProperties != null && !identifyingProperties.isEmpty())
			{
				// generate a name from identifying properties
				displayName = generateUserFriendlyBackendName(orderedOptionList, 
						optionPrefix, identifyingProperties, exitCall.getMatchedConfig());
			}
			else
			{
				// no identifying properties: use the matched config's name
				displayName = exitCall.getMatchedConfig().getName();
			}
		}
		// else not matched
		
		return displayName;
	}
	


	@Override
	protected TransactionExitPointType getExitPointType()
	{
		return TransactionExitPointType.WEBSOCKET;
	}

	@Override
	protected Map<String, String> generateIdentifyingProperties(
			Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue,
			CurrentExitCall exitCall)
			throws Exception
	{
		WebSocketExitCall cec = (WebSocketExitCall) exitCall;

		Map<String, String> keyVsValue = new HashMap<String, String>();
		// The key is capitalised the same way getRuntimeValue compares option names.
		keyVsValue.put("Endpoint", cec.getEndpoint());
		return keyVsValue;
	}
	
	@Override
	public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, 
			CurrentExitCall exitCall, Object invokedObject)
	{
		// "Endpoint" is the only option this resolver knows; any other option name logs a warning
		// and yields null.
		if (bio.getName().equals("Endpoint"))
		{
			WebSocketExitCall cec = (WebSocketExitCall) exitCall;
			return cec.getEndpoint();
		}
		// else unknown option

		logger.warn("Runtime value of an unsupported WebSocket BackendIdentityOption requested " + bio.getName());
		return null;
	}
}
