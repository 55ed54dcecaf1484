/*
 * Turns the custom-correlation-config section of the agent's service XML into bytecode
 * transformation rules. applyRules first binds the outgoing interceptor instance and the incoming
 * and marker interceptor classes, then reads the config. The config walk handles custom-incoming,
 * then custom-outgoing, then custom-exit entries. Each entry is parsed into a
 * CustomCorrelationConfig or CustomExitConfiguration. A class/method filter is built from its
 * match type, class name and method name. The config is attached to the rule as its context, so
 * the interceptor can fetch it by transformation id at run time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.customcorrelation;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchTypeHelper;
import com.fenvetra.ee.transactiondefinition.config.xml.ParserUtilHelper;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.Iterator;
import java.util.List;

public class CustomCorrelationRuleApplier implements CustomCorrelationTagNames {

    public static void applyRules(IServiceConfigData serviceConfig, BCIRuleApplier ruleManager) {
        // The outgoing interceptor is bound as a ready instance through the fast registry. The
        // incoming and marker interceptors are bound by class name to their classes.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CustomCorrelationOutgoingInterceptor());
        InterceptorClassRegistryBoot.bindClass(CustomCorrelationIncomingInterceptor.class.getName(), CustomCorrelationIncomingInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(CustomCorrelationMarkerInterceptor.class.getName(), CustomCorrelationMarkerInterceptor.class);

        readAndApplyRulesFromConfig(serviceConfig, ruleManager);
    }

    /**
     * A null service config, a missing config element, or a missing custom-correlation-config
     * child all end here with no rules applied.
     */
    public static void readAndApplyRulesFromConfig(IServiceConfigData serviceConfig, BCIRuleApplier ruleApplier) {
        if (serviceConfig == null) {
            return;
        }


        Element configElement = (Element) serviceConfig.getConfigElement();
		Element customCorrelationElement = null;
        if (configElement != null) {
            // Only the first direct child with this name is read; any further sections with the
            // same name are ignored.
            customCorrelationElement = XMLParseUtility.getFirstDirectChildUnderWithName(configElement, CUSTOM_CORRELATION_CONFIG);
        }

        if (customCorrelationElement != null) {

            List<Element> customCorrelationIncomingElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(customCorrelationElement, CUSTOM_INCOMING);
            for (Element customCorrelationIncomingElement : customCorrelationIncomingElements) {
                // Incoming entries use the same parser as outgoing ones: intercept-method,
                // correlation-payload-pointer and correlation-payload-operation.
                CustomCorrelationConfig config = parseOutgoingCorrelation(customCorrelationIncomingElement);
                applyRule(config, ruleApplier, CustomCorrelationIncomingInterceptor.class);

                // marker-intercept-method is optional. When present, its match-class, class-name
                // and method-name replace the intercept fields on the same config object. A second
                // rule then targets the marker method with the marker interceptor.
                Element markerInterceptElement = XMLParseUtility.getFirstDirectChildUnderWithName(customCorrelationIncomingElement, MARKER_INTERCEPT_METHOD);
                if (markerInterceptElement != null) {
                    String matchClass = markerInterceptElement.getAttribute("match-class");
                    String className = markerInterceptElement.getAttribute("class-name");
                    String methodName = markerInterceptElement.getAttribute("method-name");
                    config.setMatchType(POJOMatchTypeHelper.getEnumValue(matchClass));
                    config.setClassName(className);
                    config.setMethodName(methodName);
                    applyRule(config, ruleApplier, CustomCorrelationMarkerInterceptor.class);
                }
            }

            List<Element> customCorrelationOutgoingElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(customCorrelationElement, CUSTOM_OUTGOING);
            for (Element customCorrelationOutgoingElement : customCorrelationOutgoingElements) {
                CustomCorrelationConfig config = parseOutgoingCorrelation(customCorrelationOutgoingElement);
                applyRule(config, ruleApplier, CustomCorrelationOutgoingInterceptor.class);
            }

            List<Element> customExitElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(customCorrelationElement, CUSTOM_EXIT);
            for (Element customExitElement : customExitElements) {
                // Custom exits go through the CustomExitConfiguration overload of applyRule, which
                // uses CustomXMLExitInterceptor and the exit's own context type.
                CustomExitConfiguration config = parseCustomExit(customExitElement);
                applyRule(config, ruleApplier, CustomXMLExitInterceptor.class);

            }
        }
    }

    /**
     * Expects intercept-method and payload-pointer children, since their attributes are read
     * directly.
     */
    private static CustomExitConfiguration parseCustomExit(Element customExitElement) {
        Element interceptMethodElement = XMLParseUtility.getFirstDirectChildUnderWithName(customExitElement, INTERCEPT_METHOD);
        String interceptMatchClassType = interceptMethodElement.getAttribute("match-class");
        String interceptClassName = interceptMethodElement.getAttribute("class-name");
        String interceptMethodName = interceptMethodElement.getAttribute("method-name");

        CustomExitConfiguration config = new CustomExitConfiguration();
        config.setInterception(POJOMatchTypeHelper.getEnumValue(interceptMatchClassType), interceptClassName, interceptMethodName);

        Element payloadPointerElement = XMLParseUtility.getFirstDirectChildUnderWithName(customExitElement, PAYLOAD_POINTER);
        MethodInvocationDataGathererConfig payloadPointer = ParserUtilHelper.parseMIDGC(payloadPointerElement);

        // Only the first display-name element counts, because the loop breaks after one pass.
        // use="static" stores the value attribute as a literal display name. Any other use value
        // parses the element as a data gatherer and keeps that use as the gatherer type.
        List<Element> displayNameElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(customExitElement, DISPLAY_NAME);
        for (Iterator iterator = displayNameElements.iterator(); iterator.hasNext();) {
            Element displayNameElement = (Element) iterator.next();
            String use = displayNameElement.getAttribute("use");
            if (use != null && use.equals("static")) {
                config.setGathererType(use);
                config.setStaticDisplayName(displayNameElement.getAttribute("value"));
            } else {
                MethodInvocationDataGathererConfig displayNameConfig = ParserUtilHelper.parseMIDGC(displayNameElement);
                config.setGathererType(use);
                config.setDisplayNameConfig(displayNameConfig);
            }
            // only the first display-name element is used
            break;
        }
        // Boolean.parseBoolean yields true only for "true" in any letter case. Any other value, or
        // null, makes the payload a single object rather than a collection.
        boolean isList = Boolean.parseBoolean(payloadPointerElement.getAttribute(IS_COLLECTION));
        config.setPayloadPointer(payloadPointer, isList);
        // The flag is stored negated. component-resolution="true" gives doNotResolve false, and
        // any other value gives true, so resolution is off unless the attribute is "true".
        config.setDoNotResolve(!Boolean.parseBoolean(customExitElement.getAttribute(COMPONENT_RESOLUTION)));
        config.setDisplayNamePrefix(customExitElement.getAttribute(DISPLAY_NAME_PREFIX));
        // An optional correlation child is parsed like an outgoing entry and kept on the exit
        // config.
        Element correlationElement = XMLParseUtility.getFirstDirectChildUnderWithName(customExitElement, CORRELATION);
        if (correlationElement != null) {
            CustomCorrelationConfig correlationConfig = parseOutgoingCorrelation(correlationElement);
            config.setCorrelationConfig(correlationConfig);
        }

        return config;

    }

    /**
     * Reads the intercept method, the correlation payload pointer and the correlation payload operation
     * from the given element.
     */
    private static CustomCorrelationConfig parseOutgoingCorrelation(Element element) {
        CustomCorrelationConfig config = new CustomCorrelationConfig();
        Element interceptMethodElement = XMLParseUtility.getFirstDirectChildUnderWithName(element, INTERCEPT_METHOD);
        Element correlationPointerElement = XMLParseUtility.getFirstDirectChildUnderWithName(element, CORRELATION_PAYLOAD_POINTER);
        // Without intercept-method, the match type, class name and method name stay unset on the
        // config.
        if (interceptMethodElement != null) {
            String matchClass = interceptMethodElement.getAttribute("match-class");
            String className = interceptMethodElement.getAttribute("class-name");
            String methodName = interceptMethodElement.getAttribute("method-name");
            config.setMatchType(POJOMatchTypeHelper.getEnumValue(matchClass));
            config.setClassName(className);
            config.setMethodName(methodName);
        }

        // Without this pointer, the outgoing interceptor's propagateTransactionContext finds no
        // extract config and injects nothing.
        if (correlationPointerElement != null) {
            config.setCorrelationPayloadPointer(ParserUtilHelper.parseMIDGC(correlationPointerElement));
        }

        Element correlationOperationElement = XMLParseUtility.getFirstDirectChildUnderWithName(element, CORRELATION_PAYLOAD_OPERATION);
        if (correlationOperationElement != null) {
	        String correlationMethod = correlationOperationElement.getAttribute(METHOD);
	        String correlationField = correlationOperationElement.getAttribute(FIELD);
	        String keyType = correlationOperationElement.getAttribute(KEY_PARAM_TYPE);
	        String valueType = correlationOperationElement.getAttribute(VALUE_PARAM_TYPE);
	        String payloadClassName = correlationOperationElement.getAttribute(PAYLOAD_CLASS_NAME);
	        String validationKey = correlationOperationElement.getAttribute(VALIDATION_KEY);
            String validationMethod = correlationOperationElement.getAttribute(VALIDATION_METHOD);
	        String headerKeyName = correlationOperationElement.getAttribute(HEADER_KEY_NAME);
	        // Only "true" in any letter case turns on split-transaction; a missing or other value
	        // leaves it false.
	        boolean splitTransaction = Boolean.parseBoolean(correlationOperationElement.getAttribute(SPLIT_TRANSACTION));
	        // Method, key type and value type go through the constructor. Field name, header key
	        // name, validation settings and the split flag are set afterwards.
	        CustomCorrelationOperationConfig opConfig = new CustomCorrelationOperationConfig(correlationMethod, keyType, valueType);
			opConfig.setSplitTransaction(splitTransaction);
	        opConfig.setPayloadValidationClassName(payloadClassName);
	        opConfig.setPayloadValidationKey(validationKey);
            opConfig.setValidationMethod(validationMethod);
	        opConfig.setFieldName(correlationField);
	        opConfig.setHeaderKeyName(headerKeyName);

	        config.setOperationCnofig(opConfig);
        }

        return config;
    }

    /**
     * The config is wrapped in a CustomCorrelationTransformationContext, whose equality follows
     * the config, so rules built from equal configs carry equal contexts.
     */
    private static void applyRule(CustomCorrelationConfig config, BCIRuleApplier ruleApplier, Class interceptorClass) {
        ClassMethodFilter classMatchFilter = createClassMethodFilter(config.getMatchType(), config.getClassName(), config.getMethodName());
        TransformationRule rule = new TransformationRule(classMatchFilter, interceptorClass);
        rule.setTransformationRuleContext(new CustomCorrelationTransformationContext(config));
        ruleApplier.applyInterceptor(rule);
    }

    private static void applyRule(CustomExitConfiguration config, BCIRuleApplier ruleApplier, Class interceptorClass) {
        ClassMethodFilter classMatchFilter = createClassMethodFilter(config.getMatchType(), config.getClassName(), config.getMethodName());
        TransformationRule rule = new TransformationRule(classMatchFilter, interceptorClass);
        rule.setTransformationRuleContext(new CustomExitTransformationContext(config));
        ruleApplier.applyInterceptor(rule);
    }

    /**
     * The method name is always matched with EQUALS. The class name is read as a class name,
     * interface name, annotation name or superclass name, depending on the match type.
     */
    private static ClassMethodFilter createClassMethodFilter(POJOMatchType matchType, String className, String methodName) {

        ClassMethodFilter classMatchFilter = null;
        switch (matchType) {
            case MATCHES_CLASS:
                classMatchFilter = new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                break;
            case IMPLEMENTS_INTERFACE:
                classMatchFilter = new MatchInterfaceFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                break;
            case HAS_CLASS_ANNOTATION:
                classMatchFilter = new MatchClassAnnotationFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                break;
            case INHERITS_FROM_CLASS:
                classMatchFilter = new MatchSuperClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                break;
            default:
                break;

        }
        return classMatchFilter;
    }

}
