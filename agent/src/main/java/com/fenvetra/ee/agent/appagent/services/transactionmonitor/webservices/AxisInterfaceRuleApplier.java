package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.java9.Java9PermissionObtainer;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.classloader.AgentClassLoaderReflector;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NewImplementationTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.SingleSpecifiedClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ALLByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ALLRuntimeClassFilter;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.system.SystemUtils;

/** 
 * 
 *	Applies the transformationrules for AxisService, AxisOperation and QName classes in the axis2 engine
 *
 */
class AxisInterfaceRuleApplier
{
	/**
	 * Default axis service class name
	 */
	private static final String DEFAULT_AXIS_SERVICE_CLASS_NAME = "org/apache/axis2/description/AxisService";
	/**
	 * Default axis operation class name
	 */
	private static final String DEFAULT_AXIS_OPERATION_CLASS_NAME = "org/apache/axis2/description/AxisOperation";
	/**
	 * Default QName class name.<br/>
	 * {@link javax.xml.namespace.QName}
	 */
	private static final String DEFAULT_QNAME_CLASS_NAME = "javax/xml/namespace/QName";
	
	/**
	 * AxisService classname property key
	 */
	private static final String AXIS_SERVICE_CLASS_NAME_PROP = "appdynamics.axis2.service.class.name";
	/**
	 * AxisOperation classname property key
	 */
	private static final String AXIS_OPERATION_CLASS_NAME_PROP = "appdynamics.axis2.operation.class.name";
	/**
	 * QName classname property key
	 */
	private static final String QNAME_CLASS_NAME_PROP = "appdynamics.axis2.qname.class.name";
	

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.AxisInterfaceRuleApplier");

    private final BCIRuleApplier ruleApplier;
	
	/**
	 * Runtime class filter
	 */
	private final static ARuntimeClassFilter RUNTIME_CLASS_FILTER = new ALLRuntimeClassFilter();
	/**
	 * ByteCode class filter
	 */
	private final static AByteCodeClassFilter BYTECODE_CLASS_FILTER = new ALLByteCodeClassFilter();
	

	/**
	 * Specific AxisService class name to apply the rule
	 */
	private String axisServiceClassName;
	/**
	 * Specific AxisOperation class name to apply the rule
	 */
	private String axisOperationClassName;
	/**
	 * Specific QName class name to apply the rule
	 */
	private String qnameClassName;
	
	/**
	 * The interface name that AxisService may implement
	 */
	private final static String SERVICE_INTERFACE_NAME = "com.fenvetra.ee.agent.appagent.services.bciengine.templates.IAxisService";
	/**
	 * The interface name that the AxisOperation may implement
	 */
	private final static String OPERATION_INTERFACE_NAME = "com.fenvetra.ee.agent.appagent.services.bciengine.templates.IAxisOperation";
	/**
	 * The interface name that QName should implement
	 */
	private final static String QNAME_INTERFACE_NAME = "com.fenvetra.ee.agent.appagent.services.bciengine.templates.IQName";
	/**
	 * The bci engine service
	 */
	private final IBCIEngineService bciEngine;

	/**
	 * Template implementing the AxisService interface
	 */
	private final static String SERVICE_TEMPLATE_NAME = "com.fenvetra.ee.agent.appagent.services.bciengine.templates.AxisServiceIntfTemplate";
	/**
	 * Template implementing the AxisOperation interface
	 */
	private final static String OPERATION_TEMPLATE_NAME = "com.fenvetra.ee.agent.appagent.services.bciengine.templates.AxisOperationImplTemplate";
	/**
	 * Template implementing the QName interface
	 */
	private final static String QNAME_TEMPLATE_NAME = "com.fenvetra.ee.agent.appagent.services.bciengine.templates.QNameImplTemplate";

	/**
	 * constructor
     * @param bciEngine The bci engine service
     */
	AxisInterfaceRuleApplier(final IBCIEngineService bciEngine)
	{
		this.bciEngine = bciEngine;
        this.ruleApplier = new BCIRuleApplier(logger, bciEngine);
	}
	
	/**
	 *	Applies the rules or returns, depending upon
	 *	the occurrence of class loader boot
	 */
	void applyRules()
	{
		// Class names are read again from system properties on every call, so they must be set
		// before rules are applied.
		config();
		
		boolean okToApply = true;
		
		// A null class loader means the BCI engine was loaded by the boot loader.
		boolean bciEngineUsesBootLoader = bciEngine.getClass().getClassLoader() == null;
		
		// When the engine is not on the boot loader, the three agent interfaces have to be defined
		// first; if any one definition fails, no rule is applied.
		if (!bciEngineUsesBootLoader)
		{
			Java9PermissionObtainer permissionObtainer = null;
			// The permission obtainer is used only on Java 9 or later; on older versions null is
			// passed.
			if (JavaVersionUtil.isJava9orHigher()){
				permissionObtainer = LifeCycleManager.getInjector().getJava9PermissionObtainer();
			}

			// The && stops at the first failure, so any interface after the failing one is not
			// defined.
			okToApply = AgentClassLoaderReflector.defineImplementedInterface(SERVICE_INTERFACE_NAME, permissionObtainer)
				&& AgentClassLoaderReflector.defineImplementedInterface(OPERATION_INTERFACE_NAME, permissionObtainer)
				&& AgentClassLoaderReflector.defineImplementedInterface(QNAME_INTERFACE_NAME, permissionObtainer);
		}
		
		
		// Reenable axis2 qname (system agent qname may be excluded by default)
		if (okToApply)
		{
			
			// override the system exclude
			bciEngine
			.geTransformationRuleEngine()
			.overrideSystemExclude(
				new SystemExcludeOverride(
					new StringMatchBoot(StringMatchBootType.EQUALS, qnameClassName.replace('.', '/'))
				)
			);
	
			// start applying
			ruleApplier.startApplyingNewSet();
			
			// apply the interfaces

			// each class is made to implement its agent interface
			// through the matching template
            final NewImplementationTransformationRule axisServiceTransformationRule = new NewImplementationTransformationRule(new SingleSpecifiedClassFilter(axisServiceClassName), RUNTIME_CLASS_FILTER, BYTECODE_CLASS_FILTER, new String[] {SERVICE_INTERFACE_NAME}, new String[] {SERVICE_TEMPLATE_NAME});
			// Class names from properties are used as given, while the exclude override converts
			// dots to slashes.
			final NewImplementationTransformationRule axisOperationTransformationRule = new NewImplementationTransformationRule(new SingleSpecifiedClassFilter(axisOperationClassName), RUNTIME_CLASS_FILTER, BYTECODE_CLASS_FILTER, new String[] {OPERATION_INTERFACE_NAME}, new String[] {OPERATION_TEMPLATE_NAME});
			final NewImplementationTransformationRule qnameTransformationRule = new NewImplementationTransformationRule(new SingleSpecifiedClassFilter(qnameClassName), RUNTIME_CLASS_FILTER, BYTECODE_CLASS_FILTER, new String[] {QNAME_INTERFACE_NAME}, new String[] {QNAME_TEMPLATE_NAME});
			
			// All three rules join one set between start and finish, so the classes are
			// retransformed together.
			ruleApplier.applyInterceptor(axisServiceTransformationRule);
			ruleApplier.applyInterceptor(axisOperationTransformationRule);
			ruleApplier.applyInterceptor(qnameTransformationRule);
			
			// stop applying
			try {
				// A retransform failure is logged and not thrown, and the system exclude override
				// made above stays in place.
				ruleApplier.finishApplyingNewSet();
			} catch (UnableToRetransformException utre) {
				utre.sendError(logger, "Unable to re-transform axis Service and Operation classes");
			}
		}
	}
	
	/**
	 * Reads properties to see if service, operation, or qname should be used as a different name
	 */
	private void config()
	{
		// Each default uses slash-separated internal class names, and a property can override it.
		axisServiceClassName = SystemUtils.getProperty(AXIS_SERVICE_CLASS_NAME_PROP, DEFAULT_AXIS_SERVICE_CLASS_NAME);
		axisOperationClassName = SystemUtils.getProperty(AXIS_OPERATION_CLASS_NAME_PROP, DEFAULT_AXIS_OPERATION_CLASS_NAME);
		qnameClassName = SystemUtils.getProperty(QNAME_CLASS_NAME_PROP, DEFAULT_QNAME_CLASS_NAME);		
	}
}
