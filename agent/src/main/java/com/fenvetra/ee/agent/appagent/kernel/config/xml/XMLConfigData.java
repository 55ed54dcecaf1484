/*
 * Wraps one DOM root element as service configuration data that always reports the XML type.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigDataTypes;

public class XMLConfigData implements IServiceConfigData {
    private Element rootElement;


    @Override
    public ServiceConfigDataTypes getConfigType() {
        return ServiceConfigDataTypes.XML;
    }

    public void setConfigElement(Element rootElement) {
        this.rootElement = rootElement;
    }

    /**
     * Returns the element last passed to setConfigElement, typed as Object, or null if none was
     * set.
     */
    @Override
    public Object getConfigElement() {
        return rootElement;
    }
}
