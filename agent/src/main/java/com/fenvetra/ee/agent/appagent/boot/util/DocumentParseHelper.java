package com.fenvetra.ee.agent.appagent.boot.util;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * Names a transaction from XPath expressions evaluated against a parsed XML document.
 */
public class DocumentParseHelper
{
    /**
     * Evaluates each expression against the document (a DOM node) and joins the non-empty results
     * to the initial name with ".". An empty result of an optional expression is skipped; an
     * empty result of a required one means the document cannot name the transaction, so null is
     * returned.
     *
     * @throws XPathExpressionException when an expression is invalid
     */
    public String getNameFromXPathList(Object document, List<String> xPathExpressions, List<Boolean> xPathOptional,
                                       String initialName, IADLogger logger) throws XPathExpressionException
    {
        // Without a document or expressions there is nothing to name from.
        if (document == null || xPathExpressions == null || xPathExpressions.isEmpty())
        {
            return null;
        }
        // A new XPath object on each call, since XPath objects are not thread-safe.
        XPath xPath = XPathFactory.newInstance().newXPath();
        NamespaceContext namespaceContext = getNamespaceContext();
        if (namespaceContext != null)
        {
            xPath.setNamespaceContext(namespaceContext);
        }
        StringBuilder name = new StringBuilder();
        if (initialName != null && initialName.length() > 0)
        {
            name.append(initialName);
        }
        for (int i = 0; i < xPathExpressions.size(); i++)
        {
            String expression = xPathExpressions.get(i);
            // A missing or shorter optional list makes the remaining expressions required.
            boolean optional = xPathOptional != null && i < xPathOptional.size() && Boolean.TRUE.equals(xPathOptional.get(i));
            String value = (String) xPath.evaluate(expression, document, XPathConstants.STRING);
            if (value != null)
            {
                // Whitespace-only results count as empty.
                value = value.trim();
            }
            if (logger != null && logger.isDebugEnabled())
            {
                logger.debug("XPath expression [" + expression + "] evaluated to [" + value + "]");
            }
            // For example, an initial name "order" and results "create" and an empty optional
            // value give "order.create"; an empty required value gives null.
            if (value == null || value.length() == 0)
            {
                if (optional)
                {
                    continue;
                }
                return null;
            }
            if (name.length() > 0)
            {
                name.append('.');
            }
            name.append(value);
        }
        // Null, not an empty name, when neither the initial name nor any expression gave text.
        return name.length() > 0 ? name.toString() : null;
    }

    /**
     * @return the prefix mappings used by the expressions, or null for none
     */
    protected NamespaceContext getNamespaceContext()
    {
        // Overridden where the expressions use prefixes.
        return null;
    }
}
