/*
 * Picks the self-service name provider for a resolver key. Any key other than "tibco" gets the
 * general SelfServiceNameResolver, and "tibco" gets the Tibco resolver with a configurable maximum
 * wait.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

public class SelfServiceNameResolverFactory {

	private static final String TIBCO = "tibco";
	//The default maximum amount of time the Tibco resolver waits to resolve
	private static final long MAX_TIME_TO_RESOLVE = 120000L;

	//Name of the system switch property to override the default
	private static final String MAX_TIME_TO_RESOLVE_PROP_NAME = "appdynamics.selfserv.max.time.to.resolve";

    /**
     * One properties instance is created per factory and shared by every Tibco resolver this
     * factory creates.
     */
    private TibcoSelfServiceProperties selfServiceProperties;

    public SelfServiceNameResolverFactory(){
        selfServiceProperties = new TibcoSelfServiceProperties();
    }

    public ISelfServiceNameProvider createSelfServiceNameResolver(String resolverKey) {

		ISelfServiceNameProvider selfServiceProvider;

		// Trimmed and case-insensitive, so " TIBCO " selects the Tibco resolver. A null, empty or
		// other key falls through to the default resolver.
		if (StringOperations.isEmpty(resolverKey) || !TIBCO.equalsIgnoreCase(resolverKey.trim())) {
			selfServiceProvider = new SelfServiceNameResolver();
		} else {
			selfServiceProvider = new TibcoSelfServiceNameResolver(
                    determineMaxTimeToResolve(MAX_TIME_TO_RESOLVE), selfServiceProperties);
		}

		return selfServiceProvider;
	}

    /**
     * Reads the switch property and hands it to safeParseLong with 120000 ms, two minutes, as the
     * fallback value.
     */
    private long determineMaxTimeToResolve(long defaultMaxTimeToResolve) {
		return StringOperations.safeParseLong(
				SystemUtils.getProperty(MAX_TIME_TO_RESOLVE_PROP_NAME),
				defaultMaxTimeToResolve);
	}
}
