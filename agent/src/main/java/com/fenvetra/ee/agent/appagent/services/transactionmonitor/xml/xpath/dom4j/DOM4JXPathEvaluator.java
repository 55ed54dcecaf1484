/*
 * Derives a servlet transaction name from a dom4j node returned by an intercepted call, using the
 * standard JAXP XPath API. The node is never navigated directly. For each configured expression,
 * its asXML() text is fetched by reflection and parsed again into a W3C Document, with external
 * entities and external DTD loading turned off where the parser supports it. The expression is
 * then evaluated to a string. Non-empty results are appended to the initial name with dots. A
 * missing required result, a null XML string or any exception stops naming and returns null, and
 * so does a name left unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.xml.xpath.dom4j;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionIdentificationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.XPathExpressionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DOM4JXPathEvaluator extends ATransactionIdentificationInterceptor {

	/**
	 * Index of this interceptor in the registry's Id enum, returned by getInterceptorId.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.DOM4JXPathEvaluator.ordinal();

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.DOM4JXPathEvaluator");

	private static final String NAME = "com.fenvetra.DOM4JXPathEvaluator";
	private static final String DESCRIPTION = "entry.dom4j.XpathEvaluator";

	public DOM4JXPathEvaluator() {
		super();
	}

	public int getInterceptorId() {
		return ID;
	}

	protected boolean identifyOnMethodEnd() {
		return true;
	}


	protected boolean identifyOnMethodBegin() {
		return false;
	}

	protected boolean needsMethodParams() {
		return false;
	}

	protected String getNameForIdentifiedTransaction(Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue,
			int transformationId, String entryPointType, IMatchPointRule matchPointRule, String initialName, boolean onBegin, IMatchPointPayload matchPointPayload) {
		// Only servlet requests with a non-null result are named, and entryPointType must be
		// non-null for equals.
		if (entryPointType.equals("SERVLET") && returnValue != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("XML Document being parsed in request context [" + entryPointType + "] initial name [" + initialName + "]");
			}
			ServletMatchRule servletRule = (ServletMatchRule) matchPointRule;
			// derive name from xpath possibly other attributes too. probably only xpath in a servlet rule regardless
			XPathExpressionConfig[] xPathList = servletRule.getXpathExpressionConfig();
			// A servlet rule without XPath configs gives no name.
			if (xPathList == null) {
				return null;
			}
			Object dom4jNode = returnValue;

			if(logger.isDebugEnabled()){
				logger.debug("DOM 4J Node Parsed ---->" + dom4jNode);
			}
			return getNameFromXPathList(dom4jNode, xPathList, initialName);
		}
		return null;

	}

	/**
	 * Appends the result of each xpath expression to the initial name.
	 * Returns null if a required expression yields nothing or the name is unchanged.
	 */
	private String getNameFromXPathList(Object dom4jNode, XPathExpressionConfig[] xpathConfig, String initialName) {
		// A new factory and XPath object are created for every call, so no XPath state is shared
		// between requests.
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpathInstance = factory.newXPath();
		StringBuilder sb = new StringBuilder();
		sb.append(initialName);
		boolean debug = logger.isDebugEnabled();
		for (XPathExpressionConfig xpath : xpathConfig) {
			try {
				if(debug){
					logger.debug("compiling xpath expression ["+ xpath.getExpression() + "]");
				}
				XPathExpression expr = xpathInstance.compile(xpath.getExpression());

				// assumes the node is a dom4j node exposing asXML()
				String dom4jDom = (String)ReflectionUtility.invokeSimpleGetter(dom4jNode,"asXML");
				if(debug){
					logger.debug("reading dom4j dom string.... ->" + dom4jDom );
				}
				// A node whose asXML() returns null ends naming at once, even when earlier
				// expressions had already matched.
				if(dom4jDom == null){
					return null;
				}
				// getBytes encodes the XML text with the platform default charset.
				ByteArrayInputStream bais = new ByteArrayInputStream(dom4jDom.getBytes());
				// The document is parsed again for each expression in the loop, so n expressions
				// cause n parses of the same text.
				String result = expr.evaluate(parseWithoutExternalEntities(new InputSource(bais)));

				if(debug){
					logger.debug("result after evaluation [" + result + "]");
				}
				// For example, initial name "Checkout", a required result "order" and an empty
				// optional result give "Checkout.order".
				if (!StringOperations.isEmpty(result)) {
					sb.append(".");
					sb.append(result);
				} else if (xpath.isOptional()) {
					//do nothing
				} else {
					//if xpath isnt optional and no result found then we return null
					if(debug){
						logger.debug("could not find result for xpath expression [" + expr + "]");
					}

					// One required expression without a result throws away whatever earlier
					// expressions had already appended.
					return null;
				}
			} catch (Exception e) {
				// Any exception, whether from compiling, reflection, parsing or evaluation, is
				// logged only at debug level and yields null.
				logger.debug("error running xpath expression", e);
				return null;
			}
		}

		// If every expression was optional and empty, or the config array was empty, the builder
		// still equals initialName and null is returned.
		if (!initialName.equals(sb.toString())) {
			if(debug) {
				logger.debug("initial name: " + initialName + " derived name: " + sb.toString());
			}
			return sb.toString();
		}
		return null;
	}

	// parses the document without resolving external entities or external DTDs
	private static Document parseWithoutExternalEntities(InputSource source) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets prefixed element names in the XML parse as namespaced nodes.
		dbf.setNamespaceAware(true);
		// Each feature is set on its own, so a parser that rejects one still gets the others
		// applied.
		setFeatureIfSupported(dbf, "http://xml.org/sax/features/external-general-entities", false);
		setFeatureIfSupported(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeatureIfSupported(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return dbf.newDocumentBuilder().parse(source);
	}

	/**
	 * A parser that rejects the feature only causes a debug log, and parsing goes on with that
	 * parser's own default for the feature.
	 */
	private static void setFeatureIfSupported(DocumentBuilderFactory dbf, String feature, boolean value) {
		try {
			dbf.setFeature(feature, value);
		} catch (ParserConfigurationException e) {
			logger.debug("xml parser feature not supported: " + feature);
		}
	}



	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}


}
