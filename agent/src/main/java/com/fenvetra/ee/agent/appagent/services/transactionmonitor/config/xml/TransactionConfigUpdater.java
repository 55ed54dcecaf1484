/*
 * Persists a transaction-definition XML element and hands the same element back. On .NET agents,
 * as reported by AgentProperties, the element's string form is kept in
 * InMemoryTransactionsXMLStore. Otherwise the element is written to the file path given at
 * construction, after TransactionConfigUpdaterHelper tries to create the parent directory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.InMemoryTransactionsXMLStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.transactiondefinition.config.xml.boot.TagNames;
import com.fenvetra.ee.util.xml.XMLWriteException;
import com.fenvetra.ee.util.xml.XMLWriter;

import java.io.IOException;

public class TransactionConfigUpdater implements TagNames
{

    /**
     * Package-visible so the helper can log through it.
     */
    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.TransactionConfigUpdater");

    /**
     * Package-visible so the helper can read the target path.
     */
    String filePath;

    public TransactionConfigUpdater(String file)
    {
        this.filePath = file;
    }

    public Element updateConfiguration(Element transactionDefinitionElement)
            throws XMLWriteException, IOException
    {
        try
        {
            if (AgentProperties.getInstance().isDotNet())
            {
                InMemoryTransactionsXMLStore.setTransactionXML(XMLWriter.safeGetStringRepresentationForElement(transactionDefinitionElement));
            } else
            {
                logger.info("Updating transactions.xml to " + filePath);
                TransactionConfigUpdaterHelper.createFileIfNeeded(this);
                XMLWriter.saveToFile(transactionDefinitionElement, filePath);
            }
        }
        catch (XMLWriteException e)
        {
            // A write failure is only logged, so callers get the element back whether or not it
            // was saved; an IOException still propagates.
            logger.warn("Could not persist transactions configuration", e);
        }
        return transactionDefinitionElement;
    }
}
