/*
 * Root of the filter kinds; it gives each a no-op hook for loading referenced classes ahead of
 * time and a shared helper that prints a match result to the BCT trace log. Each subclass names
 * itself through getFilterType, which labels those log lines.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineInfoProviderDelegate;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;

public abstract class ABaseFilter {

	protected ABaseFilter() {
	}

	public void preLoadReferencedClasses() throws ClassNotFoundException {
		// By default we do nothing here. The sub-classes will override this if they need to.
	}

    protected static void logMatchResultIfRequired(boolean matchResult, ABaseFilter filter, String matchWith) {

		// Both checks must pass, tracing enabled for some class and for the class currently being
		// processed; otherwise nothing is formatted.
		if (BCIEngineInfoProviderDelegate.getInstance().isTracingEnabledForAnyClass() && BCTLoggerUtil.isTraceEnabledForCurrentClass()) {
			// Example line: "MethodFilter Found match for run(()V) with filter X", where X is the
			// filter's toString.
			BCTLoggerUtil.println(String.format("%s %s match for %s with filter %s",
					filter.getFilterType(),
					matchResult ? "Found" : "Did not find",
					matchWith,
					filter));
		}
	}

	protected abstract String getFilterType();
}
