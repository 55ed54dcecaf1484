package com.fenvetra.ee.agent.util.expression.eval;

/**
 * Base class for parse and evaluation errors. The repeating flag lets callers skip logging an
 * error they have already seen.
 */
public abstract class EvalException extends Exception {

	// used to indicate if this error has already happened for this expression
	// in the past. For runtime errors, avoid excessive logging -- if the same
	// error has been logged before we should not be spamming the error logs
	private boolean repeatingError = false;

	protected EvalException(String message) {
		this(message, null);
	}

	protected EvalException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * A repeating error carries no cause.
	 */
	protected EvalException(String message, boolean repeatingError) {
		this(message, null);
		this.repeatingError = repeatingError;
	}

	public boolean isRepeatingException() {
		return repeatingError;
	}

	void setRepeatingException(boolean repeatingError) {
		this.repeatingError = repeatingError;
	}

}
