/*
 * Reports text that cannot be parsed, with the text and reason in the message; the repeating flag
 * marks an error already reported.
 */
package com.fenvetra.ee.agent.util.expression.eval;

public class InvalidExpressionException extends EvalException {

	InvalidExpressionException(String expression, String reason) {
		this(expression, reason, false);
	}

	InvalidExpressionException(String expression, String reason,
			boolean repeating) {
		super("Invalid expression: \"" + expression + "\" - reason: " + reason, repeating);
	}

}
