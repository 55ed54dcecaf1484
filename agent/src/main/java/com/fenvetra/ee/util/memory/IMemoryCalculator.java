package com.fenvetra.ee.util.memory;

/**
 * Computes an estimate of the deep size of objects.
 *
 */
public interface IMemoryCalculator
{

	/**
	 * Compute the deep size of the given object.
	 *
	 * The provided object will not be modified.
	 *
	 * @param root
	 *            root of the object tree
	 * @return number of bytes
	 */
	public long deepSize(Object root);

	/**
	 * Flag to enable/disable logging of content summary. Has no effect if a
	 * suitable {@link IObjectSummaryLogger} has not been set prior to
	 * calculating the size of an object tree.
	 *
	 * @param enable
	 *            if <code>true</code> then logging of content summary is
	 *            enabled.
	 */
	public void enableContentSummaryLogging(boolean enable);

	/**
	 * Flag to enable/disable logging of all objects for the object trees
	 * processed by this calculator. Has no effect if a
	 * {@link IObjectContentLogger} has not been set prior to calculating the
	 * size of an object tree.
	 *
	 * @param enable
	 *            if <code>true</code> then dumping of all objects is enabled.
	 */
	public void enableObjectDumpLogging(boolean enable);

	/**
	 * Handler that is invoked when content summaries are to be logged. Logging
	 * may be enabled/disabled via {@link #enableContentSummaryLogging(boolean)}
	 * .
	 *
	 * @param summaryLogger
	 * @see #enableContentSummaryLogging(boolean)
	 */
	public void setSummaryLogger(IObjectSummaryLogger summaryLogger);

	/**
	 * Handler that is invoked when object dumping is to be logged. Logging may
	 * be enabled/disabled via {@link #enableObjectDumpLogging(boolean)}.
	 *
	 * @param objectContentLogger
	 * @see #enableObjectDumpLogging(boolean)
	 */
	public void setContentLogger(IObjectContentLogger objectContentLogger);

	/**
	 * Sets the maximum stack depth before an object access path is logged.
	 *
	 * @param stackDepthLimit
	 *            maximum stack depth. Stack size of 0 is the root object.
	 */
	public void setMaxStackDepth(int stackDepthLimit);

	/**
	 * Sets the maximum number of objects that will be scanned.
	 *
	 * @param objectsToLimit
	 */
	public void setMaxObjectsToVisit(int objectsToLimit);

	/**
	 * Sets the maximum number of objects of the same type that will have their
	 * information logged.
	 *
	 * @param maxObjectsToLog
	 */
	public void setMaxObjectsToLOg(int maxObjectsToLog);

	/**
	 * Compute the deep size of the given object
	 *
	 * @param root
	 *            root of the object tree
	 * @param name
	 *            name of the object
	 * @param id
	 *            id of the object
	 *
	 * @return number of bytes
	 */
	public long deepSize(Object root, String name, long id);

	/**
	 * Gets a summary of the contents.
	 *
	 * @return
	 * @see #enableContentSummaryLogging(boolean)
	 */
	public ObjectHistogram getObjectContentSummary();

}
