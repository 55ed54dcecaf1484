package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Control for the coverage of async thread correlation (none/auto/all).
 * 
 * The value can be set through a system property at startup and changed later through a node property.
 */
@Singleton
@NodePropertyListener(id = "ThreadCorrelationControl")
public class ThreadCorrelationControl {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ThreadCorrelationControl");

	/** System property for setting thread correlation coverage */
	static final String THREAD_CORRELATION_PROPERTY_NAME = "appdynamics.async.correlation.threads";
	
	/** Coverage of thread correlation that we can have */
    private enum Coverage { NONE, AUTO, ALL }
	/** Default for this controller */
    static final Coverage DEFAULT_THREAD_CORRELATION = Coverage.AUTO;
    
    /** Currently selected coverage */
    private volatile Coverage selectedCoverage = DEFAULT_THREAD_CORRELATION;
    
	@Inject
	public ThreadCorrelationControl(IConfigManager configManager) {
		// First see if we were told a value in a system property
		String propertyValue = System.getProperty(THREAD_CORRELATION_PROPERTY_NAME);
		if (propertyValue != null) {
			logger.info("Found system property " + THREAD_CORRELATION_PROPERTY_NAME + " = " + propertyValue);
			// An unrecognized value keeps the current coverage, which here is still the AUTO
			// default.
			selectedCoverage = stringToCoverage(propertyValue);
		}

		// Always register config change listener, in case they make a change we might need to act on
		configManager.registerConfigPropertyChangeListener(this);
	}

	/**
	 * Get whether we should correlate the passed thread.
	 * 
	 * @param t The thread to check.
	 * @return true for correlate, false for no.
	 */
	boolean shouldCorrelateThread(Thread t) {
		// AUTO correlates only non-daemon threads
		switch (selectedCoverage) {
		case NONE:	return false;
		case ALL:	return true;
		// AUTO and any future value reach this branch: daemon threads are skipped and all others
		// are correlated.
		default:	return !t.isDaemon();
		}
	}

	
	/* ************************************************************
	 * 
	 * Node properties
	 */

	@NodeProperty(	key="thread-correlation",
					description="Thread correlation control (none/auto/all)",
					defaultValue="auto")
	public void updateSelectedCoverage(String newValue) {
		Coverage newSelection = stringToCoverage(newValue);
		// Only an actual change is logged and written, so repeated identical updates stay quiet.
		if (newSelection != selectedCoverage) {
			logger.info("Switching thread correlation to " + newSelection);
			selectedCoverage = newSelection;
		}
	}
	
	/**
	 * Matching is exact and case sensitive: "Auto" or " all" is unrecognized. Null matches nothing
	 * and also keeps the current value. "true" and "false" are aliases for all and none.
	 */
	private Coverage stringToCoverage(String value) {
		Coverage result = selectedCoverage;
		
		if ("none".equals(value) || "false".equals(value)) {
			result = Coverage.NONE;
		}
		else if ("auto".equals(value)) {
			result = Coverage.AUTO;
		}
		else if ("all".equals(value) || "true".equals(value)) {
			result = Coverage.ALL;
		}
		else {
			logger.info("Unrecognized thread correlation value " + value);
		}
		
		return result;
	}
}
