/*
 * Pairs an expression string with an optional flag as a value object whose equality and hash use
 * both fields.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * An XPath expression evaluated on a request body to name a transaction; an optional expression that finds nothing does not stop naming.
 */
public class XPathExpressionConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String expression;
    private boolean optional;

    public XPathExpressionConfig() {
    }

    /**
     * Nothing is checked here; a null expression is stored and later compared as null.
     */
    public XPathExpressionConfig(String expression, boolean optional) {
        this.expression = expression;
        this.optional = optional;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        XPathExpressionConfig that = (XPathExpressionConfig) o;
        // Two configs with the same expression but different optional flags are unequal, so a set
        // keeps both of them.
        return java.util.Objects.equals(expression, that.expression)
                && optional == that.optional;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(expression);
        // Booleans hash as 1231 for true and 1237 for false, so a null expression with optional
        // true gives 31 * 527 + 1231 = 17568.
        result = 31 * result + java.util.Objects.hashCode(optional);
        return result;
    }

    @Override
    public String toString() {
        return "XPathExpressionConfig{" + "expression=" + expression + ", optional=" + optional + "}";
    }
}
