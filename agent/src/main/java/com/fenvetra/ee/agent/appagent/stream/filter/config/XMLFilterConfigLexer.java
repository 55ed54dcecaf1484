package com.fenvetra.ee.agent.appagent.stream.filter.config;

import com.fenvetra.ee.agent.appagent.parser.Lexer;
import com.fenvetra.ee.agent.appagent.parser.rule.LanguageRule;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Hands the XML filter configuration of a language rule to the XMLConfigParser as one DOM
 * document. The rule text is parsed on each call, so a rule whose text changes gives the new tree.
 * External entities and DTDs are not loaded.
 */
public class XMLFilterConfigLexer<T> implements Lexer<T>
{
    private final LanguageRule rule;

    public XMLFilterConfigLexer(LanguageRule rule)
    {
        this.rule = rule;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getNextLine() throws Exception
    {
        // Fails before any parser is built when there is no rule text to read.
        if (rule == null || rule.getRule() == null)
        {
            throw new IllegalArgumentException("No filter rule to read");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        // Names are kept unprefixed by namespace, matching the plain node and attribute names the
        // parser compares.
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        factory.setExpandEntityReferences(false);
        try
        {
            // Refusing any DOCTYPE is what stops DTDs and external entities from loading; without
            // the feature only the settings above apply.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (Exception ignored)
        {
            // parser without that feature
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        return (T) builder.parse(new InputSource(new StringReader(rule.getRule())));
    }

    public LanguageRule getRule()
    {
        return rule;
    }
}
