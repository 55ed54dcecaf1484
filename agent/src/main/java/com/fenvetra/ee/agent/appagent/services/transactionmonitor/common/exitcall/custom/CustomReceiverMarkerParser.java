/*
 * Turns the element that holds the custom receiver definitions into a list of
 * CustomReceiverMarkerData. Each direct "custom-receiver" child yields one marker. It takes the
 * type and name attributes of its first "match-class" child and the text of its "method-name" and
 * "correlation-param-index" tags. Each definition is logged as it is read. The returned list has
 * the element type that CustomReceiverMatcher.setConfig and CustomReceiverRuleApplier.applyRules
 * accept.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchTypeHelper;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.ArrayList;
import java.util.List;

public class CustomReceiverMarkerParser implements CustomBackendTagNames{
	
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomReceiverMarkerParser"); 

	/**
	 * Returns an empty list when there are no "custom-receiver" children, and a shorter list when
	 * some of them fail to parse.
	 */
	public static List<CustomReceiverMarkerData> parseCustomReceiverConfig(Element customReceiversElement) {
		
		List<CustomReceiverMarkerData> customCallConfig = new ArrayList<CustomReceiverMarkerData>();
		
		List<Element> customReceiverElementList =  XMLParseUtility.getListOfDirectSiblingsUnderWithName(customReceiversElement, "custom-receiver");
		
		for (Element customReceiverElement : customReceiverElementList) {
			try {
				// The name is only logged and is not stored in the marker.
				String name = customReceiverElement.getAttribute("name");
				
				Element classMatchElement =  XMLParseUtility.getFirstDirectChildUnderWithName(customReceiverElement, "match-class");
				
				// The type attribute becomes the POJOMatchType that both the matcher and the rule
				// applier switch on.
				POJOMatchType matchType = POJOMatchTypeHelper.getEnumValue(classMatchElement.getAttribute("type"));
				
				String className = classMatchElement.getAttribute("name");
				
				String methodName = XMLParseUtility.getTextForTagForElement(customReceiverElement, "method-name");
				
				// Stored as raw text, so a non-numeric index is accepted here and only fails when
				// the interceptor parses it.
				String correlationparamIndex = XMLParseUtility.getTextForTagForElement(customReceiverElement, "correlation-param-index");
				
				logger.info("Read Custom Call Definition NAME [" + name + "] Match TYPE [" + matchType + "] Class Name["+className+ "]Method Name["+methodName + " Correlation Param Index ["+correlationparamIndex +"]");
				
				customCallConfig.add(new CustomReceiverMarkerData(matchType, className, methodName, correlationparamIndex));
			} catch (Exception e) {
				// exceptions are caught per element so a problem in one element doesn't prevent the others from being parsed
				logger.warn("Error reading custom call element", e);
				
			}
		}
		
		
		return customCallConfig;
	}
	

}
