/*
 * Turns an instrumented outgoing call into a known backend component, a known backend call id, or
 * a newly discovered backend reported to the exit call registry. identifyBackendHost first builds
 * a cache key. If the only discovery config equals the default unchanged, the key comes from the
 * subclass's getOldFashionedCacheKey. Otherwise it comes from the first config whose match
 * conditions accept the runtime values, built from that config's enabled naming options.
 * findBackendInfo then checks three registry caches in order, and on a miss builds identifying
 * properties, a display name and an ExitCallInfo to look up or report. The configs live in a
 * DiscoveryConfigContainer that is replaced as a whole through a volatile field, while subclasses
 * supply runtime values, names, exit point type and identifying properties.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper.AgentBackendIdentityOption;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitComponentScope;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitFederatedAppComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.EqualsUtilHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AFastBackendResolver implements IFastBackendResolver
{

    /**
     * One logger under a fixed name, shared by this class and every subclass, so all resolver
     * output lands in one category.
     */
    protected static final IADLogger baseClassLogger = ADLoggerFactory.getLogger("com.fenvetra.tm.AFastBackendResolver");

    /**
     * Marker runtime value treated like null: key building, property building, condition matching
     * and display naming skip any input that is this constant.
     */
    public static final String APP_NULL = "APP_NULL";
    
    /**
     * Shared starting container. It is not initialized, has an empty list and has
     * defaultConfigAsIs true, so identifyBackendHost takes the matching branch, getMatchedConfig
     * loops over nothing and returns null, and nothing is resolved until setDiscoveryConfig runs.
     */
    public static final DiscoveryConfigContainer DEFAULT_DISCOVERY_CONTAINER = new DiscoveryConfigContainer();
    
    /**
     * Replaced whole by setDiscoveryConfig and never changed in place; volatile makes the new
     * container visible to threads that are resolving calls.
     */
    protected volatile DiscoveryConfigContainer fastDiscoveryConfigContainer = DEFAULT_DISCOVERY_CONTAINER;
    
    /**
     * Reference config used to size the input array in getInputArray and as the baseline that
     * isDefaultConfigAsIs compares incoming configs against; it is null after the no-argument
     * constructor.
     */
    private final AgentBackendDiscoveryConfig defaultDiscoveryConfig;
    
	protected ITransactionMonitor transactionMonitor;
	
	private static final String DISPLAY_NAME_DELIMITER = ".";
    
    protected AFastBackendResolver()
    {
    	// With a null default config, compareDefaultConfig returns false, so setDiscoveryConfig
    	// always records the configs as changed from the default.
    	this(null);
    }
    
    protected AFastBackendResolver(AgentBackendDiscoveryConfig defaultDiscoveryConfig)
    {
    	this.defaultDiscoveryConfig = defaultDiscoveryConfig;
    	// Monitor taken at construction; setTransactionMonitor can swap it, which changes where
    	// getExitCallRegistryInstance finds the registry.
    	this.transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
    }
    
    public void setTransactionMonitor(ITransactionMonitor transactionMonitor) {
		this.transactionMonitor = transactionMonitor;
	}
    
    public void setDiscoveryConfig(List<AgentBackendDiscoveryConfig> configs, boolean initialize)
    {
    	// Whether the configs equal the default is worked out once here and stored in the
    	// container, so the per-call paths read a flag instead of comparing configs on every call.
    	fastDiscoveryConfigContainer = new DiscoveryConfigContainer(initialize, configs, isDefaultConfigAsIs(configs, defaultDiscoveryConfig));
    }

    
	/**
	 * Returns a fresh array with one null slot per naming option of the default config. A null
	 * slot means the runtime value has not been fetched yet, and matches, getCacheKey and
	 * constructIdentifyingPropertiesMap fill slots lazily. Slot i is read against naming option i
	 * of whichever config is in use.
	 */
	public String [] getInputArray() {
		return new String[defaultDiscoveryConfig.getNamingOptions().length];
	}
    
    protected AgentBackendDiscoveryConfig getDefaultDiscoveryConfig() {
		// Exposes the default config to subclasses as held, with no copy and no null check.
		return defaultDiscoveryConfig;
	}
    
    
    /**
     * Subclass-built key, used instead of getCacheKey only when the single discovery config equals
     * the default unchanged.
     */
    public abstract String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject);
    
 
    
    /**
     * Identify the net properties for the remote entity to which the current method connects
     * This method uses the cache key to determine if the backend has been resolved before -
     * if not, it resolves the backend by calling the resolver plugin
     * 
     * @param invokedObject The invoked object. Could be null if static method
     * @param className The name of the class
     * @param methodName The name of the invoked method
     * @param paramValues The parameter values
     * @param thrownException if the method threw an exception, the value of the exception, else null
     * @param returnValue the return value from the invoked method
     * @param currentExitCall The information object to push resolved backend information to
     * @param cacheableHostInfo The cacheable key portion of the EXIT call method context (or calling object)
     */
    public void findBackendInfo(Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall currentExitCall, String cacheableHostInfo)
    {
    	// Cache lookups below are all keyed by cacheableHostInfo, so two calls with equal keys
    	// always resolve to the same cached result.
    	baseClassLogger.traceParams("Identifying backend host for key : {}", new Object[]{cacheableHostInfo});
    	
        // An empty key has nothing to look up, so the method returns without touching
        // currentExitCall.
        if (StringOperations.isEmpty(cacheableHostInfo))
        {
        	baseClassLogger
                    .debugParams("Backend string is {}, findBackendInfo failed", new Object[]{cacheableHostInfo});
            return ;
        }
        ExitCallRegistry exitCallRegistry = getExitCallRegistryInstance();
        // Without a transaction registry there is nowhere to look up or report a backend, so the
        // call is left unresolved.
        if (exitCallRegistry == null) {
        	baseClassLogger.debug("Exit call registry is null. failed to find backend. Should only happen in test");
        	return ;
        }
        try {
            // The three caches are checked in a fixed order: resolved component, then backend
            // call, then component to be unresolved. The first hit fills currentExitCall and
            // returns, so later caches and property generation are skipped.
            AExitComponent cachedExitComponent = exitCallRegistry.getCachedResolvedComponent(cacheableHostInfo);
            baseClassLogger.traceParams("cached component ID from exit call registry [{}]", new Object[]{cachedExitComponent});
            if (cachedExitComponent != null) {
                baseClassLogger.debugParams(" For cache string {} Exit call component id found in cache {}", new Object[]{cacheableHostInfo, cachedExitComponent});
                currentExitCall.setExitId(cachedExitComponent);
                currentExitCall.setExitComponent(cachedExitComponent);
                // Federated components take their id string from the ExitFederatedAppComponent
                // cast, and the foreign-app flag is set only for non-federated scope.
                if(cachedExitComponent.getExitComponentScope() == ExitComponentScope.FEDERATED){
					ExitFederatedAppComponent exitFederatedAppComponent = (ExitFederatedAppComponent)cachedExitComponent;
					currentExitCall.setComponentID(exitFederatedAppComponent.getComponentIdString());
				} else {
					currentExitCall.setComponentID(cachedExitComponent.getComponentIdString());
					currentExitCall.setComponentIsAForeignAppId(cachedExitComponent.isComponentIsAForeignAppId());
				}
                return ;
            }
            // Second cache: the backend is known only as a backend call, so only the exit id and
            // the backend call id are set, with no component.
            AExitComponent cachedBackendCall = exitCallRegistry.getCachedResolvedBackendCall(cacheableHostInfo);
            baseClassLogger.traceParams("cached backend call ID from exit call registry [{}]", new Object[]{cachedBackendCall});
            if (cachedBackendCall != null) {
            	currentExitCall.setExitId(cachedBackendCall);
            	currentExitCall.setBackendCallID(cachedBackendCall.getBackendIdString());
                return ;
            }
            // Third cache: a backend that was resolved before but must now be treated as
            // unresolved; setDoNotResolve(true) marks the exit call that way.
            AExitComponent cachedResolvedComponentToBeUnresolved = exitCallRegistry.getCachedResolvedComponentToBeUnresolved(cacheableHostInfo);
            baseClassLogger.traceParams("cached cachedResolvedComponentToBeUnresolved from exit call registry [{}]", new Object[]{cachedResolvedComponentToBeUnresolved});
            if (cachedResolvedComponentToBeUnresolved != null) {
            	currentExitCall.setExitId(cachedResolvedComponentToBeUnresolved);
            	currentExitCall.setBackendCallID(cachedResolvedComponentToBeUnresolved.getBackendIdString());
            	currentExitCall.setDoNotResolve(true);
                return ;
            }
            // Cache miss: properties are computed from scratch. The optional properties come from
            // a hook that returns null unless a subclass overrides it.
            Map<String , String> identifyingProperties = _generateIdentifyingProperties(invokedObject, className, methodName, paramValues, thrownException, returnValue, currentExitCall);
            Map<String, String> optionalProperties = generateOptionalProperties(invokedObject, className, methodName, paramValues, thrownException, returnValue, currentExitCall);
            baseClassLogger.debugParams("Backend identifying properties generated {}", new Object[]{identifyingProperties});
            String displayName = null;
            // Null identifying properties end resolution here. Nothing is cached, so the next call
            // with the same key runs all three cache lookups and the generation again.
            if (identifyingProperties == null){
				baseClassLogger.info("Identifying properties are NULL. Illegal state warning issued.");
				return ;
			}
            // The display name receives an empty map as its optional properties, not the
            // optionalProperties generated above.
            displayName
				= generateDisplayName(invokedObject, className, methodName, paramValues,
							thrownException, returnValue, currentExitCall,
							identifyingProperties, AgentCollectionHelper.emptyMap());
            baseClassLogger.debugParams("Backend display name generated {}", new Object[]{displayName});
            
			// The ExitCallInfo bundles type, subtype, identifying and optional properties and the
			// display name. It is the key the registry lookups below search by.
			ExitCallInfo exitCallInfo =
				new ExitCallInfo(getExitPointType(), identifyingProperties, optionalProperties);
			exitCallInfo.setDisplayName(displayName);
			exitCallInfo.setExitPointSubtype(getExitPointSubtype());
            
            // Registry lookups follow the same order as the caches above. Each hit is cached under
            // cacheableHostInfo so the next call with this key returns early from the cache
            // checks.
            AExitComponent exitComponent = exitCallRegistry.getExitComponent(exitCallInfo);
            // A component whose component id is null is not accepted here, and the backend call
            // lookup is tried instead.
            if (exitComponent != null  && (exitComponent.getComponentId() != null)) 
            {
            	baseClassLogger.info("Caching component resolution against  " +  cacheableHostInfo + " for component ID " + exitComponent.getComponentId());
            	exitCallRegistry.cacheComponentResolutionMapping(cacheableHostInfo, exitComponent);
            	currentExitCall.setExitId(exitComponent);
            	currentExitCall.setExitComponent(exitComponent);
            	if(exitComponent.getExitComponentScope() == ExitComponentScope.FEDERATED){
					ExitFederatedAppComponent exitFederatedAppComponent = (ExitFederatedAppComponent)exitComponent;
					currentExitCall.setComponentID(exitFederatedAppComponent.getComponentIdString());
				} else {
					currentExitCall.setComponentID(exitComponent.getComponentIdString());
					currentExitCall.setComponentIsAForeignAppId(exitComponent.isComponentIsAForeignAppId());
				}
            } else {
            	AExitComponent backendCall = exitCallRegistry.getBackendCallID(exitCallInfo);
            	// A backend call with a null backend id is treated as a miss and falls through to
            	// the to-be-unresolved lookup.
            	if(backendCall != null && backendCall.getBackendId() != null){
					baseClassLogger.info("Caching backend resolution against  " +  cacheableHostInfo + " for backend ID " + backendCall);
					exitCallRegistry.cacheBackendCallResolutionMapping(cacheableHostInfo, backendCall);
					currentExitCall.setExitId(backendCall);
					currentExitCall.setBackendCallID(backendCall.getBackendIdString());
				} else
				{
					// Last lookup before reporting: a previously resolved backend that is now to
					// be unresolved is cached and flagged with setDoNotResolve(true), like the
					// third cache above.
					AExitComponent exitComponentToBeUnresolved = exitCallRegistry.getExitComponentToBeUnresolved(exitCallInfo);
					if (exitComponentToBeUnresolved != null)
					{
						baseClassLogger.info("Caching unresolved backend that was resolved earlier against  " +  cacheableHostInfo + " for backend " + exitComponentToBeUnresolved);
						exitCallRegistry.cacheResolvedComponentToBeUnresolvedMapping(cacheableHostInfo, exitComponentToBeUnresolved);
						currentExitCall.setExitId(exitComponentToBeUnresolved);
						currentExitCall.setBackendCallID(exitComponentToBeUnresolved.getBackendIdString());
						currentExitCall.setDoNotResolve(true);
					} else {
			            	baseClassLogger.debugParams("reporting exit call with properties[{}]", new Object[]{exitCallInfo});
			            // Nothing is known yet: the info is attached to the exit call and handed
			            // to the registry to report after its overflow check. This branch caches
			            // nothing under cacheableHostInfo.
			            currentExitCall.setExitCallInfo(exitCallInfo);
			            exitCallRegistry.checkOverflowAndReportDiscoveredBackend(exitCallInfo, cacheableHostInfo);
					}
				}
            }
        } catch (Throwable e) {
            // Any Throwable, including one from a subclass hook, is logged and swallowed.
            // currentExitCall keeps whatever was set before the failure, and nothing propagates to
            // the caller.
            baseClassLogger.warn("Could not resolve host", e);
        }
    }

    /**
     * Generate the backend cache key from the identifying properties
     * of the backend
     *
     * @param identifyingProperties The identifying properties of the backend
     * @return The key to use to cache the identifying properties in the cache
     */
    protected String getBackendCacheKey(Map<String, String> identifyingProperties)
    {
        // Null properties give a null key. Entries are joined in the map's iteration order with no
        // separator between entries: {host=a, port=1} iterated in that order gives "host:aport:1".
        String cacheKey = null;
        if (identifyingProperties != null)
        {
            StringBuilder sb = new StringBuilder();
            for (String key : identifyingProperties.keySet())
            {
                sb.append(key).append(':').append(identifyingProperties.get(key));
            }
            cacheKey = sb.toString();
        }
        return cacheKey;
    }
    /**
     * Get the exit call registry
     *
     * @return the exit call registry instance, or null if there is no transaction registry
     */
    public ExitCallRegistry getExitCallRegistryInstance()
    {
    	// transactionMonitor must be non-null here. The registry can still be absent, in which
    	// case null is returned and findBackendInfo stops.
    	IBusinessTransactionRegistry registry = transactionMonitor.getTransactionRegistry();
    	if (registry != null) {
    		return registry.getExitCallRegistry();
    	}
    	return null;
    }	


     
    
    private Map<String,String> _generateIdentifyingProperties(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, 
    		CurrentExitCall exitCall) throws Exception {
    	// Property source: with no config list, or when the single config equals the default, the
    	// subclass generates the properties. Otherwise they are built from the matched config with
    	// a fresh input array, so runtime values are fetched again rather than reused from key
    	// building.
    	if (fastDiscoveryConfigContainer.getDiscoveryConfig() != null) {
    		if (fastDiscoveryConfigContainer.isDefaultConfigAsIs()) {
    			return generateIdentifyingProperties(invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCall);
    		} else {
    			// Depends on identifyBackendHost having stored the matched config on exitCall; if
    			// none is stored, constructIdentifyingPropertiesMap returns an empty map rather
    			// than null, and findBackendInfo carries on with it.
    			return constructIdentifyingPropertiesMap(getInputArray(), exitCall.getMatchedConfig(), exitCall, invokedObject);
    		}
    	} else {
    		if(baseClassLogger.isDebugEnabled()) {
    			baseClassLogger.debug(" Delegating identification properties generation to the resolver.");
    		}
    		return generateIdentifyingProperties(invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCall);
    	}
    }

	@Override
	public boolean isInitialized() {
		// Always true, whatever the container's initialized flag says.
		return true;
	}
	
    protected abstract String generateDisplayName(Object invokedObject, String className,
		String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
		Map<String, String> identifyingProperties, Map<String, String> identifyingOptionalProperties);
	
    protected abstract TransactionExitPointType getExitPointType();
    
    /**
     * The subtype is the name of the exit point type constant, so every resolver of one type
     * reports the same subtype unless it overrides this.
     */
    protected String getExitPointSubtype() {
    	return EnumHelper.getName(getExitPointType(), getExitPointType());
    }

    /**
     * Generate the identifying properties for the remote entity to which the current method connects
     * to. Each return value may very well be network-based (meaning that the implementation
     * may determine the host name, port, or protocol based on method context) but it
     * should be as persistent as possible (don't make it so that a dynamically
     * assigned ephemeral port number is part of the identifying properties as then
     * the "backend" will be identified differently between agent restarts)
     *
     * @param invokedObject The invoked object. Could be null if static method
     * @param className The name of the class
     * @param methodName The name of the invoked method
     * @param paramValues The parameter values
     * @param thrownException if the method threw an exception, the value of the exception, else null
     * @param returnValue the return value from the invoked method
     * @param exitCall The current exit call object
     * @return The identifying properties for the remote entity
     * @throws Exception if the implementation throws an exception determining the remote properties
     */
    protected abstract Map<String, String> generateIdentifyingProperties(Object invokedObject, String className,
            String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall) throws Exception;
    
    protected Map<String, String> generateOptionalProperties(Object invokedObject, String className,
            String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall) throws Exception {
    	// Default of no optional properties; ExitCallInfo is then built with null for them.
    	return null;
    }
    
    public abstract String getRuntimeValue(AgentBackendIdentityOption bio, CurrentExitCall exitCall, final Object invokedObject);
    
	public String getRuntimeValueForIdentifyingProperty(
			AgentBackendIdentityOption bio, CurrentExitCall exitCall,
			Object invokedObject) {
		// Hook used only by property building. By default it returns the same value
		// getRuntimeValue gives to key building and matching, unless a subclass overrides it.
		return getRuntimeValue(bio,exitCall, invokedObject);
	}
    
    
    /**
     * Identify the properties of the backend to which the invoked method connects.
     * if a method connects to more than one backend, we most likely will not identify it well
     *
     * @param invokedObject the object on which the connect method is called. Could be null if it's a static method
     * @param className the name of the class
     * @param methodName the name of the invoked method
     * @param paramValues the parameter values passed to the invoked method
     * @param thrownException possible exception thrown by the invoked method, or null if none
     * @param returnValue the value returned from the invoked method, or null
     * @param exitCallTracker the request data store of the exit call
     * @param exitCall the current exit call to push the resolved backend information to
     */
    @Override
    public void identifyBackendHost(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException,
            Object returnValue, IRequestDataStore exitCallTracker, CurrentExitCall exitCall)
    {

    	String cacheKey = null;
    	// The unchanged-default path needs a non-empty list. isDefaultConfigAsIs only returns true
    	// for exactly one config, so element 0 is that config and is recorded as matched for later
    	// property generation.
    	if (fastDiscoveryConfigContainer.isDefaultConfigAsIs() && !fastDiscoveryConfigContainer.getDiscoveryConfig().isEmpty()) {
    		cacheKey = getOldFashionedCacheKey(exitCall, invokedObject);
    		exitCall.setMatchedConfig(fastDiscoveryConfigContainer.getDiscoveryConfig().get(0));
    	} else {
    		// One input array is shared by matching and key building, so a value fetched while
    		// checking conditions is not fetched again for the key.
    		String [] inputs =  getInputArray();
    		AgentBackendDiscoveryConfig matchedConfig = null;
    		matchedConfig = getMatchedConfig(fastDiscoveryConfigContainer.getDiscoveryConfig(), inputs, exitCall, invokedObject);
    		if (matchedConfig == null) {
    			if (baseClassLogger.isDebugEnabled()) {
    				baseClassLogger.debug("No matched configuration found for inputs " + StringOperations.convertToCommaSeparateString(inputs) + " for backend resolver " + ReflectionUtilityCommon.getName(getClass()));
    			}
    			// No config matched: no key, no lookup, and exitCall keeps no matched config from
    			// this call.
    			return ;
    		} else {
    			if (baseClassLogger.isDebugEnabled()) {
    				baseClassLogger.debug(" The matched configuration is " + matchedConfig.getName() +  
    						" for inputs" + StringOperations.convertToCommaSeparateString(inputs) + " for backend resolver " +  ReflectionUtilityCommon.getName(getClass()));
    			}
    			cacheKey = getCacheKey(matchedConfig, inputs, exitCall, invokedObject);
    		} 
    	}
    	// getCacheKey returns a non-null key once a config matched, so a null key here comes from
    	// getOldFashionedCacheKey. An empty key still reaches findBackendInfo, which rejects it.
    	if (cacheKey != null) {
    		findBackendInfo(invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCall, cacheKey);
    	} else if (baseClassLogger.isTraceEnabled()) {
    		baseClassLogger.trace(" No cache key was identified for " +  exitCall + " At " +  MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues));
    	}
    }

    /**
     * Builds the key from the matched config and fills null input slots on the way. It also stores
     * the config's correlation flag on exitCall, which happens only when a config is present.
     */
    public String getCacheKey(AgentBackendDiscoveryConfig matchedConfig, String [] inputs, CurrentExitCall exitCall, final Object invokedObject) {
    	if (matchedConfig == null)
    		return null;

    	// Add the correlation flag that is set by the backend config
    	exitCall.setCorrelationEnabledByBackendConfig(matchedConfig.isCorrelationEnabled());
    	
    	StringBuffer cacheKey = new StringBuffer();
    	boolean first = true;
    	// Custom configs start the key with their name, so two custom configs that see equal
    	// runtime values still get different keys.
    	if (matchedConfig.isCustom())
    	{
    		cacheKey.append(matchedConfig.getName());
    		first = false;
    	}
    	
    	AgentBackendIdentityOption[] bios = matchedConfig.getNamingOptions();
    	// Null or disabled naming options add nothing and leave their slot untouched.
    	for (int i = 0 ; i < bios.length; i++) {
    		AgentBackendIdentityOption agentBIO = bios[i];
    		if (agentBIO != null && agentBIO.isEnabled()) {
    			if (inputs[i] == null) {
    				try {
    					inputs[i] = getRuntimeValue(agentBIO,exitCall,invokedObject);
    				} catch (Exception ex) {
    					baseClassLogger.warn(" Cannot get runtime value for " +  agentBIO.getName(), ex);
    					inputs[i] = null;
    				}
    			}
    			// Example: enabled options A and B with values "x" and "y" on a non-custom config
    			// give identifyBackEnd("x"), then B's getMergeDelim(), then identifyBackEnd("y").
    			// On a custom config named "C" the key starts with "C", and A's delimiter comes
    			// before identifyBackEnd("x").
    			if ((inputs[i] != null) && (inputs[i] != (AFastBackendResolver.APP_NULL))) {
    				if (first) {
    					first = false;
    					cacheKey.append(agentBIO.identifyBackEnd(inputs[i]));
    				} else {
						cacheKey.append(agentBIO.getMergeDelim());
						cacheKey.append(agentBIO.identifyBackEnd(inputs[i]));

    				}
    			}
    		}
    	}
    	return cacheKey.toString();

    }


    public Map<String, String> constructIdentifyingPropertiesMap(String [] inputs, AgentBackendDiscoveryConfig matchedAgentConfig, CurrentExitCall exitCall, final Object invokedObject) {
    	// A new map on every call, keyed by the config's getIdProperties() entry at the same index
    	// as each naming option.
    	Map<String, String> identifyingProperties = new HashMap<String, String>();
    	
    	if (matchedAgentConfig == null) {
    		// A null config gives an empty map, not null, so findBackendInfo still builds an
    		// ExitCallInfo.
    		return identifyingProperties;
    	}
    	
    	AgentBackendIdentityOption[] bios = matchedAgentConfig.getNamingOptions();
    	for (int i = 0 ; i < bios.length; i++) {
    		AgentBackendIdentityOption agentBIO = bios[i];
    		if (agentBIO != null && agentBIO.isEnabled()) {
    			
    			String runtimeValue = null;
    			// Only empty slots are fetched and passed through identifyBackEnd. A slot that was
    			// already filled is stored as it stands, without that transform.
    			if (inputs[i] == null) {
    				try {
    					runtimeValue = getRuntimeValueForIdentifyingProperty(agentBIO, exitCall, invokedObject);
    					if (baseClassLogger.isDebugEnabled()) {
    						baseClassLogger.debug(" Runtime value of " + agentBIO.getName() + " as per the mathced config is " + runtimeValue);
    					}
    				} catch (Exception ex) {
    					// A failure clears the slot, and that property is left out of the map.
    					baseClassLogger.warn("Cannot identify the backend property " + agentBIO.getName() + " for " + matchedAgentConfig.getName() + " please check the rule.",ex);
    					inputs[i] = null;
    				}
    			}
    			if ((runtimeValue != null) && (runtimeValue != (AFastBackendResolver.APP_NULL))) {
    				try {
    					// The transformed value replaces the slot; if the transform throws, the
    					// slot is cleared and the property is omitted.
    					inputs[i] = agentBIO.identifyBackEnd(runtimeValue);
    					if (baseClassLogger.isDebugEnabled()) {
    						baseClassLogger.debug(" Processed Runtime value of " + agentBIO.getName() + " as per the expression - segmentation is " + inputs[i]);
    					}
    				} catch (Exception ex) {
    					baseClassLogger.warn("Cannot process the segmentation / regular expression on backend property " + agentBIO.getName() + " for " + matchedAgentConfig.getName() + " please check the rule.",ex);
    					inputs[i] = null;
    				}
    			}
    			
    			// Properties are stored under the config's id property name for index i. URL
    			// values go through cropString with limit 100, Service and Vendor with limit 50,
    			// and all others are stored whole.
    			if ((inputs[i] != null) && (inputs[i] != (AFastBackendResolver.APP_NULL))) {
    				// threshold URL and service name
					if(agentBIO.getName().equals("URL")) {
						identifyingProperties.put(matchedAgentConfig.getIdProperties()[i], StringOperations.cropString(inputs[i], 100));
					}
					else if ((agentBIO.getName().equals("Service")) || (agentBIO.getName().equals("Vendor"))) {
						identifyingProperties.put(matchedAgentConfig.getIdProperties()[i], StringOperations.cropString(inputs[i], 50));
					} else {
    				identifyingProperties.put(matchedAgentConfig.getIdProperties()[i], inputs[i]);
					}
    			}
    		}
    	}

    	// When no option contributed a value, the single property "Configuration Name" holds the
    	// config name. A non-null config therefore never yields an empty map, and the same key is
    	// skipped by generateUserFriendlyBackendName.
    	if (identifyingProperties.isEmpty()) {
    		if(baseClassLogger.isDebugEnabled()) {
    			baseClassLogger.debug(" Adding Backend Name property " + matchedAgentConfig.getName());
    		}
    		identifyingProperties.put("Configuration Name", matchedAgentConfig.getName());
    	}
    	return identifyingProperties;
    }
    

	/**
	 * Returns the first config in list order that matches, and records it on exitCall. A config
	 * without conditions matches unconditionally, so any configs listed after it are never
	 * reached.
	 */
	protected AgentBackendDiscoveryConfig getMatchedConfig(
			final List<AgentBackendDiscoveryConfig> discoveryConfig, String [] inputs,
			CurrentExitCall exitCall, final Object invokedObject) {
		AgentBackendDiscoveryConfig matchedConfig = null;
		if (discoveryConfig == null) {
    		// A null list means no config can match, so identifyBackendHost returns without
    		// resolving.
    		baseClassLogger.warn("The backend discovery config list is null. Please verify the install.");
    		return null;
    	}
    	for (AgentBackendDiscoveryConfig config: discoveryConfig) {
    		if(baseClassLogger.isDebugEnabled()) {
    			baseClassLogger.debug(" Checking if backend matches" +  config.toString());
    		}
    		if (config.hasConditions() && (!config.hasConditions() || !matches(inputs, config, exitCall, invokedObject)))
    			continue;
    		
    		matchedConfig = config;
    		if (baseClassLogger.isTraceEnabled()) {
    			baseClassLogger.trace("Matched config - now Identifying cache key " + config.getName() + " of type " +  EnumHelper.getName(getExitPointType(), getExitPointType()));
        	}
    		// Break out if one matches
    		exitCall.setMatchedConfig(matchedConfig);
    		break;
    	}
    	return matchedConfig;
	}
	

    /**
     * Matches when every condition whose input is present accepts its value and at least one
     * condition was actually checked. Inputs that are null or APP_NULL skip their condition.
     * Example: conditions at slots 0 and 2, slot 0 accepted and slot 2 null gives true; both slots
     * null gives false.
     */
    boolean matches(String [] inputs, AgentBackendDiscoveryConfig agentConfig, CurrentExitCall exitCall, final Object invokedObject){
        boolean matches = true;
        boolean atLeastOneMatched = false;
        StringMatch matchConditions [] = agentConfig.getMatchConditions();
        AgentBackendIdentityOption namingOptions [] = agentConfig.getNamingOptions();
        // Condition i is paired with input slot i and naming option i, so the three arrays share
        // one index layout.
        for(int i=0;i<agentConfig.getMatchConditions().length;i++){
            if(matchConditions[i] != null){
                if(inputs[i] == null){
                    // We have not encountered this discovery property before so we need
                    // to get it.
                    try {
                        // A condition on an option missing from the naming list leaves its slot
                        // null, so that condition is skipped rather than failing.
                        if(namingOptions[i] != null){
                        	inputs[i] = getRuntimeValue(namingOptions[i],exitCall,invokedObject);
                        } else {
                            if(baseClassLogger.isTraceEnabled()){
                                baseClassLogger.trace(" A condition has been specified for a property but that property is not enabled in naming list.");
                            }
                            inputs[i] = null;
                        }
                    } catch (Exception ex){
                        baseClassLogger.warn(" Exception in getting runtime value for " +  namingOptions[i].getName());
                        inputs[i] = null;
                    }
                }
                if ((inputs[i] != null) && (inputs[i] != (AFastBackendResolver.APP_NULL))){
                    // The first rejected condition ends the loop, and false is returned.
                    matches = matches && matchConditions[i].matchString(inputs[i]);
                    if(!atLeastOneMatched && matches){
                        atLeastOneMatched = true;
                    }
                    if(!matches){
                        break;
                    }
                }
            }
        }
        // Guards the case where no condition could be evaluated, which would otherwise leave
        // matches true.
        if(!atLeastOneMatched){
            return false;
        }
        return matches;
    }


	
		
	/**
	 * Compare the default configuration and return true if they are the same
	 * 
	 * @param discoveryConfig
	 * @param defaultConfig
	 * @return boolean true if the defaults are the same
	 */
    protected static boolean compareDefaultConfig(AgentBackendDiscoveryConfig discoveryConfig, AgentBackendDiscoveryConfig defaultConfig) {
        boolean configAsIs = true;
        
        if (defaultConfig == null) {
        	if (baseClassLogger.isTraceEnabled()) {
        		baseClassLogger.trace(" The default config being reported is null");
        	}
        	return (false);
        }
        // A custom config is never treated as the default, so it always goes through config
        // matching and getCacheKey.
        if (discoveryConfig.isCustom()) {
        	return(false);
        }
        // Get the BIO lists
        AgentBackendIdentityOption[] bioList = discoveryConfig.getNamingOptions();
        AgentBackendIdentityOption[] defaultConfigBioList = defaultConfig.getNamingOptions();
        if(defaultConfigBioList == null) {
        	if (baseClassLogger.isTraceEnabled()) {
        		baseClassLogger.trace(" There are no BI options for the default config." +  defaultConfig.getName());
        	}
        	return (false);
        }
        // A different option count means the layouts differ, so the default cache key cannot be
        // reused.
        if(defaultConfigBioList.length != bioList.length) {
            return(false);
        }
        for (int i = 0 ; i < defaultConfigBioList.length ; i++){
            // Matching nulls at an index count as equal; a null on just one side means the configs
            // differ.
            if ((defaultConfigBioList[i] == null) && (bioList[i] == null)){
                continue;
            }
            if ((defaultConfigBioList[i] == null) && (bioList[i] != null)){
                return (false);
            } 
            if ((defaultConfigBioList[i] != null) && ((bioList[i] == null))){
                return (false);
            }
            if (defaultConfigBioList[i] != null){
                if (bioList[i] == null) {
                    configAsIs = false;
                    break;
                } else{
                    // Any difference here changes how the cache key would be formed, so the config
                    // is treated as modified.
                    if ((!defaultConfigBioList[i].getName().equals(bioList[i].getName()))
                            || (defaultConfigBioList[i].isEnabled() != bioList[i].isEnabled())
                            || !compareNamingOptions(bioList[i], defaultConfigBioList[i])
                            || !compareNamingSubOptions(bioList[i], defaultConfigBioList[i]))
                    {
                        if (baseClassLogger.isDebugEnabled()){
                            baseClassLogger.debug(" The default config for " +
                                                  defaultConfig.getName() + " has been modified. The cache key would change.");
                        }
                        configAsIs = false;
                        break;
                    }
                }
            }        
        }
        return configAsIs;
    }

	    
	    /**
	     * Naming actions are compared only when either side has some. Null and empty arrays count
	     * as equal, so null against an empty array gives true.
	     */
	    private static boolean compareNamingSubOptions(AgentBackendIdentityOption agentBackendIdentityOption,
	                                                   AgentBackendIdentityOption defaultAgentBackendIdentityOption) {
	        // When either side has non-empty naming actions, the naming actions are compared.
	        if (((agentBackendIdentityOption.getNamingActions() != null) && (agentBackendIdentityOption.getNamingActions().length!=0))
	                || ((defaultAgentBackendIdentityOption.getNamingActions() != null) && (defaultAgentBackendIdentityOption.getNamingActions().length != 0))) {
	            return(EqualsUtilHelper.arrayEquals(agentBackendIdentityOption.getNamingActions(),
	                                                defaultAgentBackendIdentityOption.getNamingActions()));

	        }
	        return true;
	    }
 
	    /**
	     * Naming options are compared element by element with EqualsUtilHelper.arrayEquals.
	     */
	    private static boolean compareNamingOptions(AgentBackendIdentityOption agentBackendIdentityOption,
	                                                AgentBackendIdentityOption defaultAgentBackendIdentityOption){
	        return( EqualsUtilHelper.arrayEquals(agentBackendIdentityOption.getNamingOptions(),
	                                             defaultAgentBackendIdentityOption.getNamingOptions()));
	    }
	    
	    /**
	     * True only for a list of exactly one config that equals the default. Two configs give
	     * false even if the first equals the default; a null or empty list also gives false.
	     */
	    public static boolean isDefaultConfigAsIs(final List<? extends AgentBackendDiscoveryConfig> discoveryConfig, AgentBackendDiscoveryConfig defaultAgentBackendDiscoveryConfig) {
	    	if(discoveryConfig == null || discoveryConfig.isEmpty()) {
	    		if (baseClassLogger.isTraceEnabled()) {
	    			baseClassLogger.trace(" Discovery Config list is null or empty. Check for misconfiguration.");
	    		}
	    		return false;
	    	} else {
	    		
	    		if (discoveryConfig.size() > 1) {
	    			return false;
	    		}
	    		return(compareDefaultConfig(discoveryConfig.get(0),defaultAgentBackendDiscoveryConfig));
	    	}
	    }
	    
	    /**
	     * Holds one snapshot of discovery settings. Every field is final, so a reader of the
	     * volatile field sees initialized flag, list and as-is flag that were set together.
	     */
	    public static class DiscoveryConfigContainer{
	    	
	    	private final boolean initialized;
	    	
	    	private final boolean defaultConfigAsIs;
	    	
	    	private final List<AgentBackendDiscoveryConfig> discoveryConfig;
	    	
	    	public DiscoveryConfigContainer() {
	    		// Starting state used by DEFAULT_DISCOVERY_CONTAINER: not initialized, no configs,
	    		// as-is true.
	    		this(false, CollectionHelper.<AgentBackendDiscoveryConfig> emptySerializableList(), true);
	    	}
	    	
	    	public DiscoveryConfigContainer(boolean initialized, List<AgentBackendDiscoveryConfig> discoveryConfig, boolean defaultConfigAsIs) {
	    		this.initialized = initialized;
	    		this.discoveryConfig = discoveryConfig;
	    		this.defaultConfigAsIs = defaultConfigAsIs;
	    	}


	    	public boolean isInitialized() {
				return initialized;
			}

			public boolean isDefaultConfigAsIs() {
				return defaultConfigAsIs;
			}


			/**
			 * Returns the list as held, with no copy.
			 */
			public final List<AgentBackendDiscoveryConfig> getDiscoveryConfig() {
				return discoveryConfig;
			}
	    	
	    }

	        
	    /* Renaming of backends functionality */
	    public String generateUserFriendlyBackendName(String [] orderedOptionList, String [] optionPrefix, Map<String,String> identifyingProperties,AgentBackendDiscoveryConfig matchedConfig){
	        boolean first = true;
	        StringBuffer sb = new StringBuffer();
	        if (matchedConfig.isCustom()){
	        	if (baseClassLogger.isDebugEnabled()) {
	        		baseClassLogger.debug(" Adding config name to display name " + matchedConfig.getName());
	        	}
                            
	            sb.append(matchedConfig.getName());
	            first = false;
	        }
	        for(int i=0;i<orderedOptionList.length;i++){
	            // The fallback "Configuration Name" property is skipped here. A map holding only
	            // that key yields an empty buffer and then the config name.
	            if(orderedOptionList[i].equals("Configuration Name")){
	                continue;
	            }
	            String optionValue = identifyingProperties.get(orderedOptionList[i]);
	            if ((optionValue != null) && (optionValue != (AFastBackendResolver.APP_NULL))){
	                if(first){
	                    first = false;
	                    sb.append(optionValue);
	                } else {
	                    // A per-option prefix, when present, replaces the delimiter before that
	                    // value. optionPrefix is read at the same index as orderedOptionList.
	                    if(optionPrefix != null && optionPrefix[i] != null){
	                        sb.append(optionPrefix[i]);
	                    } else {
	                        sb.append(getUserFriendlyBackendNameDelimiter());
	                    }
	                    sb.append(optionValue);
	                }
	            }
	        }
	        // When no value contributed, the name falls back to the config name, so the result is
	        // never empty when the config has a non-empty name.
	        if(sb.length() == 0){
	            sb.append(matchedConfig.getName());
	        }
	        return sb.toString();
	    }
	    
	    /**
	     * Delimiter used between values that have no prefix; subclasses can override it to change
	     * the joined name.
	     */
	    protected String getUserFriendlyBackendNameDelimiter(){
	        return DISPLAY_NAME_DELIMITER;
	    }

}
