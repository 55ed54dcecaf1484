/*
 * Wraps any failure thrown while a segment evaluates against its target.
 */
package com.fenvetra.ee.agent.util.expression.eval;

public class RuntimeExpressionError extends EvalException {

	RuntimeExpressionError(Throwable cause) {
		super("Runtime exception encountered evaluating expression", cause);
	}

}
