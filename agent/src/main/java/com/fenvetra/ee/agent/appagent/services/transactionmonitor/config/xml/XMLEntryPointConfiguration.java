/*
 * Wraps the XML element that holds an entry-point configuration and reports its type as XML, so
 * code working through IEntryPointConfiguration can tell that a root element is available.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.EntryPointConfigurationType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IEntryPointConfiguration;

public class XMLEntryPointConfiguration implements IEntryPointConfiguration
{
    private Element rootElement;

    public XMLEntryPointConfiguration(Element rootElement)
    {
        this.rootElement = rootElement;
    }

    public Element getRootElement()
    {
        return rootElement;
    }

    @Override
    public EntryPointConfigurationType getType()
    {
        return EntryPointConfigurationType.XML;
    }

}
