package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds no state and simply delegates to the static mapping table.
 */
@Singleton
public class JMSNamingSchemeParser implements INamingSchemeParser {

	@Inject
	public JMSNamingSchemeParser() {
	}

	/** 
	 * Parses a naming xml section value and returns one of the configured naming schemes
	 *
	 * @param namingSchemeType
	 * @return the matching naming scheme
	 */
	@Override
	public INamingScheme parseNamingScheme(String namingSchemeType) throws IllegalArgumentException {

		// Unknown scheme names give null rather than the declared IllegalArgumentException, unless
		// the enum helper throws it.
		return JMSNamingSchemeMappings.getNamingScheme(namingSchemeType);
	}

}
