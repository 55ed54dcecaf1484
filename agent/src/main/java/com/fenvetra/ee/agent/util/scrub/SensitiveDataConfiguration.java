/*
 * Holds the URL, data and message filter lists that come from node properties. The constructor
 * registers this object with IConfigManager, which then delivers property values to the
 * @NodeProperty methods. Each change method compares the new string with the last one it saw. When
 * they differ, it wraps the string in a <root> element, parses it with the matching parser, and
 * publishes a freshly built list through a volatile field. Readers therefore see either the old
 * list or the new one as a whole. An empty value or a parse failure publishes an empty list.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "SensitiveDataConfiguration")
public class SensitiveDataConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SensitiveDataConfiguration");
    private static final String SENSITIVE_URL_FILTERS = "sensitive-url-filters";
    private static final String SENSITIVE_DATA_FILTERS = "sensitive-data-filters";
    private static final String SENSITIVE_MESSAGE_FILTERS = "sensitive-message-filters";
    /**
     * This class replaces these lists whole and never modifies them in place; the getters hand out
     * these references directly.
     */
    private volatile List<SensitiveURLConfig> nodePropertyUrlFilters = new ArrayList<SensitiveURLConfig>();
    private volatile List<SensitiveDataConfig> nodePropertyDataFilters = new ArrayList<SensitiveDataConfig>();
    private volatile List<SensitiveMessageConfig> nodePropertyMessageFilters = new ArrayList<SensitiveMessageConfig>();

    /**
     * Last raw value received for each property, used to skip repeated updates. Each starts as "",
     * matching the annotations' default value.
     */
    private String urlFiltersString = "";
    private String dataFiltersString = "";
    private String messageFiltersString = "";

    @Inject
    public SensitiveDataConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    public List<SensitiveURLConfig> getNodePropertyUrlFilters() {
        return nodePropertyUrlFilters;
    }

    public List<SensitiveDataConfig> getNodePropertyDataFilters() {
        return nodePropertyDataFilters;
    }

    public List<SensitiveMessageConfig> getNodePropertyMessageFilters() {
        return nodePropertyMessageFilters;
    }

    @NodeProperty(key = SENSITIVE_URL_FILTERS, defaultValue = "", description = "Provides sensitive url filters")
    public void changeUrlFiltersProperty(final String newPropertyValue) {
        // When the value equals the last one seen, the current list is kept and nothing is logged.
        if (!StringOperations.eqOrNull(urlFiltersString, newPropertyValue)) {
            // This local shadows the field and starts empty, so both the empty branch and a failed
            // parse publish an empty list.
            List<SensitiveURLConfig> nodePropertyUrlFilters = new ArrayList<SensitiveURLConfig>();
            if (StringOperations.isEmpty(newPropertyValue)) {
                urlFiltersString = "";
                logger.info("Setting " + SENSITIVE_URL_FILTERS + " to Empty");
            } else {
                try {
                    // Recorded before parsing. A value that fails to parse is therefore still
                    // remembered, and sending it again is skipped, leaving the list empty until a
                    // different value arrives.
                    urlFiltersString = newPropertyValue;
                    // The property may hold several top-level elements, and an XML document needs
                    // a single root. For example, "<a/><b/>" becomes "<root> <a/><b/> </root>".
                    Document xmlDoc = XMLParseUtility.getXmlDocumentFromString(addParentTagToXmlString(newPropertyValue));
                    Element rootNode = xmlDoc.getDocumentElement();
                    nodePropertyUrlFilters = SensitiveURLConfigParser.parse(rootNode);
                    logger.info("Setting " + SENSITIVE_URL_FILTERS + " to " + urlFiltersString);
                } catch (Exception e) {
                    // Also catches XML syntax errors and the IllegalArgumentException that the
                    // parsers throw for bad filter attributes.
                    logger.warn("Unable to parse the sensitive url filters", e);
                }
            }
            // A single volatile write, so readers never see a half-built list.
            this.nodePropertyUrlFilters = nodePropertyUrlFilters;
        }
    }

    @NodeProperty(key = SENSITIVE_DATA_FILTERS, defaultValue = "", description = "Provides sensitive data filters")
    public void changeDataFiltersProperty(final String newPropertyValue) {
        if (!StringOperations.eqOrNull(dataFiltersString, newPropertyValue)) {
            List<SensitiveDataConfig> nodePropertyDataFilters = new ArrayList<SensitiveDataConfig>();
            if (StringOperations.isEmpty(newPropertyValue)) {
                dataFiltersString = "";
                logger.info("Setting " + SENSITIVE_DATA_FILTERS + " to Empty");
            } else {
                try {
                    dataFiltersString = newPropertyValue;
                    Document xmlDoc = XMLParseUtility.getXmlDocumentFromString(addParentTagToXmlString(newPropertyValue));
                    Element rootNode = xmlDoc.getDocumentElement();
                    // The value must contain <sensitive-data-filters> directly under the added
                    // root; otherwise parse logs a message and returns an empty list without
                    // throwing.
                    nodePropertyDataFilters = SensitiveDataConfigParser.parse(rootNode);
                    logger.info("Setting " + SENSITIVE_DATA_FILTERS + " to " + dataFiltersString);
                } catch (Exception e) {
                    // The same failure handling as for the URL filters: dataFiltersString already
                    // holds the bad value.
                    logger.warn("Unable to parse the sensitive data filters", e);
                }
            }
            this.nodePropertyDataFilters = nodePropertyDataFilters;
        }
    }

    @NodeProperty(key = SENSITIVE_MESSAGE_FILTERS, defaultValue = "", description = "Provides sensitive message filters")
    public void changeMessageFiltersProperty(final String newPropertyValue) {
        if (!StringOperations.eqOrNull(messageFiltersString, newPropertyValue)) {
            List<SensitiveMessageConfig> nodePropertyMessageFilters = new ArrayList<SensitiveMessageConfig>();
            if (StringOperations.isEmpty(newPropertyValue)) {
                messageFiltersString = "";
                logger.info("Setting " + SENSITIVE_MESSAGE_FILTERS + " to Empty");
            } else {
                try {
                    messageFiltersString = newPropertyValue;
                    Document xmlDoc = XMLParseUtility.getXmlDocumentFromString(addParentTagToXmlString(newPropertyValue));
                    Element rootNode = xmlDoc.getDocumentElement();
                    // Follows the same compare, wrap, parse and publish steps as the other two
                    // properties.
                    nodePropertyMessageFilters = SensitiveMessageConfigParser.parse(rootNode);
                    logger.info("Setting " + SENSITIVE_MESSAGE_FILTERS + " to " + messageFiltersString);
                } catch (Exception e) {
                    logger.warn("Unable to parse the sensitive message filters", e);
                }
            }
            this.nodePropertyMessageFilters = nodePropertyMessageFilters;
        }
    }

    private String addParentTagToXmlString(String filtersString) {
        // The surrounding spaces only add whitespace text under the root.
        return "<root> " + filtersString + " </root>";
    }
}
