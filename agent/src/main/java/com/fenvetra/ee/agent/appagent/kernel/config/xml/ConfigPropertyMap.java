/*
 * Builds a lookup from each configuration property name to the service that owns it. The lookup is
 * read once, at construction, from the bundled config template. Properties directly under the
 * root's configuration-properties map to KERNEL_PROPS, and those under an agent-service map to
 * that service's name attribute. Later puts overwrite earlier ones, so a name listed under both
 * kernel and a service ends up with the service. The setters can add or override entries
 * afterwards.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.xml.sax.SAXException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ConfigPropertyMap extends AgentConfigTagNames {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.ConfigPropertyMap");
    /**
     * Keyed by property name, with the owning service name as value.
     */
    private ADConcurrentHashMap<String, String> propertyKeyToServiceName;

    /**
     * Initialization errors are logged, not thrown. Because the map is created before parsing
     * starts, a failure leaves whatever entries were added up to that point.
     */
    ConfigPropertyMap() {
        try{
            initPropKeyToServiceNameMap();
        }catch(Exception e){
            logger.error("Error in initializing configuration map cache", e);
        }
    }

    /**
     * Returns null for a name that the template did not list and no setter has registered.
     */
    final String getServiceNameForProperty(String propertyName){
        return propertyKeyToServiceName.get(propertyName);
    }

    /**
     * The arguments arrive as service then property, but they are stored with the property name as
     * the key.
     */
    final void setServiceNameForProperty(String serviceName, String propertyName){
        propertyKeyToServiceName.put(propertyName,serviceName);
    }

    /**
     * Overwrites any service mapping that the property already had.
     */
    public final void setKernelProperty(String propertyName) {
        propertyKeyToServiceName.put(propertyName,KERNEL_PROPS);
        if(logger.isDebugEnabled()){
            logger.debug("Adding kernel property to config property map "+ propertyName);
        }
    }

    private void initPropKeyToServiceNameMap() throws IOException, SAXException, ParserConfigurationException {
        propertyKeyToServiceName = new ADConcurrentHashMap<String, String>();
        // The template comes from this class's class loader, or from the boot class path libraries
        // when there is none.
        final Document xmlDoc = XMLParseUtility.getXmlDocumentFromInputStream(ConfigPropertyMapHelper.getResourceAsStreamForThisClassloader(this));
        // Only a direct child of the root is read; nested configuration-properties are handled in
        // the service loop below.
        Element configNode = XMLParseUtility.getFirstDirectChildUnderWithName(xmlDoc.getDocumentElement(), CONFIGURATION_PROPERTIES);
        if(configNode !=null){
            final Map<String, String> props =
                    XMLParseUtility.getPropertiesForElementAsMap(configNode, PROPERTY);
            for(String name: props.keySet()){
                propertyKeyToServiceName.put(name, KERNEL_PROPS);
            }
        }
        final Element agentServiceElement = XMLParseUtility.getFirstDirectChildUnderWithName(xmlDoc.getDocumentElement(), AGENT_SERVICES);
        final List<Element> serviceNodes = XMLParseUtility.getListOfDirectSiblingsUnderWithName(agentServiceElement, AGENT_SERVICE);
        for (Element serviceElement : serviceNodes) {
            // The service name comes from the element's name attribute.
            String serviceName = (String) XMLParseUtility.getAttributeMapForElement(serviceElement).get(NAME);
            configNode = XMLParseUtility.getFirstDirectChildUnderWithName(serviceElement, CONFIGURATION_PROPERTIES);
            // Services without configuration-properties, or with no property elements, add
            // nothing.
            if(configNode == null){
                continue;
            }
            final Map<String,  String> props =
                    XMLParseUtility.getPropertiesForElementAsMap(configNode, PROPERTY);
            if(props==null || props.isEmpty()){
                continue;
            }
            for(String name : props.keySet()){
                // If several services list the same property, the one processed last wins.
                propertyKeyToServiceName.put(name,serviceName);
            }

        }
        // Dumps the finished map only when trace logging is on.
        printProperties();
    }

    private void printProperties(){
        if(logger.isTraceEnabled()){
            logger.trace("Config property map initialized >>");
            final ADIterator<String> it =propertyKeyToServiceName.keySetIterator();
            while(it.hasNext()){
                final String s = it.next();
                logger.trace("name ["+s+"], value ["+propertyKeyToServiceName.get(s)+"]");
            }
            
        }
    }

}
