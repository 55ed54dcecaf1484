package com.fenvetra.ee.agent.resolver;

import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.NodeList;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.system.SystemUtils;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of controller-info.xml files merged with system properties and environment
 * variables. Each setting is taken from, in order: the system property, the environment variable,
 * then the first of the files (in the order given) that has a non-empty element for it.
 * Values starting with "$" are unfilled placeholders and count as absent.
 */
public class ControllerInfoFileSettings
{
    public static final String CONTROLLER_HOST = "controller-host";
    public static final String CONTROLLER_PORT = "controller-port";
    public static final String CONTROLLER_SSL_ENABLED = "controller-ssl-enabled";
    public static final String APPLICATION_NAME = "application-name";
    public static final String TIER_NAME = "tier-name";
    public static final String NODE_NAME = "node-name";
    public static final String ACCOUNT_NAME = "account-name";
    public static final String ACCOUNT_ACCESS_KEY = "account-access-key";
    public static final String GLOBAL_ACCOUNT_NAME = "account-global-name";
    public static final String AGENT_RUNTIME_DIR = "agent-runtime-dir";
    public static final String FORCE_AGENT_REGISTRATION = "force-agent-registration";
    public static final String AUTO_NAMING = "auto-naming";
    public static final String EPHEMERAL_NODE = "reuse-node-name";
    public static final String UNIQUE_HOST_ID = "unique-host-id";
    public static final String DATA_PIPELINE_ENABLED = "enable-data-pipeline";

    private final Map<String, String> fileValues = new LinkedHashMap<String, String>();
    private final List<String> filesRead = new ArrayList<String>();
    private final ILogger logger;

    public ControllerInfoFileSettings(ILogger logger, String... files)
    {
        this.logger = logger;
        if (files == null)
        {
            return;
        }
        // Paths are compared in canonical form, so one file named twice (relative and absolute, or
        // through a link) is read once. Null, missing and non-regular files are skipped without a
        // warning.
        List<String> seen = new ArrayList<String>();
        for (String file : files)
        {
            if (file != null && new File(file).isFile() && !seen.contains(canonical(file)))
            {
                seen.add(canonical(file));
                read(file);
            }
        }
    }

    /**
     * Falls back to the absolute path when canonicalisation fails, so two spellings of one file
     * may then both be read. This is harmless because a tag keeps the first value it gets.
     */
    private static String canonical(String file)
    {
        try
        {
            return new File(file).getCanonicalPath();
        }
        catch (java.io.IOException e)
        {
            return new File(file).getAbsolutePath();
        }
    }

    private void read(String file)
    {
        try
        {
            Document doc = XMLParseUtility.getXMLDocument(file, "Controller Info XML File", logger);
            Element root = doc.getDocumentElement();
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node node = children.item(i);
                // Only direct children of the root are read, and text and comment nodes are
                // skipped. For an element with children, getTextContent joins the text of all its
                // descendants.
                if (node.getNodeType() != Node.ELEMENT_NODE)
                {
                    continue;
                }
                String text = node.getTextContent();
                text = text == null ? null : text.trim();
                // The first file wins. A tag set by an earlier file is never overwritten, but an
                // empty or "$" value there does not block a later file.
                if (usable(text) && !fileValues.containsKey(node.getNodeName()))
                {
                    fileValues.put(node.getNodeName(), text);
                }
            }
            // A file is added only after it parses, so when every file fails run() warns that none
            // was found.
            filesRead.add(file);
            if (logger != null)
            {
                logger.info("Read controller info file [" + file + "]");
            }
        }
        catch (Exception e)
        {
            if (logger != null)
            {
                logger.warn("Could not read controller info file [" + file + "]: " + e);
            }
        }
    }

    /**
     * Both "" and "${HOST}" count as absent, so the next source is tried.
     */
    static boolean usable(String value)
    {
        return value != null && value.length() > 0 && !value.startsWith("$");
    }

    public List<String> getFilesRead()
    {
        return Collections.unmodifiableList(filesRead);
    }

    /**
     * The file value of the tag alone, without properties or environment.
     */
    public String getFileValue(String tag)
    {
        return fileValues.get(tag);
    }

    /**
     * @param systemProperty the overriding system property, may be null
     * @param environmentVariable the overriding environment variable, may be null
     * @param tag the element of controller-info.xml
     * @return the value, or null when none of them has one
     */
    public String get(String systemProperty, String environmentVariable, String tag)
    {
        if (systemProperty != null)
        {
            // The value is trimmed before the test, so a property of only spaces falls through to
            // the environment and then the files.
            String value = trim(SystemUtils.getProperty(systemProperty));
            if (usable(value))
            {
                return value;
            }
        }
        if (environmentVariable != null)
        {
            String value = trim(SystemUtils.getenv(environmentVariable));
            if (usable(value))
            {
                return value;
            }
        }
        // A null tag means only the property and the environment are consulted.
        return tag == null ? null : fileValues.get(tag);
    }

    public boolean getBoolean(String systemProperty, String environmentVariable, String tag, boolean defaultValue)
    {
        String value = get(systemProperty, environmentVariable, tag);
        // Any value other than "true" (case ignored) gives false, not the default. For example
        // "yes" gives false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * @return the parsed value, or -1 when absent or not a number
     */
    public int getInt(String systemProperty, String environmentVariable, String tag)
    {
        String value = get(systemProperty, environmentVariable, tag);
        if (value == null)
        {
            // The same -1 is returned for an absent and for an unparsable value, so callers cannot
            // tell them apart or accept a real -1.
            return -1;
        }
        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            if (logger != null)
            {
                logger.warn("Ignoring [" + value + "] for " + tag + ": not a number");
            }
            return -1;
        }
    }

    private static String trim(String s)
    {
        return s == null ? null : s.trim();
    }
}
