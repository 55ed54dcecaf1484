/*
 * Checks that a custom GC rule generated by GCConfigConstants for one regex reads back through
 * XMLFilterConfigLexer as a DOM tree. The tree must be an OR node whose first child is a FILTER
 * node with id FullGC-1 and the regex unchanged in its pattern attribute.
 */
package com.fenvetra.ee.agent.appagent.stream.filter.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.stream.source.log.gc.GCConfigConstants;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XMLFilterConfigLexerTest
{
    @Test
    void customGcRuleReadsBackWithItsPatternIntact() throws Exception
    {
        // The named groups make this pattern a test of the XML escaping in the generated rule.
        String regex = "Pause (?<kind>Young|Full) (?<ms>\\d+)ms";
        Document doc = new XMLFilterConfigLexer<Document>(
            GCConfigConstants.generateCustomLanguageRuleWithDisjunctions("FullGC", new String[] { regex })).getNextLine();
        Element or = (Element) doc.getDocumentElement().getElementsByTagName("node").item(0);
        assertEquals("OR", or.getAttribute("type"));
        Element filter = (Element) or.getElementsByTagName("node").item(0);
        assertEquals("FILTER", filter.getAttribute("type"));
        // The filter's id joins the rule name FullGC with "-1".
        assertEquals("FullGC-1", filter.getAttribute("id"));
        // the '<' of the group names was escaped for the XML and must come back as written
        assertEquals(regex, filter.getAttribute("pattern"));
    }
}
