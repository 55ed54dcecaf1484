package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import com.appdynamics.org.w3c.dom.Element;

/**
 * Encapsulates a static number expression
 *
 */

public class StaticNumber extends DerivedMetricExpression {

    /**
     * Value of static number for this expression
     */
    private final long staticValue;

    /**
     * Sole constructor for the static number which initializes the expression from an XML configuration representation
     *
     * @param metricNode XML representation of the static number expression
     */
    public StaticNumber(Element metricNode) {
        // The value must be a whole number; a decimal or missing attribute throws
        // NumberFormatException and fails parsing of the whole configuration.
        this.staticValue = Long.parseLong(metricNode.getAttribute("value"));
    }

    /**
     * Evaluates the static number expression
     *
     * @return static number value
     */
    public double evaluate() {
        return this.staticValue;
    }

    @Override
    public String toString() {
        return "StaticNumber{" +
                "staticValue=" + staticValue +
                '}';
    }

}
