/*
 * Singleton holding the error-safety thresholds and switches. Its fields are volatile, so an
 * update made by the property listener is visible to threads that read them. initialize resets the
 * defaults, registerConfigProperties subscribes to the two threshold properties, and
 * servicePropertyChanged applies new values. Disabling or raising the rule threshold reverts every
 * neutralized point through InterceptorStatusMediator's neutralizer.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

public class ErrorSafetyConfiguration implements IServicePropertyListener
{
	private static IADLogger logger =ADLoggerFactory.getLogger("com.fenvetra.errorsafety.ErrorSafetyConfiguration");
	private static final ErrorSafetyConfiguration INSTANCE = new ErrorSafetyConfiguration();
	public static ErrorSafetyConfiguration getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The is*SuppressionEnabled methods treat any value of 0 or less as off, not only -1.
	 */
	public static final int DISABLED_VALUE = -1;
	public static final int DEFAULT_LOG_ERROR_THRESHOLD = 5;
	public static final int DEFAULT_RULE_ERROR_THRESHOLD = 500;
	public static final boolean DEFAULT_RATIO_TRACKING_ENABLED_STATUS = true;
	public static final boolean DEFAULT_BREAK_NEUTRALIZATION_ENABLED = false;
	
	public static final String LOG_ERROR_THRESHOLD = "error-safety-log-error-threshold";
	public static final String RULE_ERROR_THRESHOLD = "error-safety-rule-error-threshold";

	/** User-defined threshold controlling how many errors will be logged for every instrumentation point */
	protected volatile int logErrorThreshold = DEFAULT_LOG_ERROR_THRESHOLD;
	/** User-defined threshold controls how many erroneous invocations of an instrumentation point will be tolerated */
	protected volatile int ruleErrorThreshold = DEFAULT_RULE_ERROR_THRESHOLD;
	
	private volatile boolean failureRatioTrackingEnabled = DEFAULT_RATIO_TRACKING_ENABLED_STATUS;
	private volatile boolean breakNeutralizationEnabled = DEFAULT_BREAK_NEUTRALIZATION_ENABLED;
	
	void initialize()
	{
		logErrorThreshold = DEFAULT_LOG_ERROR_THRESHOLD;
		// This is the only place that writes breakNeutralizationEnabled. initialize does not reset
		// it, so once it is true it stays true.
		if (!isReTransformSupported()) {
			breakNeutralizationEnabled = true;
		}
		
		ruleErrorThreshold = DEFAULT_RULE_ERROR_THRESHOLD;
		failureRatioTrackingEnabled = DEFAULT_RATIO_TRACKING_ENABLED_STATUS;
	}

	void registerConfigProperties(IConfigManager configManager)
	{
		String[] propertyNames = new String[] {LOG_ERROR_THRESHOLD, RULE_ERROR_THRESHOLD};
		configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", propertyNames, this);
	}

	public boolean isReTransformSupported()
	{
		return AgentEntryPoint.reTransformSupported;
	}

	/**
	 * {@inheritDoc}
	 */
	public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
	{
		if (propertyName.equals(LOG_ERROR_THRESHOLD))
		{
			// DEFAULT_LOG_ERROR_THRESHOLD is the fallback passed to safeParseInteger for this
			// value.
			logErrorThreshold = StringOperations.safeParseInteger(newPropertyValue, DEFAULT_LOG_ERROR_THRESHOLD);
			logger.info("Setting " + LOG_ERROR_THRESHOLD + " to " + logErrorThreshold);
		}
		else if (propertyName.equals(RULE_ERROR_THRESHOLD))
		{
			int newThreshold = StringOperations.safeParseInteger(newPropertyValue, DEFAULT_RULE_ERROR_THRESHOLD);

			// Example with a current value of 500. A new value of -1 turns off ratio tracking and
			// reverts. A new value of 800 reverts, because points disabled under 500 errors now
			// fall below the limit. A new value of 200 only stores the value. When the current
			// value is -1, every case ends in the last branch, and ratio tracking stays off until
			// initialize runs.
			if (newThreshold == DISABLED_VALUE && ruleErrorThreshold > 0) {
				// Turn off error ratio tracking and revert all neutralized instrumentation points
				logger.info("Rule suppression disabled, will be reverting previously disabled instrumentation");
				ruleErrorThreshold = newThreshold;
				failureRatioTrackingEnabled = false;
				// The threshold is stored before reverting, so code reacting to the revert already
				// sees the new value.
				revertAllInstrumentationNeutralization();
			} else if (newThreshold > ruleErrorThreshold && ruleErrorThreshold > 0) {
				logger.info("Rule suppression threshold increased, will be reverting previously disabled instrumentation");
				ruleErrorThreshold = newThreshold;
				revertAllInstrumentationNeutralization();
			} else {
				ruleErrorThreshold = newThreshold;
				logger.info("Setting " + RULE_ERROR_THRESHOLD + " to " + ruleErrorThreshold);
			}
		}
	}

	protected void revertAllInstrumentationNeutralization()
	{
		InterceptorStatusMediator.getNeutralizer().revertAllInstrumentationNeutralization();
	}

	public int getRuleErrorThreshold()
	{
		return ruleErrorThreshold;
	}
	
	public boolean isRuleErrorSuppressionEnabled() {
		return ruleErrorThreshold > 0;
	}

	public int getLogErrorThreshold()
	{
		return logErrorThreshold;
	}
	
	public boolean isLogErrorSuppressionEnabled() {
		return logErrorThreshold > 0;
	}
	
	public boolean isFailureRatioTrackingEnabled() {
		return failureRatioTrackingEnabled;
	}
	
	public boolean isBreakNeutralizationEnabled() {
		return breakNeutralizationEnabled;
	}

	/**
	 * Unlike the property path, this leaves failureRatioTrackingEnabled unchanged and reverts even
	 * if the threshold was already disabled.
	 */
	public void disableRuleSuppression() {
		this.ruleErrorThreshold = DISABLED_VALUE;
		revertAllInstrumentationNeutralization();
	}
}
