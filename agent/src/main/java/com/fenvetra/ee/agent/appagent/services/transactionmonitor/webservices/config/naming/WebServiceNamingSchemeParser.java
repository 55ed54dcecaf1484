/*
 * Injectable singleton that turns a naming-scheme type string from configuration into a
 * web-service naming scheme by delegating to the static mappings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebServiceNamingSchemeParser
		implements INamingSchemeParser {

	@Inject
	public WebServiceNamingSchemeParser() {
	}

	/**
	 * Unrecognised names produce null rather than an exception, since getNamingScheme catches
	 * lookup failures.
	 */
	public INamingScheme parseNamingScheme(String namingSchemeType)
			throws IllegalArgumentException {
		return WebServiceNamingSchemeMappings.getNamingScheme(namingSchemeType);
	}
}
