/*
 * Resolves a ${...} reference by looking up its text on the target through ReflectionUtility, then
 * appends the result's string form to the previous segment's result.
 */
package com.fenvetra.ee.agent.util.expression.eval;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

class TargetReferenceEvalSegment implements IEvalSegment {
    protected static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.TargetReferenceEvalSegment");
    private final String originalExpression;

    TargetReferenceEvalSegment(String expression) {
        originalExpression = expression;
    }

    @Override
    public Object evaluate(Object target, Object resultOfPreviousSegment) throws RuntimeExpressionError {
        Object returnObject = null;
        try {
            Object resultObject = ReflectionUtility.invokeSimpleGetterRecursiveWithString(target, originalExpression);
            // A null lookup result becomes the text "null", so the expression still yields a
            // string.
            String resultString = resultObject != null ? resultObject.toString() : "null";

            if (resultOfPreviousSegment != null) {
                returnObject = resultOfPreviousSegment.toString() + resultString;
            } else {
                returnObject = resultString;
            }
        }
        catch(Throwable t)
        {
            if (logger.isDebugEnabled()) {
                logger.debug("Exception " + t.toString() + " caught trying to evaluate expression \"" +
                        originalExpression + "\"", t);
            }

            // Every throwable, errors included, is wrapped so callers see only
            // RuntimeExpressionError, which ParsedExpression then marks as first or repeating.
            throw new RuntimeExpressionError(t);
        }

        return returnObject;
    }

    @Override
    public String toString() {
        return super.toString() + "  expression: " + originalExpression;
    }
}
