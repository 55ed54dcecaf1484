package com.fenvetra.ee.util.memory;

/**
 * Interface for logging (parts of) object summaries.
 *
 */
public interface IObjectSummaryLogger
{

	/**
	 * Logs ONLY that root object if it is external, else none. Please look up the getter methods for fields that have summary.
	 * @param rootObjectSummary
	 */
	public void logObjectSummary(ObjectHistogram rootObjectSummary);

}
