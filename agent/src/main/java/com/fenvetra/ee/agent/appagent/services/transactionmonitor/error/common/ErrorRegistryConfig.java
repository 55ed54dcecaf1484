package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 * Error Registry Configuration class which determines the exception types
 * which we would like to Ignore
 * 
 * 
 */
public class ErrorRegistryConfig implements IServicePropertyListener {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.ErrorRegistryConfig");
	
	/**
	 * These defaults are always ignored; configuration can only add to them, never remove them.
	 */
	private static final Set<String> defaultSet;

	static {
		HashSet<String> set = new HashSet<String>();
		set.add("org.jruby.exceptions.JumpException$BreakJump");
		set.add("org.jruby.exceptions.JumpException$FlowControlException");
		set.add("org.jruby.exceptions.JumpException$NextJump");
		set.add("org.jruby.exceptions.JumpException$RedoJump");
		set.add("org.jruby.exceptions.JumpException$RetryJump");
		set.add("org.jruby.exceptions.JumpException$ReturnJump");
		set.add("org.jruby.exceptions.JumpException$SpecialJump");
		defaultSet = set;
	}
	
	/*******************
	 * CONFIG PROPERTIES
	 *******************/
	public static final String EXCEPTIONS_TO_IGNORE_KEY = "exceptions-to-ignore";

	/******************************
	 * FIELD DECLARATION
	 ******************************/

	/**
	 * Exception Types to be ignored while processing
	 */
	private volatile Set<String> exceptionsToIgnore;

	public ErrorRegistryConfig(IConfigManager configManager) {
		/*********************************
		 * PROPERTIES READ FROM THE CONFIGURATION
		 *********************************/
		registerConfigProperties(configManager);

		/**
		 * Default set of ignored exceptions until overwritten by configuration
		 */
		
		this.exceptionsToIgnore = defaultSet; 
		// Registration gives ErrorObjectFactory a reference to this object, and with it the
		// current ignore set.
		ErrorObjectFactory.registerErrorRegistryConfig(this);
	}

	/**
	 * Registers this configuration to listen for property changes of the
	 * transaction monitoring service.
	 */
	private void registerConfigProperties(IConfigManager configManager) {
		
		String[] propertyNames = new String[]
		{EXCEPTIONS_TO_IGNORE_KEY };

		configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", propertyNames,
				this);
	}

	/**
	 * This method is invoked by the configuration system when a property has
	 * been changed.
	 * 
	 * @param serviceName
	 *            The name of the service.
	 * @param propertyName
	 *            The name of the property.
	 * @param newPropertyValue
	 *            The new property value.
	 */
	@Override
	public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
		
			// A new set is built and then published through the volatile field in one write, so
			// readers see either the old set or the new one, never a set half filled.
			if (EXCEPTIONS_TO_IGNORE_KEY.equals(propertyName)) {
				Set<String> propertyExceptions = StringOperations.parseCommaSeparatedStringAsSet(newPropertyValue);
				Set<String> exceptionList = new HashSet<String>();
				exceptionList.addAll(defaultSet);
				// An empty property value leaves just the defaults in place.
				exceptionList.addAll(propertyExceptions);
				if (logger.isDebugEnabled())
				{
					logger.debug("Will Ignore Exceptions " + exceptionList.toString());
				}
				this.exceptionsToIgnore = exceptionList;
				return;
			}
		
	}

	public boolean ignoreException(Throwable t)
	{
		// Matches exact class names only; a subclass of an ignored exception is not ignored. t
		// must not be null.
		return exceptionsToIgnore.contains(ReflectionUtilityCommon.getName(t.getClass()));
	}
	

}
