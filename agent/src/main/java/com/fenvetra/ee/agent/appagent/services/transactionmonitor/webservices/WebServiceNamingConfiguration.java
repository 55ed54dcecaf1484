/*
 * Keeps the current web service naming settings and updates them whenever the configuration
 * manager reports a change to either naming property. The constructor registers the instance as a
 * listener for the naming scheme and scheme details properties of TransactionMonitoringService.
 * Each change rebuilds a small map, and getProperties hands that map to readers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;

import java.util.HashMap;
import java.util.Map;

public class WebServiceNamingConfiguration implements IServicePropertyListener {

    private static final String NAMING_SCHEME_PROPERTY = "web-service-naming-scheme";
    private static final String SCHEME_DETAILS_PROPERTY = "web-service-scheme-details";

    /**
     * Null until a change arrives with a non-null value. It is replaced as a whole, never edited
     * in place, with the naming scheme stored under "uri-length" and the scheme details under
     * "segment-length".
     */
    private Map<String, String> namingProperties;

    public WebServiceNamingConfiguration(IServiceConfig transactionMonitoringConfig, IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService",
                new String[] { NAMING_SCHEME_PROPERTY, SCHEME_DETAILS_PROPERTY }, this);

    }


    @Override
    public void servicePropertyChanged(String oldPropertyName, String newPropertyName, String oldPropertyValue) {
        String namingScheme = null;
        String schemeDetails = null;

        // Initialize from the existing properties first.
        if (namingProperties != null) {
            namingScheme = namingProperties.get("uri-length");
            schemeDetails = namingProperties.get("segment-length");
        }

        // Overwrite with what the user has provided recently.
        if (newPropertyName.equals(NAMING_SCHEME_PROPERTY)) {
            namingScheme = oldPropertyValue;
        } else if (newPropertyName.equals(SCHEME_DETAILS_PROPERTY)) {
            schemeDetails = oldPropertyValue;
        }

        // Based on all found properties, update the internal map.
        Map<String, String> newNamingProperties = new HashMap<String, String>();
        // A null value for the changed property drops its key from the new map.
        if (namingScheme != null) {
            newNamingProperties.put("uri-length", namingScheme);
        }
        if (schemeDetails != null) {
            newNamingProperties.put("segment-length", schemeDetails);
        }

        // If the new map has items in it, then replace the existing naming properties.
        if (newNamingProperties.size() > 0) {
            namingProperties = newNamingProperties;
        }
    }

    /**
     * May return null before any change has been applied; WebServiceTransactionAcceptor checks for
     * that.
     */
    public Map<String, String> getProperties() {
        return namingProperties;
    }
}
