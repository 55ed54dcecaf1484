package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.util.logging.ILogger;

import java.lang.instrument.Instrumentation;

/**
 * Common container for memory calculator configuration.
 *
 */
public abstract class AMemoryCalculator implements IMemoryCalculator
{

	/**
	 * Default maximum stack depth. Used to prevent infinite loops if maps,
	 * collections, etc. contain themselves.
	 */
	public static final int DEFAULT_MAX_STACK_DEPTH = 500000;

	/**
	 * Default maximum number of objects to visit.
	 */
	public static final int DEFAULT_MAX_OBJECTS = 500000;

	/**
	 * Default limit on the number of objects that will be logged in trace
	 * output.
	 */
	public static final int DEFAULT_MAX_OBJECTS_TO_LOG = 5000;

	protected ILogger logger;
	protected Instrumentation instrumentation;
	protected boolean debug;

	/**
	 * Limits default to 500000 and are not validated; zero or negative values are passed through
	 * to the subclass.
	 */
	protected int stackDepthLimit = DEFAULT_MAX_STACK_DEPTH;
	protected int objectLimit = DEFAULT_MAX_OBJECTS;
	protected int objectsToLog = DEFAULT_MAX_OBJECTS_TO_LOG;

	protected boolean enableSummaryLogging;
	protected boolean enableContentLogging;
	protected IObjectSummaryLogger summaryLogger;
	protected IObjectContentLogger contentLogger;

	/** Set during calculation. */
	protected Object root;
	protected String name;
	protected long id;

	public AMemoryCalculator(Instrumentation instrumentation, ILogger logger)
	{
		this.instrumentation = instrumentation;
		this.logger = logger;
	}

	@Override
	public long deepSize(Object root)
	{
		// Throws NullPointerException for a null root, before the null check in the three-argument
		// form; -1 marks a top-level tree for content loggers.
		return deepSize(root, AgentReflectionUtility.getName(root.getClass()), -1L);
	}

	@Override
	public void enableContentSummaryLogging(boolean enable)
	{
		this.enableSummaryLogging = enable;
	}

	@Override
	public void enableObjectDumpLogging(boolean enable)
	{
		this.enableContentLogging = enable;
	}

	@Override
	public ObjectHistogram getObjectContentSummary()
	{
		// Subclasses that record histograms must override this.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSummaryLogger(IObjectSummaryLogger summaryLogger)
	{
		this.summaryLogger = summaryLogger;
	}

	@Override
	public void setContentLogger(IObjectContentLogger contentLogger)
	{
		this.contentLogger = contentLogger;
	}

	@Override
	public void setMaxStackDepth(int stackDepthLimit)
	{
		this.stackDepthLimit = stackDepthLimit;
	}

	@Override
	public void setMaxObjectsToVisit(int objectsToLimit)
	{
		this.objectLimit = objectsToLimit;
	}

	@Override
	public void setMaxObjectsToLOg(int maxObjectsToLog)
	{
		this.objectsToLog = maxObjectsToLog;
	}

	@Override
	public long deepSize(Object root, String name, long id)
	{
		// Fields are set before the null check, so a null root still overwrites the previous root,
		// name and id; concurrent calls on one instance share these fields.
		this.root = root;
		this.name = name;
		this.id = id;

		// Read per call so a logging level change applies to the next calculation.
		debug = logger.isDebugEnabled();

		if (root == null)
		{
			return 0;
		}

		try
		{
			// Any Throwable, including errors, is logged and turned into 0, so a size of 0 does
			// not prove an empty or null root.
			return calculateSize();
		} catch (Throwable e)
		{
			logger.error("Error in computing deep size for " + root.getClass() + " returning 0", e);
			return 0;
		}
	}

	/**
	 * Compute the deep size. Called after all fields have been initialized.
	 *
	 * @return approximate size of the object tree rooted at the object set in {@link #root}.
	 */
	protected abstract long calculateSize();

}
