/*
 * Carries the conditions that select servlet requests, plus optional settings used after a match,
 * as a mutable bean filled through setters after a no-argument constructor. Single conditions are
 * StringMatch patterns or, for the HTTP method, a plain string; multi-valued conditions are arrays
 * of HTTPParameterMatchData and CookieMatchData. equals and hashCode combine the superclass check
 * via sameRuleSettings and ruleSettingsHash with all thirteen fields of this class, comparing
 * arrays by content.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.XMLJavaBindingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.XPathExpressionConfig;

/**
 * Selects servlet requests. Every condition that is set must hold: class name, servlet name, URI, HTTP method, host, port, parameters, headers and cookies. A request body can further name the transaction (XPath, Java binding) and a method call can split it.
 */
public class ServletMatchRule extends AMatchPointRule {

    private static final long serialVersionUID = 1L;

    private StringMatch className;
    private StringMatch servletName;
    private StringMatch uri;
    /**
     * Held as a plain String, so equals compares it case-sensitively: a rule with GET and one with
     * get are different.
     */
    private String httpMethod;
    private StringMatch host;
    /**
     * The port is held as a text pattern through StringMatch rather than as a number.
     */
    private StringMatch port;
    /**
     * Parameters and headers share the HTTPParameterMatchData type; only the field they sit in
     * tells them apart.
     */
    private HTTPParameterMatchData[] parameters;
    private HTTPParameterMatchData[] headers;
    private CookieMatchData[] cookies;
    /**
     * Extra name-value settings attached to the rule; they take part in equals and hashCode in
     * array order.
     */
    private NameValuePair[] ruleProperties;
    /**
     * One entry per XPath expression; element order matters to equals, so the same expressions
     * listed in a different order make the rules unequal.
     */
    private XPathExpressionConfig[] xpathExpressionConfig;
    private XMLJavaBindingConfig xmlJavaBindingConfig;
    private MethodTransactionSplitConfig methodSplitConfig;

    /**
     * Leaves every condition null; nothing here requires that any condition be set.
     */
    public ServletMatchRule() {
    }

    public StringMatch getClassName() {
        return className;
    }

    public void setClassName(StringMatch className) {
        this.className = className;
    }

    public StringMatch getServletName() {
        return servletName;
    }

    public void setServletName(StringMatch servletName) {
        this.servletName = servletName;
    }

    public StringMatch getUri() {
        return uri;
    }

    public void setUri(StringMatch uri) {
        this.uri = uri;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public StringMatch getHost() {
        return host;
    }

    public void setHost(StringMatch host) {
        this.host = host;
    }

    public StringMatch getPort() {
        return port;
    }

    public void setPort(StringMatch port) {
        this.port = port;
    }

    /**
     * Returns the live array, not a copy; the same holds for every array getter and setter here,
     * so a caller sharing the array shares later changes with this rule.
     */
    public HTTPParameterMatchData[] getParameters() {
        return parameters;
    }

    public void setParameters(HTTPParameterMatchData[] parameters) {
        this.parameters = parameters;
    }

    public HTTPParameterMatchData[] getHeaders() {
        return headers;
    }

    public void setHeaders(HTTPParameterMatchData[] headers) {
        this.headers = headers;
    }

    public CookieMatchData[] getCookies() {
        return cookies;
    }

    public void setCookies(CookieMatchData[] cookies) {
        this.cookies = cookies;
    }

    public NameValuePair[] getRuleProperties() {
        return ruleProperties;
    }

    public void setRuleProperties(NameValuePair[] ruleProperties) {
        this.ruleProperties = ruleProperties;
    }

    public XPathExpressionConfig[] getXpathExpressionConfig() {
        return xpathExpressionConfig;
    }

    public void setXpathExpressionConfig(XPathExpressionConfig[] xpathExpressionConfig) {
        this.xpathExpressionConfig = xpathExpressionConfig;
    }

    public XMLJavaBindingConfig getXmlJavaBindingConfig() {
        return xmlJavaBindingConfig;
    }

    public void setXmlJavaBindingConfig(XMLJavaBindingConfig xmlJavaBindingConfig) {
        this.xmlJavaBindingConfig = xmlJavaBindingConfig;
    }

    public MethodTransactionSplitConfig getMethodSplitConfig() {
        return methodSplitConfig;
    }

    public void setMethodSplitConfig(MethodTransactionSplitConfig methodSplitConfig) {
        this.methodSplitConfig = methodSplitConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ServletMatchRule that = (ServletMatchRule) o;
        // sameRuleSettings runs first and the && chain stops at the first difference; adding a
        // field needs a matching line here, in hashCode and in toString to keep the three in step.
        return sameRuleSettings(that)
                && java.util.Objects.equals(className, that.className)
                && java.util.Objects.equals(servletName, that.servletName)
                && java.util.Objects.equals(uri, that.uri)
                && java.util.Objects.equals(httpMethod, that.httpMethod)
                && java.util.Objects.equals(host, that.host)
                && java.util.Objects.equals(port, that.port)
                && java.util.Arrays.equals(parameters, that.parameters)
                && java.util.Arrays.equals(headers, that.headers)
                && java.util.Arrays.equals(cookies, that.cookies)
                && java.util.Arrays.equals(ruleProperties, that.ruleProperties)
                && java.util.Arrays.equals(xpathExpressionConfig, that.xpathExpressionConfig)
                && java.util.Objects.equals(xmlJavaBindingConfig, that.xmlJavaBindingConfig)
                && java.util.Objects.equals(methodSplitConfig, that.methodSplitConfig);
    }

    @Override
    public int hashCode() {
        // Each step is result = 31 * result + hash in int arithmetic, which wraps on overflow;
        // null fields and null arrays contribute 0 while an empty array contributes 1.
        int result = ruleSettingsHash();
        result = 31 * result + java.util.Objects.hashCode(className);
        result = 31 * result + java.util.Objects.hashCode(servletName);
        result = 31 * result + java.util.Objects.hashCode(uri);
        result = 31 * result + java.util.Objects.hashCode(httpMethod);
        result = 31 * result + java.util.Objects.hashCode(host);
        result = 31 * result + java.util.Objects.hashCode(port);
        result = 31 * result + java.util.Arrays.hashCode(parameters);
        result = 31 * result + java.util.Arrays.hashCode(headers);
        result = 31 * result + java.util.Arrays.hashCode(cookies);
        result = 31 * result + java.util.Arrays.hashCode(ruleProperties);
        result = 31 * result + java.util.Arrays.hashCode(xpathExpressionConfig);
        result = 31 * result + java.util.Objects.hashCode(xmlJavaBindingConfig);
        result = 31 * result + java.util.Objects.hashCode(methodSplitConfig);
        return result;
    }

    @Override
    public String toString() {
        // Shows array contents through Arrays.toString, printing null for unset arrays; superclass
        // settings are not included.
        return "ServletMatchRule{" + "className=" + className + ", servletName=" + servletName + ", uri=" + uri + ", httpMethod=" + httpMethod + ", host=" + host + ", port=" + port + ", parameters=" + java.util.Arrays.toString(parameters) + ", headers=" + java.util.Arrays.toString(headers) + ", cookies=" + java.util.Arrays.toString(cookies) + ", ruleProperties=" + java.util.Arrays.toString(ruleProperties) + ", xpathExpressionConfig=" + java.util.Arrays.toString(xpathExpressionConfig) + ", xmlJavaBindingConfig=" + xmlJavaBindingConfig + ", methodSplitConfig=" + methodSplitConfig + "}";
    }
}
