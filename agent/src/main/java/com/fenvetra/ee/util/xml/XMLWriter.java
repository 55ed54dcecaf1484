/*
 * Builds a DOM document with a Xerces builder factory that is created directly, and appends child
 * elements, text and attributes to it. It also serializes an element to a file or to a string with
 * the Xerces XMLSerializer. Both output paths take their settings from format(): XML in UTF-8,
 * indented by 4, with no line wrapping. The instance saveToFile only works once the caller has
 * appended a root element to getDocument(), because nothing here attaches one to the document.
 */
package com.fenvetra.ee.util.xml;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Map;

/**
 * Builds an XML document and writes documents or elements out, indented, in UTF-8.
 */
public class XMLWriter
{
    /**
     * Every element this writer creates is owned by this document, so its elements can only be
     * appended to nodes of the same document.
     */
    private final Document document;

    public XMLWriter() throws ParserConfigurationException
    {
        // Instantiating the Xerces factory class directly means the builder does not depend on the
        // JAXP lookup of a DocumentBuilderFactory.
        document = new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl().newDocumentBuilder().newDocument();
    }

    public Document getDocument()
    {
        return document;
    }

    /**
     * The element is returned detached. For saveToFile(String) to find it, it must be appended to
     * getDocument() as its root.
     */
    public Element createElement(String tagName)
    {
        return document.createElement(tagName);
    }

    /**
     * A new element appended to parent.
     */
    public Element createElement(String tagName, Element parent)
    {
        Element e = document.createElement(tagName);
        parent.appendChild(e);
        return e;
    }

    /**
     * Appends &lt;tagName&gt;text&lt;/tagName&gt; to parent (no text node for null text).
     */
    public Element addTextNode(Element parent, String tagName, String text)
    {
        // Each new element goes to the end of the parent's child list. A null text leaves an
        // element with no children, such as <name/>.
        Element e = createElement(tagName, parent);
        if (text != null)
        {
            e.appendChild(document.createTextNode(text));
        }
        return e;
    }

    /**
     * Appends an element with these attributes (and no text) to parent.
     */
    public Element addTextNode(Element parent, String tagName, Map<String, String> attributes)
    {
        Element e = createElement(tagName, parent);
        if (attributes != null)
        {
            for (Map.Entry<String, String> a : attributes.entrySet())
            {
                // A null attribute value is written as an empty one, so {"id": null} gives id="".
                // Attribute order follows the map's iteration order.
                e.setAttribute(a.getKey(), a.getValue() == null ? "" : a.getValue());
            }
        }
        return e;
    }

    /**
     * Appends &lt;tagName&gt;text&lt;/tagName&gt; with these attributes to parent.
     */
    public Element addTextNode(Element parent, String tagName, String text, Map<String, String> attributes)
    {
        // The attributes are set before the text is added. Passing null for both gives a bare
        // element.
        Element e = addTextNode(parent, tagName, attributes);
        if (text != null)
        {
            e.appendChild(document.createTextNode(text));
        }
        return e;
    }

    /**
     * Writes this writer's document to the file.
     */
    public void saveToFile(String filePath) throws XMLWriteException
    {
        // getDocumentElement stays null until a root element has been appended to the document.
        Element root = document.getDocumentElement();
        if (root == null)
        {
            throw new XMLWriteException("Nothing to write to " + filePath + ": the document is empty");
        }
        saveToFile(root, new File(filePath));
    }

    public static void saveToFile(Element element, String filePath) throws XMLWriteException
    {
        saveToFile(element, new File(filePath));
    }

    public static void saveToFile(Element element, File file) throws XMLWriteException
    {
        OutputStream out = null;
        try
        {
            // Opening the stream creates or truncates the file. A missing parent directory raises
            // FileNotFoundException, which is reported below as XMLWriteException.
            out = new FileOutputStream(file);
            serialize(element, out);
        }
        catch (IOException e)
        {
            // If serializing fails part way through, the file may be left holding partial output.
            throw new XMLWriteException("Could not write XML to " + file, e);
        }
        finally
        {
            // out is still null when the stream could not be opened, so there is nothing to close.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    // the write result is already decided
                }
            }
        }
    }

    public static String getStringRepresentationForElement(Element element) throws XMLWriteException
    {
        StringWriter sw = new StringWriter();
        try
        {
            XMLSerializer serializer = new XMLSerializer(sw, format(element));
            serializer.serialize(element);
        }
        catch (IOException e)
        {
            // element may be null here, in which case the message names the tag as null.
            throw new XMLWriteException("Could not write element " + (element == null ? null : element.getTagName()), e);
        }
        return sw.toString();
    }

    /**
     * As getStringRepresentationForElement, with a failure given back as a short message instead.
     */
    public static String safeGetStringRepresentationForElement(Element element)
    {
        // A null element is printed as the word null without going through the serializer.
        if (element == null)
        {
            return "null";
        }
        try
        {
            return getStringRepresentationForElement(element);
        }
        catch (Throwable t)
        {
            // Any Throwable is turned into text, for example "<unprintable element item: ...>", so
            // callers that only print the element never see an exception.
            return "<unprintable element " + element.getTagName() + ": " + t + ">";
        }
    }

    /**
     * The caller owns the stream and closes it.
     */
    private static void serialize(Element element, OutputStream out) throws IOException
    {
        XMLSerializer serializer = new XMLSerializer(out, format(element));
        serializer.serialize(element);
    }

    private static OutputFormat format(Node node)
    {
        OutputFormat format = new OutputFormat("xml", "UTF-8", true);
        format.setIndent(4);
        // A line width of 0 turns off line wrapping, so long text stays on one line.
        format.setLineWidth(0);
        return format;
    }
}
