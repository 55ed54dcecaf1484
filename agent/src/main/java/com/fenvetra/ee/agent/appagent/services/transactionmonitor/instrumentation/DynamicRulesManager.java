package com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IInstrumentationPropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import com.fenvetra.ee.util.xml.XMLWriteException;
import com.fenvetra.ee.util.xml.XMLWriter;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds one listener per property name and the per-property set of matched class names, and
 * persists those matches to bcirules.xml under the node's runtime conf directory.
 */
@Singleton
public class DynamicRulesManager {
    /**
     * The logger
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.DynamicRulesManager");

    /**
     * Map of instrumentation property names and their listeners
     */
    private final ConcurrentMap<String, IInstrumentationPropertyListener> listeners = new ConcurrentHashMap<String, IInstrumentationPropertyListener>();

    /**
     * Map of instrumentation property names and the match resolution that resulted in a match for that property
     */
    private final ConcurrentMap<String, Set<String>> registeredPropertyMatches = new ConcurrentHashMap<String, Set<String>>();

    /**
     * The file name of bcirules.xml contains property entries
     */
    public static final String FILE_NAME = "bcirules.xml";

    /**
     * The install manager
     */
    private final IAgentInstallManager installManager;

    @Inject
    public DynamicRulesManager(IAgentInstallManager theInstallManager){
        this.installManager = theInstallManager;

    }
    /**
     * Load rules properties from bcirules.xml
     */
    public void loadRules(){
        // Any failure while reading or applying the file is logged at info and swallowed, so a bad
        // or unreadable rules file never stops startup; entries applied before the failure stay in
        // effect.
        try {
            // Load bcirules.xml and assign rule for each instrumentation-property
            Map<String, String> props = readXML();
            for (Map.Entry<String, String> entry : props.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                Set<String> classNames = StringOperations.parseCommaSeparatedStringAsSet(value);

                // Listeners are only notified if they were added before loadRules runs; a listener
                // added later is not replayed the loaded class names.
                IInstrumentationPropertyListener listener = getListener(key);
                if (listener != null) {
                    listener.instrumentationPropertyChanged(key, classNames);
                }
                // Replaces any matches already recorded for this key, so calls to
                // registerPropertyMatch made before loading are lost for properties present in the
                // file.
                registeredPropertyMatches.put(key, new CopyOnWriteArraySet<String>(classNames));
            }
        } catch (Exception e) {
            logger.info("Could not parse Custom BCI Match Rules", e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Initialized DynamicsRulesManager");
        }
    }
    /**
     * Associates an listener to a property name.  When the property changes, the
     * listener will be notified
     */
    public void addListener(String propertyName, IInstrumentationPropertyListener listener) {
        // A second listener for the same property name replaces the first; only one listener per
        // property is ever notified.
        listeners.put(propertyName, listener);

        if (logger.isDebugEnabled()) {
            logger.debug("Associated IInstrumentationPropertyListener ["
                    + listener + "] to property [" + propertyName + "]");
        }
    }

    /**
     * Notifies listeners of a class name property change.
     * @param propertyName the name of the property to notify
     * @param className the name of the class
     * @return true if the property was associated with a listener or false if not
     */
    public boolean notifyListener(String propertyName, String className) {
        IInstrumentationPropertyListener listener = listeners.get(propertyName);
        if (listener != null) {
            // The listener receives a one-element set, not the full set of matched classes, and
            // nothing is recorded in registeredPropertyMatches here.
            listener.instrumentationPropertyChanged(propertyName, Collections.singleton(className));
            return true;
        } else {
            return false;
        }
    }
    /**
     * Indicates whether a property has been matched for a class
     * @param propertyName the name of the property that was matched
     * @param className the name of the class
     * @return true if the property was registered with the class or false if not
     */
    public boolean isPropertyRegisteredForClass(String propertyName, String className) {
        Set<String> classNames = registeredPropertyMatches.get(propertyName);
        // An unknown property is reported as not registered rather than failing.
        return classNames == null ? false : classNames.contains(className);
    }

    /**
     * Indicates that a property has been registered for a class
     * @param propertyName the name of the property that was matched
     * @param className the name of the class
     */
    public void registerPropertyMatch(String propertyName, String className) {
        // The containsKey check avoids allocating a set on every call; putIfAbsent keeps the first
        // set if two threads race, so the following get always sees the shared set.
        if (!registeredPropertyMatches.containsKey(propertyName)) {
            registeredPropertyMatches.putIfAbsent(propertyName, new CopyOnWriteArraySet<String>());
        }
        registeredPropertyMatches.get(propertyName).add(className);
   }

    /**
     * Gets the listener for the property name
     */
    IInstrumentationPropertyListener getListener(String propertyName) {
        return listeners.get(propertyName);
    }

    /**
     * Reads instrumentation properties saved in the property XML file
     *
     * @return A map of properties read from XML file
     * @throws java.io.IOException                          If encountered an IO exception
     * @throws SAXException                                 If encountered a parser exception
     * @throws ParserConfigurationException
     *                                                      If encountered a parsing configuration exception
     */
    Map<String, String> readXML()
            throws IOException, SAXException, ParserConfigurationException {
        File rulesFile = getRulesFile();
        if (!rulesFile.exists()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Rules file [" + rulesFile + "] does not exist on disk");
            }
            // A missing file means no rules, not an error, so a first run with no saved state
            // loads nothing.
            return Collections.emptyMap();
        }

        logger.info("Reading current dynamic rules from [" + rulesFile.getCanonicalPath() + "]");
        // Stays empty when the root has no instrumentation-properties child, so a file with an
        // unexpected layout yields no rules.
        Map<String, String> props = Collections.emptyMap();

        Document xmlDoc = XMLParseUtility.getXmlDocumentFromFile(rulesFile);

        Element propsNode = XMLParseUtility.getFirstDirectChildUnderWithName(
                xmlDoc.getDocumentElement(),
                "instrumentation-properties");

        if (propsNode != null) {
            props = XMLParseUtility.getPropertiesForElementAsMap(
                    propsNode,
                    "property");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Read properties [" + props + "] from rules file [" + rulesFile.getCanonicalPath() + "]");
        }

        return props;
    }

    /**
     * Writes instrumentation properties to the property XML file
     *
     * @throws ParserConfigurationException
     *          If encountered a parsing configuration exception
     * @throws XMLWriteException If the XML could not be written
     */
    public void writeXML() throws ParserConfigurationException, XMLWriteException {
        File rulesFile = getRulesFile();

        // The directory is never created here; if it is missing nothing is written and no
        // exception is raised.
        if (!rulesFile.getParentFile().exists()) {
            logger.info("The config directory " + rulesFile.getParentFile() + " is not initialized, not writing " + rulesFile);
            return;  //  the conf directory has to be created for writing to go through.
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Writing properties [" + registeredPropertyMatches + "] to file [" + rulesFile + "]");
        }

        XMLWriter xmlWriter = new XMLWriter();
        Document xmlDoc = xmlWriter.getDocument();
        // The root and child element names must match what readXML looks up; readXML only looks
        // for instrumentation-properties directly under the root, whatever the root is called.
        Element rootElement = xmlDoc.createElement("multiple-inheritance-rules");
        xmlDoc.appendChild(rootElement);
        Element propRootElement = xmlDoc.createElement("instrumentation-properties");
        rootElement.appendChild(propRootElement);
        // Iterates a live concurrent map, so matches registered during the write may or may not be
        // included, but iteration never throws.
        for (String property : registeredPropertyMatches.keySet()) {
            Set<String> classNames = registeredPropertyMatches.get(property);
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put("name", property);
            attributes.put("value", StringOperations.convertToCommaSeparateString(classNames));
            xmlWriter.addTextNode(
                    propRootElement,
                    "property",
                    attributes);
        }

        XMLWriter.saveToFile(xmlWriter.getDocument().getDocumentElement(), rulesFile);

        if (logger.isDebugEnabled()) {
            logger.debug("Wrote properties [" + registeredPropertyMatches + "] to file [" + rulesFile + "]");
        }
    }

    /**
     * Gets the file of the rules XML
     *
     * @return The file of the rules XML
     */
    private File getRulesFile() {
        // Resolves on every call, so a change in the install manager's conf or node directory is
        // picked up on the next read or write.
        String path = installManager.getRuntimeConfDirectory() +
                File.separator + installManager.getNodeDirName() +
                File.separator + FILE_NAME;
        return new File(path);
    }
}
