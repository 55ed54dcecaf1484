/*
 * Keeps the agent's configuration properties in step with two sources: the local XML config
 * document and name/value sets pushed by the controller. Both update paths run under
 * propertyUpdateLock. Each one hands properties that the annotation manager accepts to
 * node-property listeners, routes the rest through serviceProperties to per-service listeners, and
 * then resets same-origin values that are no longer present. The agentOverwrite flag, read from
 * the XML, picks the winner: when it is true, controller pushes are ignored; when it is false,
 * local service property updates are ignored. latestNodeProperties caches values no listener has
 * taken yet, so listeners registered later get them replayed when a controller response carries no
 * node properties.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.KernelProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.AnnotationPropertyListenerManager;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentXMLServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigDataTypes;
import com.fenvetra.ee.agent.util.bounded.collections.BoundsEnforcer;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.NodeProperties;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import com.fenvetra.ee.util.xml.XMLWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AgentConfigWatchdog extends FileWatchdog implements IServiceConfigListener {
	private static IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.CONFIG.AgentConfigWatchdog");

	/**
	 * Kernel property key read in loadPropertiesFromXML; its boolean value decides whether local
	 * XML or controller updates are applied.
	 */
	private static final String AGENT_OVERWRITE = "agent-overwrite";


	protected static final String DUPLICATE_LISTENER_REGISTRATION_WARNING = "Duplicate node property registration";


	protected static final String LEADING_TRAILING_SPACE_IN_PROPERTY_WARNING = "Leading / trailing space(s) found in property name:";


	/**
	 * Service name to property name to listener set; filled by addListener, and its inner maps and
	 * sets are plain HashMap and HashSet instances.
	 */
	final private ADConcurrentHashMap<String, Map<String, Set<IServicePropertyListener>>> servicePropertyListeners = new ADConcurrentHashMap<String, Map<String, Set<IServicePropertyListener>>>();
	
	/**
	 * At most one XML config listener per service; a later addListener for the same service name
	 * replaces the earlier one.
	 */
	final private ADConcurrentHashMap<String, IAgentXMLServiceConfigListener> serviceConfigListeners = 
		new ADConcurrentHashMap<String, IAgentXMLServiceConfigListener>();
	
	/**
	 * Values currently applied per service, seeded from the XML at construction; notifyListeners
	 * and removePropertiesAfterRefresh compare new reads against it.
	 */
	final private ADConcurrentHashMap<String, Map<String,AgentConfigPropertyValue>> serviceProperties = new ADConcurrentHashMap<String, Map<String,AgentConfigPropertyValue>>();
	
	/**
	 * Maps each property name to its owning service; addListener fills it and the controller
	 * refresh reads it to route incoming properties.
	 */
	final private ConfigPropertyMap configPropertyMap;
	
	final private AnnotationPropertyListenerManager annotationPropertyManager;
	
	final private SensitiveDataScrubber dataScrubber;
	
	/**
	 * Keeps its previous value when the XML has no top-level configuration-properties element; it
	 * is false until first read.
	 */
	private boolean agentOverwrite;
	
	/**
	 * loadPropertiesFromXML returns at once while this is false; the constructor sets it just
	 * before initServiceProperties runs.
	 */
	private boolean constructorInitialized = false;
	
	/**
	 * Timestamp of the last controller node properties, echoed back in
	 * updateAppAgentConfigurationRequest; it is set to 0 whenever a local refresh finds
	 * agentOverwrite false.
	 */
	private long appAgentConfigTimeStamp = 0L;
	
	/**
	 * Replaced as a whole by an unmodifiable snapshot on each applied controller refresh, and
	 * volatile, so getNodeProperty reads it without taking the lock.
	 */
	private volatile Map<String, String> latestNodePropertiesFromController;
	
	/**
	 * Properties that were propagated to node property listeners.
	 */
	private final ADConcurrentHashMap<String, AgentConfigPropertyValue> annotationProperties =
		new ADConcurrentHashMap<String, AgentConfigPropertyValue>();
	
	/**
	 * Flat cache, keyed by property name across all services, of values from either origin that
	 * node-property listeners have not consumed; the deferred update actions replay from it.
	 */
	private final ADConcurrentHashMap<String, AgentConfigPropertyValue> latestNodeProperties =
            new ADConcurrentHashMap<String, AgentConfigPropertyValue>();
	
	/**
	 * Serialises the local-file refresh in doOnChange with controller updates in
	 * serviceConfigChanged.
	 */
	final private Object propertyUpdateLock = new Object();
	
	/**
	 * Pending replay actions keyed by property name, so a later registration for the same name
	 * replaces an earlier one; an entry is dropped once a refresh delivers that property, and
	 * updatePropertiesForNewListeners drains the rest.
	 */
	final private ADConcurrentHashMap<String, UpdateProperty> newListeners = 
		new ADConcurrentHashMap<String, UpdateProperty>();
	
	/**
	 * Names the poller thread, stores the collaborators, then loads the initial configuration;
	 * constructorInitialized must be set before initServiceProperties, or loadPropertiesFromXML
	 * would skip the kernel properties and scrubber filters.
	 */
	public AgentConfigWatchdog(String filename,
			ConfigPropertyMap configPropertyMap, SensitiveDataScrubber dataScrubber) {
		super(filename);
		
		this.setName("AD Thread-Config Poller");
		
		this.annotationPropertyManager = new AnnotationPropertyListenerManager();
		
		this.configPropertyMap = configPropertyMap;
		
		this.dataScrubber = dataScrubber;
		
		this.constructorInitialized = true;
		
		initServiceProperties();
	}
	
	
	private Document getConfigDocument() throws IOException, SAXException, ParserConfigurationException {
		Document configDoc = null;
		// On .NET the XML comes as a string from AgentDotNetConfigXML instead of the file at
		// getFilename().
		if (AgentProperties.getInstance().isDotNet()) {
			configDoc = XMLParseUtility.getXmlDocumentFromString(AgentDotNetConfigXML.getAppAgentConfigXML());
		} else {
			configDoc = XMLParseUtility.getXmlDocumentFromFile(new File(
					getFilename()));
		}
		return configDoc;
	}

	@Override
	protected void doOnChange() {
		try {
			Document xmlDoc = getConfigDocument();
			
			// Kernel properties are loaded first so that updateServicePropertiesFromXML sees the
			// agentOverwrite value from this same document; if a step throws, the steps already
			// run stay applied and the error is only logged.
			synchronized (propertyUpdateLock) {
				loadPropertiesFromXML(xmlDoc);
				refreshServicePropertiesFromXML(xmlDoc);
				updateServicePropertiesFromXML(xmlDoc);	
			} 
		} catch (Exception ex) {
			logger.warn("Error in initializing from app-agent-config.xml",ex);
		}
	}
	
	
	/**
	 * Reloads kernel properties and scrubber filters from the document root; agentOverwrite
	 * changes only when a configuration-properties element exists.
	 */
	protected void loadPropertiesFromXML(Document xmlDoc) {
		if (!constructorInitialized) {
			return;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("app-agent-config.xml changed at ["+ClockUtilsHelper.getDateFromLong(ClockUtils.getCurrentTime())+"]");
		}
		
		Element rootNode = xmlDoc.getDocumentElement();
		if (logger.isTraceEnabled()) {
			logger.trace("Agent Config Doc Read" + XMLWriter.safeGetStringRepresentationForElement(rootNode));
		}
		Element configNode = XMLParseUtility
				.getFirstDirectChildUnderWithName(rootNode,
						"configuration-properties");
		Map<String, String> props;
		if (configNode != null) {
			props = XMLParseUtility.getPropertiesForElementAsMap(configNode,
					"property");
			KernelProperties.getKernelProperties().load(props);
			agentOverwrite = KernelProperties.getKernelProperties()
					.getBooleanProperty(AGENT_OVERWRITE, false);

			logger.info("Agent overwrite set to " + agentOverwrite);
		}
		
		// Scrubber filters are parsed again from the root element on every call.
		if (dataScrubber != null) {
			dataScrubber.parseAndSetFiltersFromXml(rootNode);
		} else {
			logger.warn("Sensitive data scrubber was null!");
		}
	}
	
	
	
	/**
	 * Merges the newly read service properties into the existing ones.
	 * 
	 * If the property name does not exist then add it to the existing properties
	 * If the property name exist then
	 *     -- update the existing property with the newly read property
	 *     
	 * @param existingProperties
	 * @param newProperties
	 */
	private void mergeExistingAndNewProperties(Map <String, AgentConfigPropertyValue> existingProperties, 
			Map <String, AgentConfigPropertyValue> newProperties) {
		// Mutates existingProperties in place: new names are added, and a name already present is
		// updated through update() on the existing value object, so the reference held in the map
		// stays the same.
		for (String propertyName: newProperties.keySet()) {
			AgentConfigPropertyValue readProperty = newProperties.get(propertyName);
			if (!existingProperties.containsKey(propertyName)) {
				existingProperties.put(propertyName, readProperty);
			} else {
				AgentConfigPropertyValue existingProperty = existingProperties.get(propertyName);
				existingProperty.update(readProperty);
			}
		}
	}

	/**
	 * Read app-agent-config.xml to get the default configuration set in it.
	 * 
	 * @param xmlDoc
	 */
	private Map<String, Map<String, AgentConfigPropertyValue>> readServicePropertiesFromXML(Document xmlDoc) {
		// Merges two XML sections into a service-name map: the configuration-properties of each
		// enabled agent-service, then each service-configuration-properties block. For example,
		// agent-service x with {a} plus a service-configuration-properties block for x with {a, b}
		// yields x → {a updated from the second block, b}. A missing or unparsable enabled
		// attribute counts as false.
		Map<String, Map<String, AgentConfigPropertyValue>> servicePropertiesInitializedMap = new HashMap<String, Map<String, AgentConfigPropertyValue>>();
		

		// First read from agent-services 
		Element agentServiceElement = XMLParseUtility
				.getFirstDirectChildUnderWithName(
						xmlDoc.getDocumentElement(),
						"agent-services");

		List<Element> serviceNodes = XMLParseUtility
				.getListOfDirectSiblingsUnderWithName(
						agentServiceElement,
						"agent-service");

		for (Element serviceElement : serviceNodes) {
			String serviceName = XMLParseUtility.getAttributeMapForElement(
					serviceElement).get("name");
			boolean enabled = StringOperations.safeParseBoolean(
					XMLParseUtility.getAttributeMapForElement(serviceElement)
							.get("enabled"), false);
			
			if (enabled) {
				Element configNode = XMLParseUtility
						.getFirstDirectChildUnderWithName(serviceElement,
								"configuration-properties");
				if (configNode != null) {
					Map<String, AgentConfigPropertyValue> servicePropertiesRead = AgentConfigXMLParseUtility.getPropertiesForElementAsMap(configNode,
							"property", AgentConfigOrigin.APP_AGENT_CONFIG);
					// A service with an empty property list gets no entry at all, so a later
					// service-configuration-properties block for it is added as a fresh map.
					if (servicePropertiesRead.isEmpty()) {
						continue;
					}
					servicePropertiesInitializedMap.put(serviceName, servicePropertiesRead);
				}
			}
		}
		
		// Next read from service-configuration-properties
		List<Element> configurationPropertiesList = XMLParseUtility.getListOfDirectSiblingsUnderWithName(
				xmlDoc.getDocumentElement(),
				"service-configuration-properties");

		for (Element configNode : configurationPropertiesList) {
			String serviceName = XMLParseUtility.getAttributeMapForElement(
					configNode).get("agent-service");
			Map<String, AgentConfigPropertyValue> servicePropertiesRead = AgentConfigXMLParseUtility.getPropertiesForElementAsMap(configNode,
					"property", AgentConfigOrigin.APP_AGENT_CONFIG);
			// Blocks with a blank agent-service attribute or no properties are skipped; several
			// blocks for one service merge in document order.
			if (StringOperations.isEmptyAfterTrim(serviceName) || servicePropertiesRead.isEmpty()) {
				continue;
			}
			
			Map<String, AgentConfigPropertyValue> existingServicePropertiesReadForService = servicePropertiesInitializedMap.get(serviceName);
			if (existingServicePropertiesReadForService == null) {
				servicePropertiesInitializedMap.put(serviceName, servicePropertiesRead);
			} else {
				mergeExistingAndNewProperties(existingServicePropertiesReadForService, servicePropertiesRead);
			}
		}
		
		return servicePropertiesInitializedMap;
	}
	/**
	 * read all configured values of services read from app-agent-config.xml into
	 * cache
	 */
	private void initServiceProperties() {
		try {
			Document xmlDoc = getConfigDocument();

			loadPropertiesFromXML(xmlDoc);
			
			Map<String, Map<String, AgentConfigPropertyValue>> servicePropertiesRead = readServicePropertiesFromXML(xmlDoc);
			
			if (logger.isDebugEnabled()) {
				for (String serviceName: servicePropertiesRead.keySet()) {
					logger.debug("added service properties ["+servicePropertiesRead.get(serviceName)+"]");
				}
			}

			for (String serviceName: servicePropertiesRead.keySet()) {
				Map<String, AgentConfigPropertyValue> propertiesForCurrentService = servicePropertiesRead.get(serviceName);
				this.serviceProperties.put(serviceName, propertiesForCurrentService);
				
				latestNodeProperties.putAll(propertiesForCurrentService);
			}

			if (logger.isInfoEnabled()) {
				ADIterator<String> serviceNames = this.serviceProperties.keySetIterator();
				while(serviceNames.hasNext()) {
					String serviceName = serviceNames.next();
					logger.info("Service properties for "+serviceName+" = ["
							+this.serviceProperties.get(serviceName)+"]");
				}
			}

		} catch (Exception ex) {

			logger.warn(
					"Error in initializing from app-agent-config.xml",
					ex);
		}
	}

	
	/**
	 * Applies local service properties, but only when agentOverwrite is true; otherwise it returns
	 * early and sets the controller timestamp to 0, which the next request then sends.
	 */
	protected void updateServicePropertiesFromXML(Document xmlDoc) {
		if (!agentOverwrite) {
			logger.info("Agent overwrite set to false, ignoring local updates");
			appAgentConfigTimeStamp = 0L;
			return;
		}
		logger.info("Checking on service properties as app-agent-config.xml timestamp changed");
		logger.info("************ Started applying service properties from local config xml ***************");
			
		
		Map<String, Map<String, AgentConfigPropertyValue>> servicePropertiesRead = readServicePropertiesFromXML(xmlDoc);
		
		Map<String, AgentConfigPropertyValue> annotationPropagated = new HashMap<String, AgentConfigPropertyValue>();
		
		ADConcurrentHashMap<String, AgentConfigPropertyValue> newUpdateProperties = new ADConcurrentHashMap<String, AgentConfigPropertyValue>();
						
		for (String serviceName: servicePropertiesRead.keySet()) {
			Map<String, AgentConfigPropertyValue> propertiesReadForService =  servicePropertiesRead.get(serviceName);
			
			
			if (logger.isDebugEnabled()) {
				logger.debug("service properties for service ["+servicePropertiesRead.get(serviceName)+"] for service ["+serviceName+"]");
			}
			
			Set<String> annotationPropagatedForCurrentService = new HashSet<String>();
						
			for (String propertyKey: propertiesReadForService.keySet()) {
				AgentConfigPropertyValue propertyValue = propertiesReadForService.get(propertyKey);
				String propertyStringValue = propertyValue.getValue();
				// Every property read goes into the cache candidates, including those the
				// annotation manager accepts.
				newUpdateProperties.put(propertyKey, propertyValue);
				
				// A true return from propagate treats the property as a node property: it is kept
				// from service listeners and its pending replay is cancelled.
				if (annotationPropertyManager.propagate(propertyKey, propertyStringValue)) {
					annotationPropagatedForCurrentService.add(propertyKey);
					annotationPropagated.put(propertyKey, propertyValue);
					
					newListeners.remove(propertyKey);
				}
			}
			
			// Removal happens after the key loop so the map is not changed while its key set is
			// being iterated.
			for (String propertyValueKey: annotationPropagatedForCurrentService) {
				propertiesReadForService.remove(propertyValueKey);
			}
			
			// Runs before notifyListeners so that stale APP_AGENT_CONFIG values are reset before
			// the remaining ones are applied.
			removePropertiesAfterRefresh(serviceName,
					propertiesReadForService, AgentConfigOrigin.APP_AGENT_CONFIG);
			
			notifyListeners(serviceName,propertiesReadForService);
		}
	
		updateAnnotationPropertiesCacheAfterRefresh(annotationPropagated, AgentConfigOrigin.APP_AGENT_CONFIG);
	        

		// Second pass covering services absent from this read; an empty map makes every removable
		// APP_AGENT_CONFIG property with a listener count as removed.
		for (String serviceName: this.serviceProperties.getAllKeys()) {
			Map<String, AgentConfigPropertyValue> serviceProps = servicePropertiesRead.get(serviceName);
			if (serviceProps == null) {
				serviceProps = new HashMap<String, AgentConfigPropertyValue>();
			}
			
			removePropertiesAfterRefresh(serviceName, serviceProps, AgentConfigOrigin.APP_AGENT_CONFIG);
		}
		
		logger.info("------------ Finished applying service properties from local config xml ---------------");
		
		logger.info("****************************** start update local cache ******************************-");
		updatePropertiesCacheAfterRefresh(newUpdateProperties,
				AgentConfigOrigin.APP_AGENT_CONFIG);
		logger.info("----------------------------- finish update local cache -------------------------------");
	}

	/**
	 * get agent config properties for the service
	 * @param serviceName
	 */
	protected Map<String,AgentConfigPropertyValue> getAgentConfigPropertiesForServiceName(String serviceName) {
		// Returns the live cached map when one exists, so callers that change it change
		// serviceProperties; otherwise it returns a fresh map that is not stored.
		Map<String,AgentConfigPropertyValue> agentConfigPropsForServiceName = serviceProperties.get(serviceName);
		
		if (agentConfigPropsForServiceName == null) {
			agentConfigPropsForServiceName = new HashMap<String,AgentConfigPropertyValue>();
		}
		
		return agentConfigPropsForServiceName;
	}
	


	/**
	 * get all properties for a particular service name
	 * @param serviceName - name of service 
	 * @return - property map containing properties for service
	 */
	protected Map<String, String> getPropertiesForServiceName(String serviceName) {
		// Converts the cached values to plain strings and falls back to an empty map when the
		// conversion yields null.
		Map<String,AgentConfigPropertyValue> agentConfigPropsForServiceName =  serviceProperties.get(serviceName);
		Map<String, String> propsForServiceName = AgentConfigXMLParseUtility.getPropertyMapFromAgentConfigPropertyMap(agentConfigPropsForServiceName);
		
		if (propsForServiceName == null) {
			propsForServiceName = new HashMap<String, String>();
		}
		return propsForServiceName;
	}
	

	public void addListener(String serviceName, IAgentXMLServiceConfigListener listener) {
		serviceConfigListeners.put(serviceName, listener);
	}

	/**
	 * Records the owning service so that controller pushes for this property are routed here, adds
	 * the listener to the property's set (a listener already in the set is not added twice), and
	 * queues a replay of any cached value for the next controller response without node
	 * properties.
	 */
	public void addListener(String serviceName, String propertyName,
			IServicePropertyListener listener) {
		
		configPropertyMap.setServiceNameForProperty(serviceName, propertyName);
		
		Map<String, Set<IServicePropertyListener>> propNameVsListeners = servicePropertyListeners.get(serviceName);
		if (propNameVsListeners == null) {
			propNameVsListeners = new HashMap<String, Set<IServicePropertyListener>>();
			
			if (logger.isTraceEnabled()) {
				logger.trace("added listener for property name ["+propertyName+"] for service ["+serviceName+"] Listener ["+listener+"]");
			}
			
			Set<IServicePropertyListener> propertyListeners = new HashSet<IServicePropertyListener>();
			propertyListeners.add(listener);
			propNameVsListeners.put(propertyName, propertyListeners);

			
			servicePropertyListeners.put(serviceName, propNameVsListeners);
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("added listener for property name ["+propertyName+"] for service ["+serviceName+"] Listener ["+listener+"]");
			}
			Set<IServicePropertyListener> propertyListenersSet = propNameVsListeners.get(propertyName);
			if (propertyListenersSet == null) {
				propertyListenersSet  = new HashSet<IServicePropertyListener>();
				
				propNameVsListeners.put(propertyName, propertyListenersSet);
			}
			propertyListenersSet.add(listener);
		}
		// Keyed by property name, so this replaces any pending node-property replay for the same
		// name.
		newListeners.put(
				propertyName,
				new UpdateOnAddServiceListener(
						this,
						propertyName,
						serviceName));
		// The same name registered both here and as a node property triggers a warning only; both
		// registrations are kept.
		if (annotationPropertyManager.containsProperty(propertyName)) {
			logger.warn(DUPLICATE_LISTENER_REGISTRATION_WARNING + ": ["+propertyName+"] already registered in node property but still want to registered in service ["+serviceName+"]");
		}
	}


	/**
	 * Runs regardless of agentOverwrite: the configuration element of each enabled agent-service
	 * is handed to that service's XML config listener.
	 */
	protected void refreshServicePropertiesFromXML(Document xmlDoc) {
		if (logger.isDebugEnabled()) {
			logger.debug("Reading <config> changes for all services. agent-overwrite is ignored.");
		}
			
		Element agentServiceElement = XMLParseUtility
				.getFirstDirectChildUnderWithName(
						xmlDoc.getDocumentElement(),
						"agent-services");

		List<Element> serviceNodes = XMLParseUtility
				.getListOfDirectSiblingsUnderWithName(
						agentServiceElement,
						"agent-service");

		for (Element serviceElement : serviceNodes) {
			String serviceName = XMLParseUtility.getAttributeMapForElement(
					serviceElement).get("name");
			boolean enabled = StringOperations.safeParseBoolean(
					XMLParseUtility.getAttributeMapForElement(serviceElement)
							.get("enabled"), false);
			if (enabled) {
				Element configNode = XMLParseUtility
						.getFirstDirectChildUnderWithName(serviceElement,
								"configuration");
				if (configNode != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Notifying change in config for service:"
								+ serviceName);
					}
					notifyConfigChange(serviceName, configNode);
				}
			}
		}
	}
	
	/**
	 * For each property the annotation manager newly reports, queues a node-property replay and
	 * warns for each service that also has a listener for it.
	 */
	public void registerNodePropertyListener(Object listener) {
		List<String> addedProperties =
			annotationPropertyManager.registerNodePropertyListener(listener);
		for (String propertyName: addedProperties) {
			newListeners.put(
					propertyName,
					new UpdateOnAddAnnotationMethodListener(
							this,
							propertyName));
			for (Map<String, Set<IServicePropertyListener>> serviceListeners : 
				this.servicePropertyListeners.getAllValues()) 
			{
				if (serviceListeners.containsKey(propertyName)) {
					logger.warn(DUPLICATE_LISTENER_REGISTRATION_WARNING + ": ["+propertyName+"] already registered in service but still want to register in node property");
				}
			}
		}
	}
	
	/**
	 * Returns null before any controller refresh has been applied, and also when the key is absent
	 * from the last snapshot.
	 */
	public String getNodeProperty(String key) {
		return latestNodePropertiesFromController != null ? latestNodePropertiesFromController.get(key) : null;
	}

	/**
	 * Wraps a service's configuration element so that listeners receive it tagged as XML data.
	 */
	private static class ServiceConfigDataForNotify implements IServiceConfigData {
		private final Element configNode;
		
		ServiceConfigDataForNotify(Element configNode) {
			this.configNode = configNode;
		}
		
		@Override
		public ServiceConfigDataTypes getConfigType() {
			return ServiceConfigDataTypes.XML;
		}
		@Override
		public Object getConfigElement() {
			return configNode;
		}
	}
	
	/**
	 * Services with no XML config listener are skipped, with only a debug log.
	 */
	private void notifyConfigChange(String serviceName, Element configNode) {
		IAgentXMLServiceConfigListener listener =
			(IAgentXMLServiceConfigListener) this.serviceConfigListeners.get(serviceName);
		if (listener != null) {
			listener.serviceConfigChanged(new ServiceConfigDataForNotify(configNode));
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("no configChange listener for:"+serviceName);
			}
		}
		
	}
	
	/**
	 * Applies a controller push unless agentOverwrite is true, in which case nothing changes, not
	 * even the node property snapshot. Properties the annotation manager accepts go to
	 * node-property listeners; properties of kernel-properties go to KernelProperties; those with
	 * any other owning service go to that service's listeners; properties with no owner are only
	 * cached.
	 */
	protected void refreshServicePropertiesFromController(
			Map<String, String> agentProps) {

		logger.info("Received properties from controller, going to refresh.");
		if (agentOverwrite) {
			logger.info("Agent overwrite set to 'true'. Ignoring controller updates ");
			return;
		}

		BoundsEnforcer.updateNodeProperties(agentProps);

		boolean isDebugEnabled = logger.isDebugEnabled();

		Map<String, Map<String,AgentConfigPropertyValue>> newServiceProperties = new HashMap<String, Map<String,AgentConfigPropertyValue>>();

		Map<String, String> kernelProps = new HashMap<String, String>();
		
		Map<String, AgentConfigPropertyValue> immutableProps = new HashMap<>();
		
		Map<String, AgentConfigPropertyValue> annotationPropagated = 
			new HashMap<String, AgentConfigPropertyValue>();
		
		ADConcurrentHashMap<String, AgentConfigPropertyValue> newUpdateProperties = new ADConcurrentHashMap<String, AgentConfigPropertyValue>();
		
		
		for (String propName : agentProps.keySet()) {
			String serviceName = configPropertyMap
					.getServiceNameForProperty(propName);
			String propValue = agentProps.get(propName);
			
			newUpdateProperties.put(propName, new AgentConfigPropertyValue(propValue, AgentConfigOrigin.CONTROLLER));
			
			// When propagate accepts the property, any service listener for it is bypassed with a
			// warning, and the property is cached and tracked in annotationPropagated.
			if (annotationPropertyManager.propagate(propName, agentProps.get(propName))) {
				if (!StringOperations.isEmpty(serviceName)) {
					logger.warn(serviceName+" specific listener will be ignored for "+propName);
				}
				annotationPropagated.put(propName, 
						new AgentConfigPropertyValue(propValue,
								AgentConfigOrigin.CONTROLLER));
				
				newListeners.remove(propName);
				continue;
			}

			if (StringOperations.isEmpty(serviceName))
				continue;
			Map<String,AgentConfigPropertyValue> agentConfigPropertyMap = getAgentConfigPropertiesForServiceName(serviceName);
			
			AgentConfigPropertyValue configProperty = agentConfigPropertyMap.get(propName);
			
			if (configProperty == null) {
				configProperty = new AgentConfigPropertyValue(propValue, AgentConfigOrigin.CONTROLLER);
				
				if (isDebugEnabled) {
					logger.debug("Adding new service property [" + propName
							+ "] -> [" + propValue + "]" + " from controller.");
				}
			} else {
				// An immutable existing value wins. For example, if a cached immutable "0" meets a
				// pushed "1", "0" is kept, written back into agentProps below, and
				// updateExistingProperty issues no callback.
				if (configProperty.isMutable()) {
					configProperty = new AgentConfigPropertyValue(propValue, AgentConfigOrigin.CONTROLLER);
					
					if (isDebugEnabled) {
						logger.debug("Updating service property [" + propName
								+ "] -> [" + propValue + "]" + " from controller.");
					}
				} else {
					immutableProps.put(propName, configProperty);
					logger.info("Ignoring modification of immutable property, retaining [" + 
							propName + "], value [" + configProperty.getValue() + "]");
				}
			}
			
			// Kernel properties are loaded into KernelProperties and are not passed to service
			// property listeners on this path.
			if (serviceName.equals("kernel-properties")) {
				kernelProps.put(propName, configProperty.getValue());
			} else {
				Map<String, AgentConfigPropertyValue> newServiceProperty = newServiceProperties
						.get(serviceName);
				if (newServiceProperty == null) {
					newServiceProperty = new HashMap<String, AgentConfigPropertyValue>();
					newServiceProperties.put(serviceName, newServiceProperty);
				}
				newServiceProperty.put(propName, configProperty);
			}
		}
		
		// Overwrites the caller's map so that the snapshot returned by getNodeProperty shows the
		// retained immutable values.
		for (String propName : immutableProps.keySet()) {
			AgentConfigPropertyValue configProperty = immutableProps.get(propName);
			agentProps.put(propName, configProperty.getValue());
		}

		if (kernelProps.size() > 0) {
			KernelProperties.getKernelProperties().load(kernelProps);
		}

		logger.info("************ Started applying service properties from controller ***************");

		updateAnnotationPropertiesCacheAfterRefresh(
				annotationPropagated, AgentConfigOrigin.CONTROLLER);
		
		// Removal runs before notification; an empty map for a service resets all of its mutable
		// CONTROLLER-origin properties that have listeners.
		for (String serviceName : this.serviceProperties.getAllKeys()) {
			Map<String, AgentConfigPropertyValue> serviceProps = newServiceProperties
					.get(serviceName);
			if (serviceProps == null) {
				serviceProps = AgentCollectionHelper.emptyMap();
			}
			
			removePropertiesAfterRefresh(serviceName, serviceProps,
					AgentConfigOrigin.CONTROLLER);
		}

		for (String serviceName : newServiceProperties.keySet()) {
			Map<String, AgentConfigPropertyValue> serviceProps = newServiceProperties
					.get(serviceName);

			notifyListeners(serviceName, serviceProps);
		}

		logger.info("------------ Finished applying service properties from controller ---------------\n");
		
		// The snapshot is published only after listeners have been notified.
		latestNodePropertiesFromController = CollectionHelper.unmodifiableMap(agentProps);
		
		logger.info("****************************** start update local cache ******************************-");
		updatePropertiesCacheAfterRefresh(newUpdateProperties,
				AgentConfigOrigin.CONTROLLER);
		logger.info("----------------------------- finish update local cache -------------------------------");
	}


	/**
	 * Applies only properties that have a registered listener in this service; others are not
	 * stored in serviceProperties. Each property's callbacks are wrapped in their own try block so
	 * that one failing listener does not stop the rest, and success cancels the pending replay.
	 */
	private void notifyListeners(String serviceName,
			Map<String, AgentConfigPropertyValue> servicePropertiesRead) {
		Map<String, Set<IServicePropertyListener>> propertyNameVsListeners = 
			this.servicePropertyListeners.get(serviceName);
		
		if (propertyNameVsListeners == null) {
			return;
		}
		
		Map<String,AgentConfigPropertyValue> currentServiceProps = this.serviceProperties.get(serviceName);
		
		// Creates and stores the service map on first use, so addNewProperty can record into it.
		if (currentServiceProps == null) {
			currentServiceProps  = new HashMap<String, AgentConfigPropertyValue>();
			this.serviceProperties.put(serviceName, currentServiceProps);
		}
		
		for(String propertyName: servicePropertiesRead.keySet()) {
			AgentConfigPropertyValue newConfigProperty = servicePropertiesRead.get(propertyName);
			
			if (!propertyNameVsListeners.containsKey(propertyName))
				continue;
			
			Set<IServicePropertyListener> servicePropertyNameListeners = propertyNameVsListeners.get(propertyName);
			
			try {
				if (!currentServiceProps.containsKey(propertyName)) {
					addNewProperty(currentServiceProps, serviceName,
							propertyName,
							newConfigProperty,
							servicePropertyNameListeners);
				} else {
					updateExistingProperty(currentServiceProps, serviceName,
							propertyName, newConfigProperty,
							servicePropertyNameListeners);
				}
				newListeners.remove(propertyName);
			} catch (Exception e) {
				logger.error("Error in updating service config propertyName "
						+ propertyName, e);
			}
		}
	}


	/**
	 * Calls every listener for the property with the new value, offers it to the annotation
	 * manager as well, and then stores it as the current value.
	 */
	private void addNewProperty(
			Map<String, AgentConfigPropertyValue> currentServiceProps,
			String serviceName, String propertyName,
			AgentConfigPropertyValue newConfigProperty,
			Set<IServicePropertyListener> listeners) {
		String newPropertyValue = newConfigProperty.getValue();
		logger.debug("Call back for new property for service ["
				+ serviceName + "]" + "property key ["
				+ propertyName + "] " + "Value ["
				+ newPropertyValue + "]");
		for (IServicePropertyListener listener : listeners) {
			listener.servicePropertyChanged(serviceName,
					propertyName, newPropertyValue);
		}
		this.annotationPropertyManager.propagate(propertyName, newPropertyValue);
		currentServiceProps.put(propertyName, newConfigProperty);
	}


	/**
	 * Calls listeners only when the current value is mutable and the string differs. For example,
	 * current "5" with new "5" does nothing, while new "6" notifies the listeners and replaces the
	 * stored value.
	 */
	private void updateExistingProperty(
			Map<String, AgentConfigPropertyValue> currentServiceProps,
			String serviceName, String propertyName,
			AgentConfigPropertyValue newConfigProperty,
			Set<IServicePropertyListener> listeners) {
		boolean isDebugEnabled = logger.isDebugEnabled();
		AgentConfigPropertyValue currentConfigProperty = currentServiceProps
				.get(propertyName);
		String newPropertyValue = newConfigProperty.getValue();

		if (isDebugEnabled) {
			logger.debug("Current Service Props -" + propertyName + "-"
					+ currentConfigProperty.getValue());
		}

		if (currentConfigProperty.isMutable()  &&
				!EqualsUtil.safeCompareStrings(
					currentConfigProperty.getValue(),
					newPropertyValue))
		{
			if (isDebugEnabled) {
				logger.debug("Call back for changed propertyName for service ["
						+ serviceName + "]" + "propertyName key ["
						+ propertyName + "] " + "Value ["
						+ newPropertyValue + "]");
			}
			
			for (IServicePropertyListener listener : listeners) {
				listener.servicePropertyChanged(serviceName,
						propertyName, newPropertyValue);
			}
			
			this.annotationPropertyManager.propagate(propertyName, newPropertyValue);
			
			currentServiceProps.put(propertyName, newConfigProperty);

		}
	}
	
	/**
	 * Resets properties that have listeners, are mutable, came from the same origin and are
	 * missing from propertiesRead; listeners receive "" as the removal signal. For example, with
	 * current {a: CONTROLLER, b: APP_AGENT_CONFIG} and an empty controller read, only a is reset.
	 */
	private void removePropertiesAfterRefresh(String serviceName,
			Map<String, AgentConfigPropertyValue> propertiesRead,
			AgentConfigOrigin origin) {
		Map<String,AgentConfigPropertyValue> currentProperties = this.serviceProperties.get(serviceName);
		
		if (currentProperties == null) return;
		
		Map<String, Set<IServicePropertyListener>> propertyNameVsListeners = 
			this.servicePropertyListeners.get(serviceName);
	
		if (propertyNameVsListeners == null)
			return;
	
		Iterator<String> propItr = currentProperties.keySet().iterator();
		
		ArrayList<String> propsToRemove = new ArrayList<String>();
		
		while (propItr.hasNext()) {
			String propertyName = propItr.next();
	
			if (!propertyNameVsListeners.containsKey(propertyName))
				continue;
			
			AgentConfigPropertyValue currentConfigProperty = currentProperties.get(propertyName);
	
			if (canRemove(currentConfigProperty, origin) &&  !propertiesRead.containsKey(propertyName)) {
				logger.debug("Call back for removed property for service ["
						+ serviceName + "] for property key [" + propertyName
						+ "]");
				propsToRemove.add(propertyName);
				Set<IServicePropertyListener> propertyListeners = propertyNameVsListeners
						.get(propertyName);
				
				for (IServicePropertyListener listener : propertyListeners) {
					listener.servicePropertyChanged(serviceName, propertyName,
							"");
				}
				this.annotationPropertyManager.propagate(propertyName, "");
			}
		}
		
		// Removed after the scan so the map is not changed while its key set is being iterated.
		for (String s: propsToRemove) {
			currentProperties.remove(s);
		}
	}

	@Override
	public void updateAppAgentConfigurationRequest(
			IAppAgentConfigurationRequest appAgentConfigRequest) {
		// -1 asks for the full node property set; otherwise the last timestamp is sent, which is 0
		// after a local refresh with agentOverwrite off.
		NodeProperties appAgentConfig;
		if (appAgentConfigRequest.isFullConfigUpdateRequested()){
			appAgentConfig = new NodeProperties(-1L,null);
		}else{
			appAgentConfig = new NodeProperties(appAgentConfigTimeStamp, null);
		}	
	    appAgentConfigRequest.setNodeProperties(appAgentConfig);
	}

	@Override
	public void serviceConfigChanged(
			IAppAgentConfigurationRequest configResponse) {
		NodeProperties agentConfig = configResponse
				.getNodeProperties();

		// local config changes and controller updates must not be applied in parallel
		synchronized (propertyUpdateLock) {
			// A response without node properties is used to replay cached values to listeners
			// registered since the last refresh.
			if (agentConfig == null) {
				updatePropertiesForNewListeners();
			} else {
				// The timestamp is stored even if agentOverwrite later causes the pushed values to
				// be ignored.
				appAgentConfigTimeStamp = agentConfig.getTimestamp();
				Map<String, String> agentProps = NameValuePair
						.convertNameValuePairsToMap(agentConfig
								.getNameValuePairs());
	
				if (logger.isDebugEnabled()) {
					logger.debug("Watchdog timestamp set to >"
							+ appAgentConfigTimeStamp);
					logger.debug("Controller updates >>");
					for (String s : agentProps.keySet()) {
						logger.debug("name [" + s
								+ "], value [" + agentProps.get(s) + "]");
					}
				}
	
				refreshServicePropertiesFromController(agentProps);
			}
		}
	}
	
	
	/**
	 * Resets node properties of this origin that are mutable and absent from the new set by
	 * propagating "", then adds all new entries; entries from the other origin or that are
	 * immutable are kept.
	 */
	private void updateAnnotationPropertiesCacheAfterRefresh(
			Map<String, AgentConfigPropertyValue> newProperties,
			AgentConfigOrigin origin) 
	{
		ADIterator<String> iterator = this.annotationProperties.keySetIterator();
		ArrayList<String> propertyKeysToReset = new ArrayList<String>();
		while (iterator.hasNext()) {
			String propertyKey = iterator.next();
			AgentConfigPropertyValue propertyValue = this.annotationProperties.get(propertyKey);
			
			if (canRemove(propertyValue, origin) && !newProperties.containsKey(propertyKey)) {
				this.annotationPropertyManager.propagate(propertyKey, "");
				logger.info("["+propertyKey+"] removed from the setting, the property will be reset");
				propertyKeysToReset.add(propertyKey);
			}
		}
		
		for (String propertyKey: propertyKeysToReset) {
			this.annotationProperties.remove(propertyKey);
		}
		
		this.annotationProperties.putAll(newProperties);
	}
	
	
	/**
	 * Rebuilds this origin's share of the replay cache: absent mutable same-origin entries are
	 * dropped, and new keys are stored untrimmed, with only a warning about whitespace.
	 */
	private void updatePropertiesCacheAfterRefresh(
			ADConcurrentHashMap<String, AgentConfigPropertyValue> newProperties,
			AgentConfigOrigin origin) 
	{
		ADIterator<String> keyIterator = this.latestNodeProperties.keySetIterator();
		ArrayList<String> propertyKeysToReset = new ArrayList<String>();
		while (keyIterator.hasNext()) {
			String propertyKey = keyIterator.next();
			AgentConfigPropertyValue propertyValue = this.latestNodeProperties.get(propertyKey);
			
			if (canRemove(propertyValue, origin) && !newProperties.containsKey(propertyKey)) {
				logger.info("["+propertyKey+"] removed from the cache");
				propertyKeysToReset.add(propertyKey);
			}
		}
		
		for (String propertyKey: propertyKeysToReset) {
			this.latestNodeProperties.remove(propertyKey);
		}
		
		ADIterator<String> newKeyIterator = newProperties.keySetIterator();
		while (newKeyIterator.hasNext()) {
			String newPropertyKey = newKeyIterator.next();
			String trimmedPropertyKey= newPropertyKey.trim();
			if(! newPropertyKey.equals(trimmedPropertyKey))
				logger.warn(LEADING_TRAILING_SPACE_IN_PROPERTY_WARNING+" '"+newPropertyKey+"'");
			
			// properties already applied to node property listeners are not cached again
			if (!annotationProperties.containsKey(newPropertyKey)) {
				AgentConfigPropertyValue propertyValue = newProperties.get(newPropertyKey);
				logger.info("update property cache ["+newPropertyKey+"] set to ["+propertyValue+"]");
				this.latestNodeProperties.put(newPropertyKey, propertyValue);
			}
		}
	}
	
	/**
	 * Both conditions must hold, so a local refresh never removes a controller value and an
	 * immutable value is never removed.
	 */
	private boolean canRemove(AgentConfigPropertyValue configPropertyValue,
			AgentConfigOrigin origin) {
		return configPropertyValue.isMutable() && origin == configPropertyValue.getOrigin();
    }
	
	
	/**
	 * Runs every pending replay and then clears the queue, so entries with no cached value are
	 * also discarded.
	 */
	private void updatePropertiesForNewListeners() {
		for (UpdateProperty property: newListeners.getAllValues()) {
			property.update();
		}
		newListeners.clear();
	}
	
	/**
	 * Deferred action run once from updatePropertiesForNewListeners.
	 */
	protected interface UpdateProperty {
		void update();
	}
	
		
	private abstract class UpdateOnAddListener implements UpdateProperty {
		protected final String propertyName;
		
		@Override
		abstract public void update();
		
		public UpdateOnAddListener(String propertyName) {
			this.propertyName = propertyName;
		}
	}
	
	
	/**
	 * Replays a cached value to a newly registered node-property listener, then moves the entry
	 * from latestNodeProperties into annotationProperties so it is not cached again.
	 */
	private class UpdateOnAddAnnotationMethodListener extends
			UpdateOnAddListener {

		private AgentConfigWatchdog watchdog;
		public UpdateOnAddAnnotationMethodListener(AgentConfigWatchdog watchdog, String propertyName) {
			super(propertyName);
			this.watchdog = watchdog;
		}

		@Override
		public void update() {
			logger.info("Try applying cache for new node property listener ["+propertyName+"]");
			
			AgentConfigPropertyValue propertyValue = this.watchdog.latestNodeProperties.get(propertyName);
			
			if (propertyValue == null) {
				logger.debugParams("No cache found for new added node property Listener [{}], will not update the property", new Object[]{propertyName});
				return;
			}
			
			logger.info("Applying property for new added node property listener, set ["+propertyName+"] to ["+propertyValue+"]");
			
			this.watchdog.annotationPropertyManager.propagate(propertyName,propertyValue.getValue());
			watchdog.annotationProperties.put(propertyName, propertyValue);
			watchdog.latestNodeProperties.remove(propertyName);
		}

	}
	
	
	/**
	 * Replays a cached value to a newly registered service property listener through
	 * addNewProperty, which calls every listener for that property, not just the new one, and then
	 * drops the value from the cache.
	 */
	private class UpdateOnAddServiceListener implements UpdateProperty {

		private AgentConfigWatchdog watchdog;
		private String propertyName;
		private String serviceName;
		
		
		public UpdateOnAddServiceListener(AgentConfigWatchdog watchdog, String propertyName, String serviceName) {
			this.watchdog = watchdog;
			this.propertyName = propertyName;
			this.serviceName = serviceName;
		}
      
      
		@Override
		public void update() {
			
			// Kernel properties are never replayed on this path; only a warning is logged.
			if (serviceName.equals("kernel-properties")) {
				logger.warn("Property update for registering kernel property ["+propertyName+"] listener"
					+ "ignored");
				return;
			}
			logger.debugParams("Try applying cache for new added service listener [{}]", new Object[]{propertyName});
			
			AgentConfigPropertyValue propertyValue = this.watchdog.latestNodeProperties.get(propertyName);
			
			if (propertyValue == null) {
				logger.debugParams("No cache found for new added service Listener [{}], will not update the property", new Object[]{propertyName});
				return;
			}
			
			logger.info("Applying property for new added service listener from cache, set ["+propertyName+"] to ["+propertyValue+"]");
			
			Map<String,AgentConfigPropertyValue> currentProperties = this.watchdog.serviceProperties.get(serviceName);
			if (currentProperties == null) {
				currentProperties = new HashMap<String, AgentConfigPropertyValue>();
				
				this.watchdog.serviceProperties.put(serviceName, currentProperties);
			}
			
			watchdog.addNewProperty(currentProperties, serviceName, propertyName, propertyValue,
					watchdog.servicePropertyListeners.get(serviceName).get(propertyName));
			
			watchdog.latestNodeProperties.remove(propertyName);
			
		}

	}

}
