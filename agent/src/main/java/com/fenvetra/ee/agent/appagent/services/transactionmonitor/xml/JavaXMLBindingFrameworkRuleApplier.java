/*
 * Registers bytecode rules that route the unmarshal entry points of five XML binding frameworks
 * (Castor, XStream, XMLBeans, JAXB and JibX) to one shared interceptor,
 * BindingUnmarshalInterceptor. Concrete library classes are matched by class name, while API types
 * are matched through interface filters, each combined with an exact method-name match. The
 * constructor binds the interceptor into the registry, and applyRules then calls one private
 * method per framework. Only the JAXB step changes exclusion settings: it overrides the system
 * exclusion for the JAXB helper package before it registers its interface rules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.xml;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.xml.bindings.common.BindingUnmarshalInterceptor;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class JavaXMLBindingFrameworkRuleApplier {

	/**
	 * Castor is covered by two rules: Unmarshaller.unmarshal and UnmarshalHandler.getObject.
	 */
	public static final String CASTOR_UNMARSHALER_CLASS_1 = "org.exolab.castor.xml.Unmarshaller";
	public static final String CASTOR_UNMARSHAL_METHOD_1 = "unmarshal";

	public static final String CASTOR_UNMARSHALER_CLASS_2 = "org.exolab.castor.xml.UnmarshalHandler";
	public static final String CASTOR_UNMARSHAL_METHOD_2 = "getObject";

           public static final String XSTREAM_UNMARSHALER_CLASS = "com.thoughtworks.xstream.XStream"; 
           public static final String XSTREAM_UNMARSHAL_METHOD = "fromXML"; 

           public static final String XMLBEANS_UNMARSHALER_INTERFACE = "org.apache.xmlbeans.SchemaTypeLoader"; 
           public static final String XMLBEANS_UNMARSHAL_METHOD = "parse";
    
           // handle JAXB unmarshaling
	public static final String JAXB_UNMARSHALER_INTERFACE_1 = "javax.xml.bind.Unmarshaller";
	public static final String JAXB_UNMARSHAL_METHOD_1 = "unmarshal";

	public static final String JAXB_UNMARSHALER_INTERFACE_2 = "javax.xml.bind.UnmarshallerHandler";
	public static final String JAXB_UNMARSHAL_METHOD_2 = "getResult";

	/**
	 * A STARTSWITH prefix written in slash-separated internal-name form, unlike the dotted names
	 * elsewhere in this class, so it covers every class under javax/xml/bind/helpers/.
	 */
	private static final StringMatchBoot[] JAXB_IMPLEMENTORS = { new StringMatchBoot(
			StringMatchBootType.STARTSWITH, "javax/xml/bind/helpers/") };

           // handle JibX unmarshaling
	public static final String JIBX_UNMARSHALER_INTERFACE = "org.jibx.runtime.IUnmarshallingContext";
	public static final String JIBX_UNMARSHAL_METHOD = "unmarshalDocument";

	/**
	 * Engine through which every override and rule in this class is registered.
	 */
	private IBCIEngineService bciEngine;

	public JavaXMLBindingFrameworkRuleApplier(IBCIEngineService bciEngine) {
		this.bciEngine = bciEngine;
		// Keyed by the fully qualified name, which is the same class that every rule below passes
		// to TransformationRule.
		InterceptorClassRegistryBoot.bindClass(BindingUnmarshalInterceptor.class.getName(),
				BindingUnmarshalInterceptor.class);
	}

	/**
	 * Registers all five frameworks' rules with no condition of its own; any gating is left to the
	 * caller.
	 */
	public void applyRules() {
		applyCastorRules();
		applyXStreamRules();
		applyXMLBeansRules();
		applyJAXBRules();
		applyJibXRules();
	}

	private void applyXStreamRules() {
		// XStream is a concrete class, so its rule matches by exact class name, with fromXML as
		// the method.
		MatchClassNameFilter xStreamFilter = new MatchClassNameFilter(
				XSTREAM_UNMARSHALER_CLASS, 
				new StringMatchBoot(StringMatchBootType.EQUALS, XSTREAM_UNMARSHAL_METHOD));

		TransformationRule xStreamRule = new TransformationRule(xStreamFilter, BindingUnmarshalInterceptor.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(xStreamRule);

	}	private void applyCastorRules() {
		MatchClassNameFilter castorUnmarshalFilter1 = new MatchClassNameFilter(
				CASTOR_UNMARSHALER_CLASS_1, new StringMatchBoot(StringMatchBootType.EQUALS,
						CASTOR_UNMARSHAL_METHOD_1));

		TransformationRule castorUnmarshalRule1 = new TransformationRule(
				castorUnmarshalFilter1, BindingUnmarshalInterceptor.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(
				castorUnmarshalRule1);

		MatchClassNameFilter castorUnmarshalFilter2 = new MatchClassNameFilter(
				CASTOR_UNMARSHALER_CLASS_2, new StringMatchBoot(StringMatchBootType.EQUALS,
						CASTOR_UNMARSHAL_METHOD_2));

		TransformationRule castorUnmarshalRule2 = new TransformationRule(
				castorUnmarshalFilter2, BindingUnmarshalInterceptor.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(
				castorUnmarshalRule2);
	}
    
    /**
     * Matches implementors of SchemaTypeLoader rather than one named class, with the method name
     * exactly parse.
     */
    private void applyXMLBeansRules() {
        MatchInterfaceFilter xmlBeansUnmarshalFilter = new MatchInterfaceFilter(
                XMLBEANS_UNMARSHALER_INTERFACE, new StringMatchBoot(StringMatchBootType.EQUALS,
                        XMLBEANS_UNMARSHAL_METHOD));

        TransformationRule xmlBeansUnmarshalRule = new TransformationRule(
                xmlBeansUnmarshalFilter, BindingUnmarshalInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(
                xmlBeansUnmarshalRule);
    }

	private void applyJAXBRules() {

		// Override system exclude to have the JAXB impl instrumented
		for(StringMatchBoot stringMatch : JAXB_IMPLEMENTORS){
			// Each prefix in JAXB_IMPLEMENTORS becomes an override; the overrides are issued
			// before the interface rules below are registered.
			bciEngine.geTransformationRuleEngine().overrideSystemExclude(
					new SystemExcludeOverride(stringMatch));
		}

		// Now instrument interface based match
		MatchInterfaceFilter jaxbUnmarshalFilter1 = new MatchInterfaceFilter(
				JAXB_UNMARSHALER_INTERFACE_1, new StringMatchBoot(StringMatchBootType.EQUALS,
						JAXB_UNMARSHAL_METHOD_1));

		TransformationRule jaxbUnmarshalRule1 = new TransformationRule(
				jaxbUnmarshalFilter1, BindingUnmarshalInterceptor.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(
				jaxbUnmarshalRule1);

		// A second JAXB rule for UnmarshallerHandler.getResult, routed to the same interceptor as
		// the unmarshal rule.
		MatchInterfaceFilter jaxbUnmarshalFilter2 = new MatchInterfaceFilter(
				JAXB_UNMARSHALER_INTERFACE_2, new StringMatchBoot(StringMatchBootType.EQUALS,
						JAXB_UNMARSHAL_METHOD_2));

		TransformationRule jaxbUnmarshalRule2 = new TransformationRule(
				jaxbUnmarshalFilter2, BindingUnmarshalInterceptor.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(
				jaxbUnmarshalRule2);
	}

	private void applyJibXRules() {
		// JibX is matched through the IUnmarshallingContext interface on unmarshalDocument.
		MatchInterfaceFilter jibxUnmarshalFilter = new MatchInterfaceFilter(
				JIBX_UNMARSHALER_INTERFACE, new StringMatchBoot(StringMatchBootType.EQUALS,
						JIBX_UNMARSHAL_METHOD));

		TransformationRule jibsUnmarshalRule = new TransformationRule(
				jibxUnmarshalFilter, BindingUnmarshalInterceptor.class);

		bciEngine.geTransformationRuleEngine().registerTransformationRule(
				jibsUnmarshalRule);
	}
}
