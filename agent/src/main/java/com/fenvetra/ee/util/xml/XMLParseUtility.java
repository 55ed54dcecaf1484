package com.fenvetra.ee.util.xml;

import com.appdynamics.javax.xml.parsers.DocumentBuilder;
import com.appdynamics.javax.xml.parsers.DocumentBuilderFactory;
import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.NamedNodeMap;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.NodeList;
import com.appdynamics.org.xml.sax.InputSource;
import com.appdynamics.org.xml.sax.SAXException;
import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the agent's XML files with the agent's own (relocated) XML parser, and walks their
 * elements. Only direct children are searched, never deeper descendants. The parser does not
 * load external DTDs or entities.
 */
public final class XMLParseUtility
{
    public static final String PROPERTY_NAME_ATTRIBUTE = "name";
    public static final String PROPERTY_VALUE_ATTRIBUTE = "value";

    private XMLParseUtility()
    {
    }

    private static DocumentBuilder newBuilder() throws ParserConfigurationException
    {
        // Instantiating the implementation directly skips the JAXP factory lookup (system property
        // and service files), so the parser does not depend on the host's classpath or settings.
        DocumentBuilderFactory factory = new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl();
        // With namespaces off, tag names are matched as written, prefix included.
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        // Entity references stay in the tree as reference nodes. Elements inside them are not
        // direct children, so the child walks below do not see them.
        factory.setExpandEntityReferences(false);
        try
        {
            // These keep the parser from fetching external DTDs and entities.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            // features the parser does not know are left at their defaults
        }
        // A new builder is made on every call because a DocumentBuilder must not be used by two
        // threads at once.
        return factory.newDocumentBuilder();
    }

    // ------------------------------------------------------------------ reading documents

    public static Document getXmlDocumentFromFile(File file) throws IOException, SAXException, ParserConfigurationException
    {
        // The stream is closed in finally even when parsing fails.
        InputStream in = new FileInputStream(file);
        try
        {
            return newBuilder().parse(in);
        }
        finally
        {
            in.close();
        }
    }

    public static Document getXmlDocumentFromFile(String path) throws IOException, SAXException, ParserConfigurationException
    {
        return getXmlDocumentFromFile(new File(path));
    }

    public static Document getXmlDocumentFromInputStream(InputStream in) throws IOException, SAXException, ParserConfigurationException
    {
        // The caller owns the stream; it is not closed here.
        return newBuilder().parse(in);
    }

    public static Document getXmlDocumentFromString(String xml) throws IOException, SAXException, ParserConfigurationException
    {
        // The text is read as characters, so an encoding declaration in the prolog does not change
        // how it is decoded.
        return newBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Parses a file, any failure becoming an XMLParseException naming the description; the
     * failure is logged at error when a logger is given.
     */
    public static Document getXMLDocument(File file, String description, ILogger logger) throws XMLParseException
    {
        try
        {
            return getXmlDocumentFromFile(file);
        }
        catch (Exception e)
        {
            String msg = "Could not read " + description + " [" + file + "]";
            if (logger != null)
            {
                logger.error(msg, e);
            }
            throw new XMLParseException(msg, e);
        }
    }

    public static Document getXMLDocument(String path, String description, ILogger logger) throws XMLParseException
    {
        return getXMLDocument(new File(path), description, logger);
    }

    public static Document getXMLDocument(InputStream in, String description, ILogger logger) throws XMLParseException
    {
        try
        {
            return getXmlDocumentFromInputStream(in);
        }
        catch (Exception e)
        {
            // No path is added to the message, because a stream has none.
            String msg = "Could not read " + description;
            if (logger != null)
            {
                logger.error(msg, e);
            }
            throw new XMLParseException(msg, e);
        }
    }

    // ------------------------------------------------------------------ walking elements

    public static String getElementName(Element element)
    {
        return element == null ? null : element.getTagName();
    }

    /**
     * The first child element with this tag name, or null.
     */
    public static Element getFirstDirectChildUnderWithName(Node parent, String tagName)
    {
        if (parent == null)
        {
            return null;
        }
        // Walks sibling links, so only direct children are checked. The match is case-sensitive,
        // and tagName must not be null.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals(((Element) n).getTagName()))
            {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * The child elements with this tag name, in document order; empty (never null) when there are
     * none or the parent is null.
     */
    public static List<Element> getListOfDirectSiblingsUnderWithName(Element parent, String tagName)
    {
        List<Element> out = new ArrayList<Element>();
        if (parent == null)
        {
            return out;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals(((Element) n).getTagName()))
            {
                out.add((Element) n);
            }
        }
        return out;
    }

    /**
     * All child elements, in document order.
     */
    public static List<Element> getListOfDirectSiblingsForNode(Element parent)
    {
        List<Element> out = new ArrayList<Element>();
        if (parent == null)
        {
            return out;
        }
        // Keeps element nodes only; text, comment and processing-instruction nodes are skipped.
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                out.add((Element) n);
            }
        }
        return out;
    }

    /**
     * The element's attributes by name, in document order.
     */
    public static Map<String, String> getAttributeMapForElement(Element element)
    {
        if (element == null)
        {
            // This empty map is immutable, unlike the map returned for a real element, so callers
            // must not add to the result.
            return Collections.emptyMap();
        }
        Map<String, String> out = new LinkedHashMap<String, String>();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Node a = attributes.item(i);
            out.put(a.getNodeName(), a.getNodeValue());
        }
        return out;
    }

    /**
     * The trimmed text of the first child element with this tag name; null when there is none.
     */
    public static String getTextForTagForElement(Element parent, String tagName)
    {
        Element child = getFirstDirectChildUnderWithName(parent, tagName);
        if (child == null)
        {
            return null;
        }
        // getTextContent joins the text of all descendants, so the text of nested elements is
        // included too.
        String text = child.getTextContent();
        return text == null ? null : text.trim();
    }

    /**
     * The child elements with this tag name (&lt;property name="n" value="v"/&gt;, or the value as
     * the element's text) as a name to value map, in document order; a later property with the
     * same name wins.
     */
    public static Map<String, String> getPropertiesForElementAsMap(Element parent, String propertyTagName)
    {
        Map<String, String> out = new LinkedHashMap<String, String>();
        for (Element e : getListOfDirectSiblingsUnderWithName(parent, propertyTagName))
        {
            String name = e.getAttribute(PROPERTY_NAME_ATTRIBUTE);
            // DOM returns "" for a missing attribute, so a property without a name is skipped.
            if (name == null || name.length() == 0)
            {
                continue;
            }
            // hasAttribute lets value="" stay an empty value; only a missing value attribute falls
            // back to the element's text.
            String value = e.hasAttribute(PROPERTY_VALUE_ATTRIBUTE) ? e.getAttribute(PROPERTY_VALUE_ATTRIBUTE) : e.getTextContent();
            // A repeated name replaces the value but keeps the key's first position in the map's
            // order.
            out.put(name, value == null ? null : value.trim());
        }
        return out;
    }

    /**
     * The int in the text of the child element with this tag name; -1 when it is missing or not
     * a number.
     */
    public static int safeParseIntValue(Element parent, String tagName)
    {
        // With -1 as the default, a missing value cannot be told apart from a real -1.
        return safeParseIntValue(parent, tagName, -1);
    }

    public static int safeParseIntValue(Element parent, String tagName, int defaultValue)
    {
        String text = getTextForTagForElement(parent, tagName);
        if (text == null)
        {
            return defaultValue;
        }
        try
        {
            // The text is already trimmed. A decimal such as "1.5" or a number beyond int range
            // gives the default.
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static long safeParseLongValue(Element parent, String tagName)
    {
        return safeParseLongValue(parent, tagName, -1L);
    }

    public static long safeParseLongValue(Element parent, String tagName, long defaultValue)
    {
        String text = getTextForTagForElement(parent, tagName);
        if (text == null)
        {
            return defaultValue;
        }
        try
        {
            // Same rules as the int version, with long range.
            return Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }
}
