/*
 * Turns configuration changes for the transaction monitoring service into calls on a
 * CleanupRuleApplier. init registers this listener for two properties. When one changes,
 * servicePropertyChanged either switches the applier's enabled flag or parses alternating class
 * and method names into pairs. Those pairs go to defineCustomizedMethods, which rebuilds the
 * instrumentation rules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.lastditch.cleanup;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener for a property change related to the CleanupInterceptor.
 * Update the rules applied at the last-ditch cleanup method
 * depending on the new value of the changed property.  
 *
 */
class CleanupMethodPropListener implements IServicePropertyListener {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CleanupMethodPropListener");
	
	private final CleanupRuleApplier ruleApplier;

	CleanupMethodPropListener(CleanupRuleApplier ruleApplier) {
		this.ruleApplier = ruleApplier;
	}

	void init() {
		JavaAgent.getInstance().getKernel().getConfigManager()
				.registerConfigPropertyChangeListener(
						"TransactionMonitoringService",
						new String[] { "enable-last-ditch-cleanup-interceptor", "last-ditch-transaction-disposal-methods"},
						this);
	}

	@Override
	public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
		if (serviceName.equals("TransactionMonitoringService")) {
			if (propertyName.equals("enable-last-ditch-cleanup-interceptor")) {
				// The applier's current state is passed as the fallback value for the parse.
				boolean newEnable = StringOperations.safeParseBoolean(newPropertyValue, ruleApplier.isEnabled());
				ruleApplier.setEnabled(newEnable);
			} else if (propertyName.equals("last-ditch-transaction-disposal-methods")) {
				List<String[]> listOfClassesAndMethods = new ArrayList<String[]>();
				String[] parsedClassesAndMethods = newPropertyValue.split(",");
				int index;
				// Values pair up in order: "A,m1,B,m2" gives {A,m1} and {B,m2}, while "A,m1,B"
				// pairs only {A,m1} and the loop stops with index 2 pointing at the leftover B.
				for (index = 0; index < parsedClassesAndMethods.length - 1; index += 2) {
					String[] nextClassAndMethod = { parsedClassesAndMethods[index], parsedClassesAndMethods[index+1]};
					listOfClassesAndMethods.add(nextClassAndMethod);
				}
				// This holds only when the count of split values is odd, so the last class name
				// has no method after it.
				if (index == parsedClassesAndMethods.length - 1) {
					logger.warn("Final value: " + parsedClassesAndMethods[index] +
							" was ignored in property " + "last-ditch-transaction-disposal-methods" + 
							" because method name was not included");					
				}
				String[][] arrayOfClassesAndMethods =
						listOfClassesAndMethods.toArray(new String[listOfClassesAndMethods.size()][]);
				// An empty array is still passed, and it replaces any earlier customized methods
				// with none.
				ruleApplier.defineCustomizedMethods(arrayOfClassesAndMethods);
			} 
		}
	}
}
