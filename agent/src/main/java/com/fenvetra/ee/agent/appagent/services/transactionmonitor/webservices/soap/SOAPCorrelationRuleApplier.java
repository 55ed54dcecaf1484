/*
 * Installs SOAP correlation instrumentation from the agent's service configuration. applyRules
 * binds the outgoing interceptor, and the incoming one when an injector is available, then walks
 * the soap-correlation-config element so that each soap-incoming or soap-outgoing child becomes
 * one transformation rule. For each child, addRule reads the intercept-method attributes and the
 * soap-message-pointer. applyRule turns the match-class value into a class filter with an exact
 * method-name match and hands the rule, with the pointer in a SOAPMessageTransformationContext, to
 * the supplied BCIRuleApplier. Binding happens first, so the interceptor instances are registered
 * before any rule naming their classes is applied.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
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

import java.util.List;

public class SOAPCorrelationRuleApplier implements SOAPCorrelationTagNames
{
	/**
	 * Binds the SOAP interceptors and applies the SOAP correlation rules read from the service config.
	 */
	public static void applyRules(IServiceConfigData serviceConfig, BCIRuleApplier customCorrelationRuleManager)
	{
		// A new outgoing interceptor is created here, while the incoming one is taken from the
		// injector because its constructor needs ATEPConstructorArgs and
		// TraceContextConfiguration.
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SOAPOutgoingInterceptor());

    ServiceComponent injector = LifeCycleManager.getInjector();
    // With no injector, only the outgoing interceptor is bound; the configuration is still read
    // below.
    if (injector != null) {
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.getSOAPIncomingInterceptor());
    }
		
		readAndApplyRulesFromConfig(serviceConfig, customCorrelationRuleManager);
	}
	
	/**
	 * the structure of the config would look like as follows
	 * <soap-correlation-config>
	 *	<soap-incoming>
     *    	<intercept-method match-class="CLASS_NAME" class-name="com.fenvetra.myclass" 
     *        	method-name="myMethod" />
     *       <soap-message-pointer param="2"/>
	 *  </soap-incoming> 
	 *	<soap-outgoing>
     * 	  	<intercept-method match-class="CLASS_NAME" class-name="com.fenvetra.myclass" 
     * 	  		method-name="myMethodName" />
     *       <soap-message-pointer param="1"/>
	 *  </soap-outgoing> 
	 *  </soap-correlation-config> 
	 */
	private static void readAndApplyRulesFromConfig(IServiceConfigData serviceConfig, BCIRuleApplier customCorrelationRuleManager)
	{ 
		// A null config applies no rules; the interceptors bound in applyRules stay bound.
		if(serviceConfig == null)
		{
			return;
		}
		final Element configElement = (Element) serviceConfig.getConfigElement();
		
		Element soapConfigElement = null;
		// A missing config element, or one without a soap-correlation-config child, leaves
		// soapConfigElement null, and no rule is applied.
		if(configElement != null)
		{
			soapConfigElement = XMLParseUtility.getFirstDirectChildUnderWithName(
					configElement, 
					SOAP_CORRELATION_CONFIG);
		}
		
		if(soapConfigElement != null)
		{
			// get the incoming SOAP correlation entities.
			List<Element>soapIncomingElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(
					soapConfigElement,
					SOAP_INCOMING);
			
			// Each soap-incoming element yields its own rule, so two entries naming the same
			// method produce two rules.
			for (Element soapIncomingEl : soapIncomingElements) 
			{
				addRule(soapIncomingEl, SOAPIncomingInterceptor.class, customCorrelationRuleManager);
			}
			
			// get the out going SOAP correlation entities
			List<Element>soapOutgoingElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(
					soapConfigElement,
					SOAP_OUTGOING);
			
			for (Element soapOutGoingEl : soapOutgoingElements) 
			{
			  addRule(soapOutGoingEl, SOAPOutgoingInterceptor.class, customCorrelationRuleManager);
			}
		}	
	}
	
	/**
	 * Reads one soap-incoming or soap-outgoing element. intercept-method must be a direct child,
	 * because its attributes are read without a null check.
	 */
	private static void addRule(Element element, Class interceptorClass, BCIRuleApplier customCorrelationRuleManager)
	{
		Element interceptMethodElement = XMLParseUtility.getFirstDirectChildUnderWithName(
				element, 
				INTERCEPT_METHOD);
		Element soapMessagePointerElement = XMLParseUtility.getFirstDirectChildUnderWithName(
				element,
				SOAP_MESSAGE_POINTER);
		
		final String matchClass = interceptMethodElement.getAttribute("match-class");
		final String className = interceptMethodElement.getAttribute("class-name");
		final String methodName = interceptMethodElement.getAttribute("method-name");
		// SOAPIncomingInterceptor later reads a config of this kind back by transformation id and
		// uses it to extract the message object from the intercepted call.
		MethodInvocationDataGathererConfig soapMessagePointer = ParserUtilHelper.parseMIDGC(soapMessagePointerElement);
		
		applyRule(matchClass, className, methodName, interceptorClass, soapMessagePointer, customCorrelationRuleManager);
	}
	
	private static void applyRule(String matchClass,
			String className,
			String methodName,
			Class interceptorClass,
			MethodInvocationDataGathererConfig dataGathererConfig,
			BCIRuleApplier customCorrelationRuleManager)
	{
		// get the correlation rule class name to match
		final POJOMatchType matchClassType = POJOMatchTypeHelper.getEnumValue(matchClass);
		// define the match class rule
		ClassMethodFilter classMatchFilter = null;
		
		// based on the class name provided, create class match filter
		switch(matchClassType)
		{
			// Every supported match type pairs className with the same exact method-name match;
			// only the filter class differs between the cases.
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
		
		// The rule ties the filter to the interceptor class, and applyInterceptor is called only
		// after the message-pointer context is attached.
		TransformationRule rule = new TransformationRule(classMatchFilter, interceptorClass);
		rule.setTransformationRuleContext(new SOAPMessageTransformationContext(dataGathererConfig));
		customCorrelationRuleManager.applyInterceptor(rule);  
	}
}
