/*
 * Returns the URI associated with an incoming Mule request object by taking it out of the
 * transaction monitor's cross-thread correlation store, keyed by the request itself; the monitor
 * comes from the injected constructor arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MuleV41URIExtractor implements URIExtractor {

	private final TransactionMonitor txMonitor;

	@Inject
	public MuleV41URIExtractor(ATEPConstructorArgs args) {
		txMonitor = args.getTransactionMonitor();
	}

	@Override
	public String getUri(IADLogger logger, Object request) {
		if (request == null) {
			logger.debug("Request is null");
			return null;
		}

		// The stored value is cast to String, so anything else stored under this request throws
		// ClassCastException here.
		String uri = (String) txMonitor.removeObjectAcrossThreadsCorrelationInfo(request);

		logger.debugParams("Uri retrieved is {}", uri);

		return uri;
	}}
