/*
 * Appends fixed text to the string form of the previous segment's result, or returns the text
 * alone when there is no previous result.
 */
package com.fenvetra.ee.agent.util.expression.eval;

class ConstantStringEvalSegment implements IEvalSegment {

	private String constantString = null;

	ConstantStringEvalSegment(String constantString) {
		this.constantString = constantString;
	}

	@Override
	public Object evaluate(Object target, Object resultOfPreviousSegment) {
		String returnObject = null;
		if (resultOfPreviousSegment != null) {
			returnObject = resultOfPreviousSegment.toString() + constantString;
		} else {
			returnObject = constantString;
		}
		return returnObject;
	}

}
