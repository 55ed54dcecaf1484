/*
 * Chains expression steps, each taking the target and the prior step's result.
 */
package com.fenvetra.ee.agent.util.expression.eval;

public interface IEvalSegment {

	public Object evaluate(Object target, Object resultOfPreviousSegment)
			throws RuntimeExpressionError;

}
