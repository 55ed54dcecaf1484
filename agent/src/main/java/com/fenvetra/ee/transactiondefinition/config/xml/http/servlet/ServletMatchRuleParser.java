/*
 * Builds a ServletMatchRule from a servlet-rule element. parse first applies parseCommon, then
 * reads the single string-match children, the upper-cased http-method text, and then hands each
 * optional container element to a private reader: parameters and headers share parseParameters,
 * cookies go to parseCookies, and xpath-expressions, java-binding and method-split each have their
 * own reader. Each reader returns null when its container is absent, so a rule carries only the
 * parts the element names. Malformed input surfaces as IllegalArgumentException: a condition
 * without a name child, or a method-split count that is not a number.
 */
package com.fenvetra.ee.transactiondefinition.config.xml.http.servlet;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.XMLJavaBindingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.XPathExpressionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ParameterMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.transactiondefinition.config.xml.AMatchRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;

import java.util.List;
import java.util.Locale;

/**
 * Reads a servlet-rule element:
 * <pre>
 * &lt;servlet-rule enabled="true" priority="1"&gt;
 *   &lt;uri filter-type="STARTSWITH" filter-value="/items"/&gt;
 *   &lt;http-method&gt;GET&lt;/http-method&gt;
 *   &lt;class-name .../&gt; &lt;servlet-name .../&gt; &lt;host .../&gt; &lt;port .../&gt;
 *   &lt;parameters&gt;&lt;parameter match-type="compare-value"&gt;&lt;name .../&gt;&lt;value .../&gt;&lt;/parameter&gt;&lt;/parameters&gt;
 *   &lt;headers&gt;&lt;header ...&gt;...&lt;/header&gt;&lt;/headers&gt;  &lt;cookies&gt;&lt;cookie ...&gt;...&lt;/cookie&gt;&lt;/cookies&gt;
 *   &lt;properties&gt;&lt;property name="..." value="..."/&gt;&lt;/properties&gt;
 *   &lt;xpath-expressions&gt;&lt;xpath-expression optional="false"&gt;//order/id&lt;/xpath-expression&gt;&lt;/xpath-expressions&gt;
 *   &lt;java-binding class-name="..."&gt;&lt;getter&gt;getA().getB()&lt;/getter&gt;&lt;/java-binding&gt;
 *   &lt;method-split class-name="..." method-name="..." argument-index="0" argument-length="0" return-type="false" recursive-getter="..."/&gt;
 * &lt;/servlet-rule&gt;
 * </pre>
 * Every part is optional; a missing part does not restrict the match. A parameter, header or
 * cookie without match-type compares its value when it has one, else checks that it exists.
 */
public class ServletMatchRuleParser extends AMatchRuleParser implements IMatchPointRuleParser {

    public String getMatchRuleTagName() {
        return SERVLET_RULE;
    }

    public IMatchPointRule parseMatchRule(Element matchRuleElement) {
        return parse(matchRuleElement);
    }

    public ServletMatchRule parse(Element element) {
        ServletMatchRule rule = new ServletMatchRule();
        // A null element gives an empty rule instead of an exception.
        if (element == null) {
            return rule;
        }
        parseCommon(element, rule);
        rule.setUri(stringMatch(element, "uri"));
        rule.setClassName(stringMatch(element, "class-name"));
        rule.setServletName(stringMatch(element, "servlet-name"));
        rule.setHost(stringMatch(element, "host"));
        rule.setPort(stringMatch(element, "port"));
        // childText trims the text and turns a blank one into null, so an empty http-method
        // element leaves the method unset; Locale.ENGLISH makes "get" become "GET" whatever the
        // default locale, some of which would map the letter i differently.
        String httpMethod = childText(element, "http-method");
        if (httpMethod != null) {
            rule.setHttpMethod(httpMethod.toUpperCase(Locale.ENGLISH));
        }
        // One reader serves both parameters and headers; only the child element name differs, and
        // that name also appears in the missing-name error message.
        rule.setParameters(parseParameters(firstChild(element, "parameters"), "parameter"));
        rule.setHeaders(parseParameters(firstChild(element, "headers"), "header"));
        rule.setCookies(parseCookies(firstChild(element, "cookies")));
        rule.setRuleProperties(properties(element, PROPERTIES));
        rule.setXpathExpressionConfig(parseXPaths(firstChild(element, "xpath-expressions")));
        rule.setXmlJavaBindingConfig(parseJavaBinding(firstChild(element, "java-binding")));
        rule.setMethodSplitConfig(parseMethodSplit(firstChild(element, "method-split")));
        return rule;
    }

    /**
     * An absent container gives null, while a container with no matching children gives a
     * zero-length array.
     */
    private HTTPParameterMatchData[] parseParameters(Element container, String childName) {
        if (container == null) {
            return null;
        }
        List<Element> elements = children(container, childName);
        HTTPParameterMatchData[] result = new HTTPParameterMatchData[elements.size()];
        for (int i = 0; i < result.length; i++) {
            Element e = elements.get(i);
            HTTPParameterMatchData data = new HTTPParameterMatchData();
            data.setName(requiredName(e, childName));
            // The value must be set before matchType runs, because the default match type depends
            // on whether getValue() is now non-null.
            data.setValue(stringMatch(e, VALUE));
            data.setMatchType(matchType(e, data.getValue() != null));
            result[i] = data;
        }
        return result;
    }

    private CookieMatchData[] parseCookies(Element container) {
        if (container == null) {
            return null;
        }
        List<Element> elements = children(container, "cookie");
        CookieMatchData[] result = new CookieMatchData[elements.size()];
        for (int i = 0; i < result.length; i++) {
            Element e = elements.get(i);
            CookieMatchData data = new CookieMatchData();
            data.setName(requiredName(e, "cookie"));
            data.setValue(stringMatch(e, VALUE));
            data.setMatchType(matchType(e, data.getValue() != null));
            result[i] = data;
        }
        return result;
    }

    /**
     * Both the parameter and cookie readers call this. A condition with a value but no name child
     * fails here; for example, what="cookie" gives "A cookie condition needs a name element".
     */
    private com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch requiredName(Element e, String what) {
        com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch name = stringMatch(e, NAME);
        if (name == null) {
            throw new IllegalArgumentException("A " + what + " condition needs a name element");
        }
        return name;
    }

    /**
     * An explicit match-type wins and is resolved through EnumValueLookup. When it is blank, a
     * condition with a value child becomes COMPARE_VALUE and one with only a name becomes
     * CHECK_FOR_EXISTENCE, so a header holding just a name child only tests that the header is
     * present.
     */
    private static ParameterMatchType matchType(Element e, boolean hasValue) {
        String type = e.getAttribute(MATCH_TYPE);
        if (isBlank(type)) {
            return hasValue ? ParameterMatchType.COMPARE_VALUE : ParameterMatchType.CHECK_FOR_EXISTENCE;
        }
        return EnumValueLookup.lookup(ParameterMatchType.class, type);
    }

    private static XPathExpressionConfig[] parseXPaths(Element container) {
        if (container == null) {
            return null;
        }
        List<Element> elements = children(container, "xpath-expression");
        XPathExpressionConfig[] result = new XPathExpressionConfig[elements.size()];
        for (int i = 0; i < result.length; i++) {
            Element e = elements.get(i);
            // The text is trimmed to drop whitespace left by indentation; optional is true only
            // for "true" in any case, so an absent attribute gives false.
            result[i] = new XPathExpressionConfig(e.getTextContent().trim(), Boolean.parseBoolean(e.getAttribute("optional")));
        }
        return result;
    }

    private static XMLJavaBindingConfig parseJavaBinding(Element e) {
        if (e == null) {
            return null;
        }
        XMLJavaBindingConfig config = new XMLJavaBindingConfig();
        config.setBindingClassName(e.getAttribute("class-name"));
        // Each getter child becomes one chain string in document order; a java-binding with no
        // getter children still gets a zero-length array.
        List<Element> getters = children(e, "getter");
        String[] chains = new String[getters.size()];
        for (int i = 0; i < chains.length; i++) {
            chains[i] = getters.get(i).getTextContent().trim();
        }
        config.setChainedGetter(chains);
        return config;
    }

    private static MethodTransactionSplitConfig parseMethodSplit(Element e) {
        if (e == null) {
            return null;
        }
        MethodTransactionSplitConfig config = new MethodTransactionSplitConfig();
        config.setClassName(e.getAttribute("class-name"));
        config.setMethodName(e.getAttribute("method-name"));
        // Both counts default to 0 when blank and reject non-numbers through intAttribute.
        config.setArgumentIndex(intAttribute(e, "argument-index"));
        config.setArgumentLength(intAttribute(e, "argument-length"));
        // Like optional, return-type is false unless the attribute reads "true".
        config.setReturnType(Boolean.parseBoolean(e.getAttribute("return-type")));
        String getter = e.getAttribute("recursive-getter");
        if (!isBlank(getter)) {
            // a chain such as "getA().getB()" is read one getter at a time
            String[] getters = getter.split("\\.");
            for (int i = 0; i < getters.length; i++) {
                getters[i] = getters[i].trim();
            }
            config.setRecursiveGetter(getters);
        }
        return config;
    }

    /**
     * A blank or missing attribute gives 0. A value like "2 " is trimmed to 2, and "x" raises
     * IllegalArgumentException naming the attribute and the raw value.
     */
    private static int intAttribute(Element e, String name) {
        String value = e.getAttribute(name);
        if (isBlank(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid " + name + " [" + value + "]");
        }
    }
}
