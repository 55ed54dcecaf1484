/*
 * Builds a POJOMethodDefinition from one XML instrumentation element by reading its
 * transformationId attribute and then the class-name, method-name, match-type, param-types and
 * match-no-args-only child tags in turn. Class name, method name and match type are required: an
 * empty value or an unrecognised match type stops parsing with InvalidActivityXmlConfigException,
 * so no partly filled definition is returned. The optional tags leave the definition's own
 * defaults untouched when they are absent.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

public class CustomActivityXmlConfigParserHelper {
	private static final String TRANSFORMATION_ID = "transformationId";
	private static final String CLASS_NAME = "class-name";
	private static final String METHOD_NAME = "method-name";
	private static final String MATCH_TYPE = "match-type";
	private static final String PARAM_TYPES = "param-types";
	private static final String MATCH_NO_ARGS_ONLY = "match-no-args-only";

	public static POJOMethodDefinition parseInstrumentationConfig(Element instrumentationElem) {
		POJOMethodDefinition instrumentationConfig = new POJOMethodDefinition();

		// transformationId
		if (instrumentationElem.hasAttribute(TRANSFORMATION_ID)) {
			instrumentationConfig.setId(Integer.parseInt(instrumentationElem.getAttribute(TRANSFORMATION_ID)));
		}

		// class-name
		String className = XMLParseUtility.getTextForTagForElement(instrumentationElem, CLASS_NAME);
		if (StringOperations.isEmpty(className)) {
			throw new InvalidActivityXmlConfigException("<" + CLASS_NAME + "> cannot be empty");
		}
		instrumentationConfig.setClassName(className);

		// method-name
		String methodName = XMLParseUtility.getTextForTagForElement(instrumentationElem, METHOD_NAME);
		if (StringOperations.isEmpty(methodName)) {
			throw new InvalidActivityXmlConfigException("<" + METHOD_NAME + "> cannot be empty");
		}
		instrumentationConfig.setMethodName(methodName);

		// match-type
		String matchType = XMLParseUtility.getTextForTagForElement(instrumentationElem, MATCH_TYPE);
		// No default match type is applied: whatever text the tag yields must name one of the four
		// supported types.
		POJOMatchType pojoMatchType = parsePOJOMatchType(matchType);
		instrumentationConfig.setMatchType(pojoMatchType);

		// param-types
		String methodParamTypes = XMLParseUtility.getTextForTagForElement(instrumentationElem, PARAM_TYPES);
		// A value like 'java.lang.String,int' becomes a two-element parameter type array; an empty
		// tag leaves the parameter types unset.
		if (StringOperations.isNotEmpty(methodParamTypes)) {
			instrumentationConfig.setMethodParameterTypes(StringOperations.parseCommaSeparatedStringToArray(methodParamTypes));
		}

		// match-no-args-only
		String matchNoArgsOnly = XMLParseUtility.getTextForTagForElement(instrumentationElem, MATCH_NO_ARGS_ONLY);
		// Text that is not a boolean falls back to false, and false never calls the setter, so
		// only an explicit true changes the definition.
		if (StringOperations.safeParseBoolean(matchNoArgsOnly, false)) {
			instrumentationConfig.setMatchNoArgsOnly(true);
		}

		return instrumentationConfig;
	}

	/**
	 * Compares case-insensitively, so 'implements_interface' yields IMPLEMENTS_INTERFACE; any
	 * other text throws, with the offending value in the message.
	 */
	static POJOMatchType parsePOJOMatchType(String matchType) {
		if (StringOperations.eqIgnoresCase(matchType, "MATCHES_CLASS")) {
			return POJOMatchType.MATCHES_CLASS;
		}
		else if (StringOperations.eqIgnoresCase(matchType, "INHERITS_FROM_CLASS")) {
			return POJOMatchType.INHERITS_FROM_CLASS;
		}
		else if (StringOperations.eqIgnoresCase(matchType, "IMPLEMENTS_INTERFACE")) {
			return POJOMatchType.IMPLEMENTS_INTERFACE;
		}
		else if (StringOperations.eqIgnoresCase(matchType, "HAS_CLASS_ANNOTATION")) {
			return POJOMatchType.HAS_CLASS_ANNOTATION;
		}
		else {
			throw new InvalidActivityXmlConfigException("Invalid <" + MATCH_TYPE + "> : " + matchType);
		}
	}

}
