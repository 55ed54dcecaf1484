/*
 * Builds a transaction name from the SOAP service name and operation name joined by a dot. When
 * the service name is empty, the transaction monitor's flag decides whether to fall back to the
 * URI of the servlet request currently in progress; without the flag, or without a URI, the result
 * is null. The monitor is taken from the global monitoring service or passed in through the second
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

public class ServiceNameAndOperationNameNamingScheme extends AWebServiceNamingScheme {
	/**
	 * Supplies both the current request context and the URI-fallback flag; fixed at construction.
	 */
	private final ITransactionMonitor txMonitor;

	/**
	 * Binds to whatever monitor the global service returns at the moment this object is built.
	 */
	public ServiceNameAndOperationNameNamingScheme() {
		this.txMonitor = TransactionMonitoringService.getTransactionMonitor();
	}

	public ServiceNameAndOperationNameNamingScheme(ITransactionMonitor txMonitor) {
		this.txMonitor = txMonitor;
	}

	public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
		SOAPPayload soapPayload = (SOAPPayload) matchPointPayload;
		StringBuilder sb = new StringBuilder();
		String serviceName = soapPayload.getWebServiceName();
		// With no service name the payload cannot provide a name, so only the URI fallback can
		// produce a result.
		if (StringOperations.isEmpty(serviceName)) {
			if (!fallBackToWebServiceUri()) {
				return null;
			}

			// Each step from request context to servlet request to URI may be absent; any gap
			// falls through to null.
			ICurrentRequestContext currentRequestContext = this.txMonitor.getCurrentRequestContext();
			if (currentRequestContext != null) {
				ServletRequest servletRequest = currentRequestContext.getServletRequest();
				if (servletRequest != null) {
					String uri = servletRequest.getUri();
					if (uri != null) {
						sb.append(uri);
						return sb.toString();
					}
				}
			}
			return null;
		}

		// The dot is appended even when the operation name is empty, so service "Svc" with no
		// operation gives "Svc.".
		sb.append(serviceName).append(".");

		String opName = soapPayload.getOperationName();
		if (!StringOperations.isEmpty(opName)) {
			sb.append(opName);
		}

		return sb.toString();
	}

	/**
	 * Asks the monitor on every call instead of caching the flag.
	 */
	public boolean fallBackToWebServiceUri() {
		return this.txMonitor.isFallBackToWebServiceUri();
	}
}
