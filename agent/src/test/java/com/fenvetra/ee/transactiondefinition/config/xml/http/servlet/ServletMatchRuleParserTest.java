/*
 * Parses servlet-rule XML with a DOM parser and checks the ServletMatchRule that
 * ServletMatchRuleParser builds. The first test covers priority, the URI condition, the
 * upper-cased HTTP method, a host left null, two parameter match types, rule properties and a
 * method-split getter chain split into calls. The second covers a rule switched off by attribute,
 * and two inputs that raise IllegalArgumentException: a parameter with no name, and a non-numeric
 * priority.
 */
package com.fenvetra.ee.transactiondefinition.config.xml.http.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appdynamics.javax.xml.parsers.DocumentBuilderFactory;
import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ParameterMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ServletMatchRuleParserTest {

    /**
     * Returns the root element, which is what the parser expects to be handed.
     */
    private static Element parseXml(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    void readsConditionsThatTheMatchUses() throws Exception {
        ServletMatchRuleParser parser = new ServletMatchRuleParser();
        assertEquals("servlet-rule", parser.getMatchRuleTagName());
        // parseMatchRule returns a more general type, hence the cast.
        ServletMatchRule rule = (ServletMatchRule) parser.parseMatchRule(parseXml(
                "<servlet-rule priority='7'>"
                        + "<uri filter-type='STARTSWITH' filter-value='/items'/>"
                        + "<http-method>get</http-method>"
                        + "<parameters>"
                        + "<parameter match-type='check-for-non-existence'><name filter-type='EQUALS' filter-value='debug'/></parameter>"
                        + "<parameter><name filter-type='EQUALS' filter-value='id'/><value filter-type='EQUALS' filter-value='1'/></parameter>"
                        + "</parameters>"
                        + "<properties><property name='segment-length' value='2'/></properties>"
                        + "<method-split class-name='a.B' method-name='run' recursive-getter='getA().getB()'/>"
                        + "</servlet-rule>"));

        // No enabled attribute is given, so the rule is enabled by default.
        assertTrue(rule.isEnabled());
        assertEquals(7, rule.getPriority());
        assertEquals(StringMatchType.STARTSWITH, rule.getUri().getMatchType());
        // STARTSWITH "/items" accepts "/items/42" but not a path with another start.
        assertTrue(rule.getUri().matchString("/items/42"));
        assertFalse(rule.getUri().matchString("/other"));
        // The method is written in lower case in the XML and comes back upper-cased.
        assertEquals("GET", rule.getHttpMethod());
        // There is no host element, so no host condition is set.
        assertNull(rule.getHost());

        HTTPParameterMatchData[] parameters = rule.getParameters();
        assertEquals(2, parameters.length);
        // The hyphenated match-type attribute maps to its constant.
        assertEquals(ParameterMatchType.CHECK_FOR_NON_EXISTENCE, parameters[0].getMatchType());
        // a parameter with a value and no match-type compares the value
        assertEquals(ParameterMatchType.COMPARE_VALUE, parameters[1].getMatchType());
        // The value condition compares against "1".
        assertTrue(parameters[1].getValue().matchString("1"));

        assertEquals("segment-length", rule.getRuleProperties()[0].getName());
        assertEquals("2", rule.getRuleProperties()[0].getValue());
        // "getA().getB()" is split at the dot into two getter calls.
        assertArrayEquals(new String[] {"getA()", "getB()"}, rule.getMethodSplitConfig().getRecursiveGetter());
    }

    @Test
    void disabledRuleAndBadInputs() throws Exception {
        ServletMatchRuleParser parser = new ServletMatchRuleParser();
        assertFalse(parser.parse(parseXml("<servlet-rule enabled='false'/>")).isEnabled());
        // A parameter with no name element is refused.
        assertThrows(IllegalArgumentException.class,
                () -> parser.parse(parseXml("<servlet-rule><parameters><parameter/></parameters></servlet-rule>")));
        // A priority that is not an integer is refused.
        assertThrows(IllegalArgumentException.class,
                () -> parser.parse(parseXml("<servlet-rule priority='high'/>")));
    }
}
