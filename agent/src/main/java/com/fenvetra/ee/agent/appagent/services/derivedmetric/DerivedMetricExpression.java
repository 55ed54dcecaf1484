package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encapsulates a mathematics operation with a list of operands. The operands are derived metric expressions recursively.
 *
 */

public class DerivedMetricExpression {

    /**
     * Operations supported for derived metric expressions
     */
    private enum OPERATION {
        add,
        subtract,
        multiply,
        divide,
        mod,
        ceil,
        floor
    }

    /**
     * Operation represented by this derived metric expression
     */
    private OPERATION operation;

    /**
     * Operands which are themselves derived metric expressions
     */
    private DerivedMetricExpression[] expressions;

    /**
     * Creates a derived metric expression based on XML configuration
     *
     * @param operation String representation of the operation
     * @param expressionList XML list of operand expressions
     * @param aggregatorFactory Reference to agent aggregator metric factory
     */
    public DerivedMetricExpression(String operation, NodeList expressionList, IMetricReporterFactory aggregatorFactory) {
        // A tag that is not an OPERATION name yields whatever EnumHelper returns for an unknown
        // value; evaluate() then falls through the switch and returns the first operand.
        this.operation = EnumHelper.getEnum(OPERATION.class, operation);
        List<DerivedMetricExpression> expressions = new ArrayList<DerivedMetricExpression>();
        for (int j = 0; j < expressionList.getLength(); j++) {
            Node expressionNode = expressionList.item(j);
            // Text, whitespace and comment nodes between elements are skipped; only elements
            // become operands.
            if (expressionNode instanceof Element) {
                String tagName = ((Element) expressionNode).getTagName();
                if (tagName.equals("static")) {
                    expressions.add(new StaticNumber((Element) expressionNode));
                } else if (tagName.equals("metric")) {
                    expressions.add(new MetricFetch((Element) expressionNode, aggregatorFactory));
                } else {
                    // Any other tag is treated as a nested operation, so expressions may nest to
                    // any depth.
                    expressions.add(new DerivedMetricExpression(tagName, expressionNode.getChildNodes(), aggregatorFactory));
                }
            }
        }
        this.expressions = expressions.toArray(new DerivedMetricExpression[expressions.size()]);
        // An operation needs at least one operand because evaluate() always reads the first one.
        if (this.expressions.length == 0)
            throw new IllegalArgumentException("No expressions specified.");
    }

    /**
     * Constructor for subclasses that provide their own evaluation
     */
    public DerivedMetricExpression() {
    }

    /**
     * Evaluates this derived metric expression by applying operations sequentially on operands
     *
     * @return evaluated value
     */
    public double evaluate() {
        // The first operand seeds the result and every later one is folded in left to right, so
        // subtract and divide are left-associative: operands 10, 4, 2 give (10 - 4) - 2 = 4 and
        // (10 / 4) / 2 = 1.25.
        double value = expressions[0].evaluate();
        // Ceil and floor are unary: only the first operand is used and any further operands are
        // never evaluated.
        if (this.operation == OPERATION.ceil || this.operation == OPERATION.floor) {
            switch (this.operation) {
                case ceil:
                    value = Math.ceil(value);
                    break;
                case floor:
                    value = Math.floor(value);
                    break;
                default:
                    break;
            }
        } else if (expressions.length > 1) {
            for (int i = 1; i < expressions.length; i++) {
                DerivedMetricExpression expression = expressions[i];
                switch (this.operation) {
                    case add:
                        value += expression.evaluate();
                        break;
                    case subtract:
                        value -= expression.evaluate();
                        break;
                    case multiply:
                        value *= expression.evaluate();
                        break;
                    case divide:
                        // Double division by zero yields infinity or NaN rather than throwing.
                        value /= expression.evaluate();
                        break;
                    case mod:
                        // Double remainder keeps the sign of the dividend and gives NaN for a zero
                        // divisor, for example -7 % 3 = -1.
                        value %= expression.evaluate();
                        break;
                }
            }
        }
        return value;
    }

    @Override
    public String toString() {
        return "DerivedMetricExpression{" +
                "operation=" + operation +
                ", expressions=" + Arrays.toString(expressions) +
                '}';
    }

}
