/*
 * Names a Spring WS request when MessageDispatcher's dispatch method begins, using XPath
 * expressions evaluated on the incoming SOAP document. The first argument is treated as the
 * message context. getDocument reaches its request through getRequest, checks that the request is
 * a SoapMessage, and then calls getDocument on it. All of this is done by reflection. For servlet
 * entry points, the rule's XPath expressions and their optional flags go to the injected
 * DocumentParseHelper, which builds the name from the initial name. Null is returned whenever the
 * document, the config or the evaluation is missing or fails.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.xml.spring;

import com.fenvetra.ee.agent.appagent.boot.util.DocumentParseHelper;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionIdentificationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.XPathExpressionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import java.util.ArrayList;
import java.util.List;

public class SpringWs20DocumentParseInterceptor extends ATransactionIdentificationInterceptor {
	private static final int ID = FastInterceptorClassRegistry.Id.SpringWs20DocumentParseInterceptor
			.ordinal();
	private static final IADLogger logger = ADLoggerFactory.getLogger(
			"com.fenvetra.tm.SpringWs20DocumentParseInterceptor");
	private static final String NAME = "com.fenvetra.SpringWs20DocumentParseInterceptor";
	private static final String DESCRIPTION = "entry.SpringWs20DocumentParseInterceptor";
	private static final String GET_REQUEST_METHOD = "getRequest";
	private static final String GET_DOCUMENT_METHOD = "getDocument";
	private static final String SOAP_MESSAGE_CLASS = "org.springframework.ws.soap.SoapMessage";
	/**
	 * Shared helper; SpringWsDomParserRuleApplier passes in the same NamespaceDocumentParserHelper
	 * whose prefix-to-URI map it later updates, so namespace changes reach this interceptor.
	 */
	private DocumentParseHelper documentParseHelper;

	public SpringWs20DocumentParseInterceptor(DocumentParseHelper documentParseHelper) {
		this.documentParseHelper = documentParseHelper;
	}

	@Override
	protected boolean identifyOnMethodBegin() {
		return true;
	}

	@Override
	protected boolean identifyOnMethodEnd() {
		return false;
	}

	@Override
	protected boolean needsMethodParams() {
		return true;
	}

	@Override
	protected String getNameForIdentifiedTransaction(Object invokedObject, String className,
													 String methodName, Object[] paramValues,
													 Object returnValue, int transformationId, String entryPointType,
													 IMatchPointRule matchPointRule, String initialName, boolean onBegin,
													 IMatchPointPayload matchPointPayload) {
		logger.debugParams(
				"XML Document being parsed in request context [{}] initial name [{}]",
				new Object[]{entryPointType, initialName});
		// Reads paramValues[0] without a length check, so it relies on the intercepted method
		// having at least one argument. The document is fetched before the entry type is checked,
		// so the reflection runs for every entry point.
		Object document = getDocument(paramValues[0]);
		if ("SERVLET".equals(entryPointType) &&
				document != null) {
			ServletMatchRule servletRule = (ServletMatchRule) matchPointRule;
			XPathExpressionConfig[] xPathList = servletRule.getXpathExpressionConfig();
			// A servlet rule without XPath config produces no name.
			if (xPathList == null) return null;
			// Two parallel lists: index i of xPathOptional is the optional flag of expression i.
			List<String> xPathExpressions = new ArrayList<String>();
			List<Boolean> xPathOptional = new ArrayList<Boolean>();
			for (XPathExpressionConfig config : xPathList) {
				xPathExpressions.add(config.getExpression());
				xPathOptional.add(config.isOptional());
			}
			try {
				return documentParseHelper
						.getNameFromXPathList(document, xPathExpressions, xPathOptional, initialName,
								logger);
			} catch (Exception e) {
				// Evaluation errors are logged at info level, and control falls through to return
				// null.
				logger.info("error running xpath expression ", e);
			}
		}
		return null;
	}

	/**
	 * Returns null at any failing step: a null request, a request that is not a SoapMessage, a
	 * reflection failure, or the class not being found.
	 */
	private Object getDocument(Object messageContext) {
		Object document = null;
		try {
			Object request = ReflectionUtility.invokeSimpleGetter(messageContext, GET_REQUEST_METHOD);
			if (request == null) {
				logger.debugParams("Failed to get request object from message context {}", new Object[]{messageContext});
				return null;
			}
			// Resolving SoapMessage by name through the request's own class loader gives the class
			// the application actually loaded, and it needs no compile-time dependency on Spring
			// WS.
			Class soapMessageClass = ReflectionUtility.classForName
					(SOAP_MESSAGE_CLASS, false, request.getClass().getClassLoader());
			boolean instanceOfSoapMessage = ReflectionUtility.isInstance(soapMessageClass, request);
			if (!instanceOfSoapMessage) {
				logger.debugParams("Request {} is not instance of soap message class", new Object[]{request});
				return null;
			}
			document = ReflectionUtility.invokeSimpleGetter(request, GET_DOCUMENT_METHOD);
		} catch (ReflectionException e) {
			logger.debugParams("Failed to get document object", new Object[0]);
		} catch (ClassNotFoundException e) {
			logger.debugParams("Failed to find the soap message class {} ", new Object[]{SOAP_MESSAGE_CLASS});
		}
		return document;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

	public int getInterceptorId() {
		return ID;
	}
}
