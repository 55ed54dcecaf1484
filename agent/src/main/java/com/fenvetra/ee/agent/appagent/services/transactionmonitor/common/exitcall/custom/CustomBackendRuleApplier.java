/*
 * Reads the agent's custom backend and custom call XML configuration and registers the matching
 * bytecode transformation rules; all of the work happens in the constructor. It first binds the
 * two backend interceptor classes in the registry. Then, from the service config element, it
 * handles three things in turn: custom calls, a custom receiver nested inside custom-calls, and
 * each backend-call entry of type HTTP or CUSTOM. Any Throwable is printed to the console, which
 * stops processing of the remaining configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import com.fenvetra.ee.util.xml.XMLWriter;

import java.util.Iterator;
import java.util.List;

public class CustomBackendRuleApplier implements CustomBackendTagNames {
	
	public CustomBackendRuleApplier(IServiceConfigData serviceConfig, IBCIEngineService bciEngine) {
		
		// The binding happens before the null and parse checks, so it takes effect even when there
		// is no config or parsing fails later.
		InterceptorClassRegistryBoot.bindClass(CustomHTTPBackendInterceptor.class.getName(), CustomHTTPBackendInterceptor.class);
		InterceptorClassRegistryBoot.bindClass(CustomBackendInterceptor.class.getName(), CustomBackendInterceptor.class);
				
		Element element;
		try {
			if (serviceConfig != null) {
				element = (Element)serviceConfig.getConfigElement();
				Element backendsElement = null;
				Element customCallsElement = null; 
				Element customReceiverElement = null;
				if (element != null) {
					backendsElement = XMLParseUtility.getFirstDirectChildUnderWithName(element, BACKEND_CALLS);
					customCallsElement = XMLParseUtility.getFirstDirectChildUnderWithName(element, CUSTOM_CALLS);					
				}
				// CustomCallMatcher receives the parsed list even when it is empty; the emptiness
				// check only skips applying rules.
				if (customCallsElement != null) {
					// The receiver element is looked up only under custom-calls, so a
					// custom-receiver placed elsewhere is never read.
					customReceiverElement =  XMLParseUtility.getFirstDirectChildUnderWithName(customCallsElement, CUSTOM_RECEIVER);
 					List<CustomCallMarkerData> customCallMarkerConfig = CustomCallMarkerParser.parseCustomCallConfig(customCallsElement);
					CustomCallMatcher.setConfig(customCallMarkerConfig );
					CustomCallRuleApplier ruleApplier = new CustomCallRuleApplier(bciEngine);
					if (!customCallMarkerConfig.isEmpty() ) {
						ruleApplier.applyRules(customCallMarkerConfig); 
					}
				}
				
				if (customReceiverElement != null) {
 					// The parser is given the enclosing custom-calls element; the receiver element
 					// itself only decides whether this step runs.
 					List<CustomReceiverMarkerData> customReceiverMarkerConfig = CustomReceiverMarkerParser.parseCustomReceiverConfig(customCallsElement);
					Console.out().println("Receiver config..."+customReceiverMarkerConfig);
 					CustomReceiverMatcher.setConfig(customReceiverMarkerConfig );
					CustomReceiverRuleApplier ruleApplier = new CustomReceiverRuleApplier(bciEngine);
					if (!customReceiverMarkerConfig.isEmpty() ) {
						ruleApplier.applyRules(customReceiverMarkerConfig); 
					}
				}
				if (backendsElement != null) {
					List<Element> backendCalls = XMLParseUtility.getListOfDirectSiblingsUnderWithName(backendsElement, BACKEND_CALL);
					Iterator<Element> iter = backendCalls.iterator();
					Element backendCall = null;
					String className;
					String methodName;
					TransactionExitPointType exitType;
					while (iter.hasNext() ) {
						backendCall = iter.next();
						Console.out().println("backend element read ---->"+XMLWriter.safeGetStringRepresentationForElement(backendCall));
						// valueOf throws IllegalArgumentException for a type that names no
						// constant. The outer catch then ends the loop, so later backend-call
						// entries are not registered.
						exitType = TransactionExitPointType.valueOf(backendCall.getAttribute(TYPE) );
						className = backendCall.getAttribute(CLASS_NAME);
						methodName = backendCall.getAttribute(METHOD_NAME);
						Console.out().println("class name -"+className+"-method name -"+methodName);
						TransformationRule customBackendRule;
						// Only the HTTP and CUSTOM types register a rule, and any other type is
						// read and then ignored. For example, type CUSTOM with class-name a.B and
						// method-name send builds a filter on a.B with an EQUALS match on send,
						// bound to CustomBackendInterceptor.
						if (exitType == TransactionExitPointType.HTTP) {
							 MatchClassNameFilter classFilter = new MatchClassNameFilter(className,new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
							 customBackendRule = new TransformationRule(classFilter, CustomHTTPBackendInterceptor.class);
							 bciEngine.geTransformationRuleEngine().registerTransformationRule(customBackendRule);
						}
						
						if (exitType == TransactionExitPointType.CUSTOM) {
						 MatchClassNameFilter classFilter = new MatchClassNameFilter(className,new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
						 customBackendRule = new TransformationRule(classFilter, CustomBackendInterceptor.class);
						 bciEngine.geTransformationRuleEngine().registerTransformationRule(customBackendRule);
						}							
					}
				}
			}
		}
		catch (Throwable e) {
			// Errors are printed rather than rethrown, so building this object never fails even
			// when the configuration is bad.
			e.printStackTrace(Console.out());
		}
	}
	
}
