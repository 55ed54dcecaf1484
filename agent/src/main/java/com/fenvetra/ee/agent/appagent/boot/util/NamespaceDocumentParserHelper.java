/*
 * Supplies XPath namespace resolution for the parent helper's name lookup from a prefix-to-URI map
 * that callers replace as a whole. Each context built for an evaluation captures the map in force
 * at that moment, so a replacement made mid-evaluation does not change what that evaluation
 * resolves.
 */
package com.fenvetra.ee.agent.appagent.boot.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Document parse helper whose XPath expressions may use the namespace prefixes declared in the
 * last parsed message; the rule applier keeps them up to date.
 */
public class NamespaceDocumentParserHelper extends DocumentParseHelper
{
    private volatile Map<String, String> prefixToUri = new ConcurrentHashMap<String, String>();

    public void updateNamespaceURI(Map<String, String> newPrefixToUri)
    {
        if (newPrefixToUri != null)
        {
            // Swaps in a fresh copy rather than editing the current map, so a context holding the
            // old map keeps a consistent view. A null argument leaves the mappings unchanged.
            this.prefixToUri = new ConcurrentHashMap<String, String>(newPrefixToUri);
        }
    }

    public Map<String, String> getPrefixToUri()
    {
        return Collections.unmodifiableMap(prefixToUri);
    }

    @Override
    protected NamespaceContext getNamespaceContext()
    {
        final Map<String, String> mappings = prefixToUri;
        return new NamespaceContext()
        {
            public String getNamespaceURI(String prefix)
            {
                String uri = mappings.get(prefix);
                // An unbound prefix resolves to the no-namespace constant rather than null.
                return uri != null ? uri : XMLConstants.NULL_NS_URI;
            }

            public String getPrefix(String namespaceURI)
            {
                for (Map.Entry<String, String> e : mappings.entrySet())
                {
                    // When several prefixes share one URI, the first in the map's iteration order
                    // wins, and getPrefixes reports only that one.
                    if (e.getValue().equals(namespaceURI))
                    {
                        return e.getKey();
                    }
                }
                return null;
            }

            public Iterator<String> getPrefixes(String namespaceURI)
            {
                String prefix = getPrefix(namespaceURI);
                return prefix == null ? Collections.<String>emptyIterator()
                        : Collections.singletonList(prefix).iterator();
            }
        };
    }
}
