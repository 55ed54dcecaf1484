package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;

import java.util.ArrayList;
import java.util.List;

/**
 *  This class is used to represent the delegate class for exit calls which are not one of the ones already classified
 *   ( basically that handle the cases for any other exit point type).
 */
public abstract class AGenericExitPointDelegate extends AExitPointDelegate implements DoNotObfuscate
{

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AGenericExitPointDelegate");

	//Resolver class is looked up by the exit call class name plus "BackendResolver"
	private final AGenericExitTypeBackendResolver backendResolver = createBackendResolver(getGenericExitCall());


	/**
	 * Initializes each backend discovery config of the exit point configuration and hands them to the backend resolver.
	 * 
	 * @param exitPointConfiguration
	 *            the exit point configuration
	 * @param justAddList
	 *            not used here
	 */
	@Override
	protected void configureInternal(IExitPointConfiguration exitPointConfiguration, boolean justAddList)
	{
		// The list is sized to the config count, so an empty exit point configuration hands the
		// resolver an empty list rather than null.
		final List<AgentBackendDiscoveryConfig> discoveryConfig = new ArrayList<AgentBackendDiscoveryConfig>(exitPointConfiguration.getBackendDiscoveryConfig().size());
		for(AgentBackendDiscoveryConfig config:exitPointConfiguration.getBackendDiscoveryConfig())
		{
			// Each config is initialized before the resolver sees it, so the resolver never
			// receives a config that has not had init called.
			config.init();
			discoveryConfig.add(config);
		}
		// The whole list is passed in one call once every entry is initialized, replacing the
		// resolver's configs with this set.
		getBackendResolver().setDiscoveryConfig(discoveryConfig,true);
	}

	public abstract String getGenericExitPointType();
	
	public abstract Class getGenericExitCall();

	public final AGenericExitTypeBackendResolver getBackendResolver () {
		return(this.backendResolver);
	}

	private AGenericExitTypeBackendResolver createBackendResolver (Class clazz) {
		try {
			// The resolver class is found by name from the exit call class, so a class outside the
			// AGenericTypeCurrentExitCall hierarchy is rejected before any lookup.
			if (!AGenericTypeCurrentExitCall.class.isAssignableFrom(clazz))
				throw new IllegalStateException(ReflectionUtilityCommon.getName(clazz) + " is not a subclass of AGenericTypeCurrentExitCall");
			// For an exit call class named Foo, the class loaded here is FooBackendResolver;
			// renaming one without the other makes the lookup fail.
			Class backendResolverClazz = Class.forName(ReflectionUtilityCommon.getName(clazz)+"BackendResolver");

			// The delegate passes itself while its own field initializer is still running, so the
			// resolver constructor sees a delegate whose backendResolver field is still null.
			return(AGenericExitPointDelegateHelper.getExitTypeBackendBackendResolver(backendResolverClazz,this));

		}
		catch (Throwable t) {
			// Every failure, including a missing class or a failing constructor, is caught here,
			// so building the delegate never fails because of the resolver.
			logger.warn("Could not instantiate Generic Exit Type BackendResolver",t);
		}

		//the failure is only logged; no resolver is available
		return(null);
	}

}
