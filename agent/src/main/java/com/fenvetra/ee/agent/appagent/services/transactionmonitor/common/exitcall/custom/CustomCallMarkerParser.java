/*
 * Turns the XML element that holds custom-call definitions into a list of CustomCallMarkerData,
 * one per custom-call child, in document order. Each child supplies its name and is-async
 * attributes, the type and name of its match-class child, and the text of its method-name,
 * correlation-param-index, call-detail-param-index and call-detail-getter tags. The result is the
 * list type that CustomCallRuleApplier.applyRules and CustomCallMatcher.setConfig accept.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchTypeHelper;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import com.fenvetra.ee.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.List;

public class CustomCallMarkerParser implements CustomBackendTagNames {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomCallMarkerParser");

    public static List<CustomCallMarkerData> parseCustomCallConfig(
            Element customCallsElement) {

        List<CustomCallMarkerData> customCallConfig = new ArrayList<CustomCallMarkerData>();

        List<Element> customCallElementList = XMLParseUtility.getListOfDirectSiblingsUnderWithName(customCallsElement, "custom-call");

        for (Element customCallElement : customCallElementList) {

            Console.out().println("READ ELEMENT " + XMLWriter.safeGetStringRepresentationForElement(customCallElement));

            // Any exception while reading one definition drops only that definition, with a
            // warning; later custom-call elements are still read.
            try {
                String name = customCallElement.getAttribute("name");

                // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
                // misspelt is-async attribute means a synchronous call.
                boolean async = Boolean.parseBoolean(customCallElement.getAttribute("is-async"));

                Console.out().println("IS ASYNC - " + async);

                Element classMatchElement = XMLParseUtility.getFirstDirectChildUnderWithName(customCallElement, "match-class");
                // The type string is mapped to a POJOMatchType, and the meaning of the class name
                // read next depends on that type.
                POJOMatchType matchType = POJOMatchTypeHelper.getEnumValue(classMatchElement.getAttribute("type"));

                String className = classMatchElement.getAttribute("name");

                String methodName = XMLParseUtility.getTextForTagForElement(customCallElement, "method-name");

                String correlationParamIndex = XMLParseUtility.getTextForTagForElement(customCallElement, "correlation-param-index");

                String callDetail = XMLParseUtility.getTextForTagForElement(customCallElement, "call-detail-param-index");

                String callDetailGetter = XMLParseUtility.getTextForTagForElement(customCallElement, "call-detail-getter");


                logger.info("Read Custom Call Definition NAME [" + name + "] Match TYPE [" + matchType + "] Class Name[" + className + "]"
                        + "Method Name[" + methodName + "]"
                        + "Call Detail[" + callDetail + "]" +
                        " Async[" + async + "]"
                );

                // The constructor takes the values in a different order from the reads:
                // callDetail, then callDetailGetter, then async, then correlationParamIndex.
                customCallConfig.add(new CustomCallMarkerData(name, matchType, className, methodName, callDetail, callDetailGetter, async, correlationParamIndex));

            } catch (Exception e) {
                logger.warn("Error reading custom call element", e);
            }
        }
        return customCallConfig;
    }

}
