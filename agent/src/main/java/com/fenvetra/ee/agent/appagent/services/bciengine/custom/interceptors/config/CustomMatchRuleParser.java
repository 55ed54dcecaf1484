/*
 * Loads custom interceptor rules from XML, read either from a rules file or from a string supplied
 * as a node property, and turns each custom-interceptor element under the root into a
 * TransformationRule. The constructor picks the source, walks the elements and keeps every rule
 * that parse returns as non-null; getCustomRules exposes the collected list. The static flag
 * configFromNodeProperty is written by the constructor and read by parse only to choose the
 * wording of its warnings, so it reflects the most recently constructed parser. Parsing problems
 * are logged rather than thrown.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config;

import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleHelper;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeBoot;
import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeHelperBoot;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomMatchRuleParser
implements CustomRuleTagNames {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomMatchRuleParser");
    /**
     * Filled only in the constructor and returned as is by getCustomRules, so callers see and can
     * change this same list.
     */
    private List<TransformationRule> customInterceptorRules = new ArrayList<TransformationRule>();
    /**
     * Static, so all instances and direct calls to parse share it.
     */
    private static boolean configFromNodeProperty = false;

    public CustomMatchRuleParser(String customRulesFile, IJava9Util java9Util, String customMatchRulesFromNodeProperty, boolean isConfigFromNodeProperty) {
        configFromNodeProperty = isConfigFromNodeProperty;
        // With the node-property source the file's existence is not checked; with neither an
        // existing file nor that source, the rule list stays empty.
        if (new File(customRulesFile).exists() || configFromNodeProperty) {
            try {
                Document xmlDoc = null;
                if (configFromNodeProperty) {
                    logger.info("Applying custom interceptors from Node Property.");
                    xmlDoc = XMLParseUtility.getXmlDocumentFromString(customMatchRulesFromNodeProperty);
                } else {
                    logger.info("Applying custom interceptors from xml File " + customRulesFile);
                    xmlDoc = XMLParseUtility.getXmlDocumentFromFile(new File(customRulesFile));
                }
                List<Element> customInterceptorRuleElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(xmlDoc.getDocumentElement(), "custom-interceptor");
                for (Element customInterceptorElement : customInterceptorRuleElements) {
                    TransformationRule rule = CustomMatchRuleParser.parse(customInterceptorElement, customRulesFile, java9Util);
                    // A null result means the interceptor could not be resolved, so that element
                    // is skipped and the loop goes on.
                    if (rule == null) continue;
                    this.customInterceptorRules.add(rule);
                }
            }
            catch (Exception e) {
                logger.info("Could not parse Custom BCI Match Rules ", e);
            }
        }
    }

    public List<TransformationRule> getCustomRules() {
        return this.customInterceptorRules;
    }

    public static TransformationRule parse(Element ruleElement, String xmlFileName, IJava9Util java9Util) {
        String interceptorName = XMLParseUtility.getTextForTagForElement(ruleElement, INTERCEPTOR_CLASS_NAME);
        // The tag holds a registry name, which is mapped to the interceptor's class name here; an
        // unknown name drops the whole rule.
        String interceptorClassName = InterceptorClassRegistryBoot.getInterceptorClassName(interceptorName);
        if (interceptorClassName == null) {
            if (configFromNodeProperty) {
                logger.warn(String.format("Interceptor named %s referenced in Node Property '%s'could not be found - %s tag is ignored", interceptorName, "custom-interceptors-rules", INTERCEPTOR_CLASS_NAME));
            } else {
                logger.warn(String.format("Interceptor named %s referenced in XML file %s could not be found - %s tag is ignored", interceptorName, xmlFileName, INTERCEPTOR_CLASS_NAME));
            }
            return null;
        }
        Element matchClassElement = XMLParseUtility.getFirstDirectChildUnderWithName(ruleElement, "match-class");
        // The type attribute on match-class selects the match type applied to className.
        POJOMatchTypeBoot type = POJOMatchTypeHelperBoot.getEnumValue(matchClassElement.getAttribute("type"));
        String className = XMLParseUtility.getTextForTagForElement(matchClassElement, "name");
        Element matchMethodElement = XMLParseUtility.getFirstDirectChildUnderWithName(ruleElement, "match-method");
        String methodName = XMLParseUtility.getTextForTagForElement(matchMethodElement, "name");
        String paramDesc = XMLParseUtility.getTextForTagForElement(matchMethodElement, "param-desc");
        String returnType = XMLParseUtility.getTextForTagForElement(matchMethodElement, "return-type");
        String moduleName = XMLParseUtility.getTextForTagForElement(matchMethodElement, "module-name");
        Element configuration = XMLParseUtility.getFirstDirectChildUnderWithName(ruleElement, "configuration");
        // The parameter description is split as a comma-separated list, and matchNoArgsOnly is
        // always false for rules from this parser.
        ClassMethodFilter filter = TransformationRuleHelper.createClassMethodFilter(type, className, methodName, CustomMatchRuleParser.parseParamDesc(paramDesc), false, returnType, moduleName, logger, java9Util);
        Class<? extends AMethodInterceptor> interceptorClass = TransformationRuleHelper.lookupInterceptorClass(interceptorClassName);
        // A rule is produced only when both the registry lookup and this class lookup succeed.
        if (interceptorClass != null) {
            TransformationRule rule = new TransformationRule(filter, interceptorClass);
            // The configuration element is optional; when present it is kept whole as the rule's
            // context.
            if (configuration != null) {
                rule.setTransformationRuleContext(new CustomRuleConfigurationContext(configuration));
            }
            return rule;
        }
        logger.warn("Invalid interceptor class name:" + interceptorClassName);
        return null;
    }

    private static List<String> parseParamDesc(String desc) {
        return StringOperations.parseCommaSeparatedString(desc);
    }
}
