/*
 * Keeps the set of exit types that generic OSB exit detection should skip, starting from the
 * mandatory http and jms entries and adding whatever the node property supplies. It registers
 * itself with the config manager on construction, changeProperty rebuilds the set on each property
 * change, and readers fetch the current set through the getter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Property can be set to ignore exit types while creating Generic OSB Exits. "http,jms" are always ignored.
 */
@Singleton
@NodePropertyListener(id = "OSBGenericExitConfiguration")
public class OSBGenericExitConfiguration{
	private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OSB.OSBGenericExitConfiguration");


	private static final String OSB_IGNORE_EXIT_TYPES = "osb-ignore-exit-types";
	private static final String OSB_DEFAULT_MANDATORY_IGNORE = "http,jms";
	private Set<String> osbIgnoreExitTypes = StringOperations.parseCommaSeparatedStringAsSet(OSB_DEFAULT_MANDATORY_IGNORE);
	public static final String IGNORE_ALL = "all";

	@Inject
	public OSBGenericExitConfiguration(IConfigManager configManager) {
		configManager.registerConfigPropertyChangeListener(this);
	}

	@NodeProperty(key = OSB_IGNORE_EXIT_TYPES, defaultValue=OSB_DEFAULT_MANDATORY_IGNORE, description="List of Exit Types which will be ignored for Generic OSB Exit Detection")
	public void changeProperty(String newPropertyValue){
		// Rebuilding from the defaults instead of adding to the old set drops types from a
		// previous value and keeps http and jms present whatever is configured; for example
		// FTP,Email gives a set of http, jms, ftp and email.
		osbIgnoreExitTypes = StringOperations.parseCommaSeparatedStringAsSet(OSB_DEFAULT_MANDATORY_IGNORE);
		if(StringOperations.isNotEmpty(newPropertyValue)){
			osbIgnoreExitTypes.addAll(StringOperations.parseCommaSeparatedStringAsSet(newPropertyValue.toLowerCase()));
		}
		logger.info("Setting "+OSB_IGNORE_EXIT_TYPES + " to " + OSB_DEFAULT_MANDATORY_IGNORE + "," + newPropertyValue);
	}

	public Set<String> getOSBIgnoreExitTypes() {
		return this.osbIgnoreExitTypes;
	}

}
