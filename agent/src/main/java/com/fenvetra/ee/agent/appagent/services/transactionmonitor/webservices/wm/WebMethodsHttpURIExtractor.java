/*
 * Adapts WebMethodsHttpRequestReflector to the URIExtractor interface so the error-code
 * interceptor can get a request's URI. The result is getURI's, including null when the reflective
 * lookup fails.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebMethodsHttpURIExtractor implements URIExtractor {
	private final WebMethodsHttpRequestReflector requestReflector;

	@Inject
	public WebMethodsHttpURIExtractor(WebMethodsHttpRequestReflector requestReflector) {
		this.requestReflector = requestReflector;
	}

	@Override
	public String getUri(IADLogger logger, Object request) {
		return requestReflector.getURI(request);
	}
}
