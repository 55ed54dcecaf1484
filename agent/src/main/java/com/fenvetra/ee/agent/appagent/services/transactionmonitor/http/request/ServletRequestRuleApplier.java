/*
 * Attaches ServletRequestInterceptor to four parameter-reading methods of servlet request classes.
 * It also adds template-backed interfaces to those request classes and to the javax and jakarta
 * Cookie classes. init runs first and may widen the list of target classes from service
 * properties, and start reads that list when it builds rules. start binds the interceptor and
 * applies three interceptor rules as one set through a BCIRuleApplier. It then registers the
 * interface rules with the engine's transformation rule engine, but only when the needed
 * interfaces could be defined.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.java9.Java9PermissionObtainer;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.classloader.AgentClassLoaderReflector;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NewImplementationTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.MultipleSpecifiedClassesFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.SingleSpecifiedClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ALLByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.MultipleSpecifiedMethodsFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ALLRuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodFilterGenerator;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServletRequestRuleApplier {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ServletRequestRuleApplier");

	/**
	 * Each signature is built from a method name, a dotted return type and dotted parameter types.
	 * Together the four cover getParameterMap(), getParameter(String), getParameterNames() and
	 * getParameterValues(String), and they are grouped in SERVLET_REQUEST_METHODS_TO_INSTRUMENT.
	 */
	private static final MethodSignature GET_PARAMETER_MAP_METHOD_SIGNATURE = MethodFilterGenerator
            .convertToMethodSignature(new MethodInfo("getParameterMap", "java.util.Map", new String[] {}));

	private static final MethodSignature GET_PARAMETER_METHOD_SIGNATURE = MethodFilterGenerator
            .convertToMethodSignature(new MethodInfo("getParameter", "java.lang.String", new String[] { "java.lang.String" }));

	private static final MethodSignature GET_PARAMETER_NAMES_METHOD_SIGNATURE = MethodFilterGenerator
            .convertToMethodSignature(new MethodInfo("getParameterNames", "java.util.Enumeration", new String[] {}));

	private static final MethodSignature GET_PARAMETER_VALUES_METHOD_SIGNATURE = MethodFilterGenerator
            .convertToMethodSignature(new MethodInfo("getParameterValues", "java.lang.String[]", new String[] { "java.lang.String" }));

	/**
	 * These are dotted names, unlike the slash-separated names in the class list and the Cookie
	 * filters. They are passed as interface and template names to defineImplementedInterface and
	 * NewImplementationTransformationRule.
	 */
	private static final String IHTTP_SERVLET_REQUEST_CLASS_NAME = "com.fenvetra.ee.agent.appagent.services.bciengine.templates.IHttpServletRequest";

	private static final String SERVLET_REQUEST_TEMPLATE_CLASS_NAME = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.templates.HttpServletRequestTemplate";

    private static final String ICOOKIE_CLASS_NAME = "com.fenvetra.ee.agent.appagent.services.bciengine.templates.ICookie";

    private static final String COOKIE_TEMPLATE_CLASS_NAME = "com.fenvetra.ee.agent.appagent.services.bciengine.templates.CookieTemplate";

	private static final ARuntimeClassFilter RUNTIME_CLASS_FILTER = new ALLRuntimeClassFilter();

	/**
	 * Slash-separated names of the request classes targeted by both the interceptor rule and the
	 * new-interface rule. A few names appear twice. The default array is used as is, while init's
	 * set collapses repeats when extra classes are configured.
	 */
	private static final String[] SERVLET_REQUEST_CLASSES = new String[] {
		"weblogic/servlet/internal/ServletRequestImpl"
	, "org/apache/struts/upload/MultipartRequestWrapper"
	, "org/apache/beehive/netui/pageflow/scoping/ScopedRequest"
    , "org/apache/beehive/controls/runtime/servlet/HttpRequestService"
    , "org/apache/beehive/controls/runtime/servlet/ServletRequestService"
    , "org/apache/beehive/netui/pageflow/PageFlowRequestProcessor$RehydratedMultipartRequestWrapper"
    , "javax/servlet/sip/SipServletRequest"
    , "com/bea/wcp/sip/engine/BranchRequestAdapter"
    , "com/bea/wcp/sip/engine/SipServletRequestAdapter"
    , "com/bea/wcp/sip/engine/server/SipServletRequestImpl"
    , "org/springframework/web/multipart/MultipartHttpServletRequest"

	, "org/mortbay/jetty/Request"

    , "org/eclipse/jetty/server/Request"
    , "com/sun/grizzly/http/servlet/HttpServletRequestImpl"
    , "com/sun/grizzly/websockets/ServerNetworkHandler$WSServletRequestImpl"
    , "org/glassfish/webservices/transport/tcp/ServletFakeArtifactSet$FakeServletHttpRequest"
    , "org/apache/catalina/core/DummyRequest"
    , "org/apache/catalina/connector/Request"
    , "com/sun/enterprise/web/pwc/connector/coyote/PwcCoyoteRequest"
    , "com/sun/xml/ws/transport/tcp/server/glassfish/ServletFakeArtifactSet$FakeServletHttpRequest"
	// IBM WebSphere classes
	, "com/ibm/websphere/servlet/request/HttpServletRequestProxy"
	, "com/ibm/wsspi/rrd/extension/ExtensionRequest"
	, "com/ibm/wsspi/rrd/extension/generator/ExtensionGeneratorRequest"
	, "com/ibm/wsspi/rrd/extension/handler/ExtensionHandlerRequest"
	, "com/ibm/websphere/servlet/cache/ServletCacheRequest"
	, "com/ibm/ws/sip/container/servlets/IncomingSipServletRequest"
	, "com/ibm/ws/sip/container/servlets/OutgoingSipServletAckRequest"
	, "com/ibm/ws/sip/container/servlets/OutgoingSipServletCancelRequest"
	, "com/ibm/ws/sip/container/servlets/OutgoingSipServletRequest"
	, "com/ibm/ws/sip/container/servlets/SipServletRequestImpl"
	, "com/ibm/ws/sip/converge/ConvergeHttpServletRequestImpl"
	, "com/ibm/wsspi/sip/converge/ConvergeHttpServletRequest"
	, "com/ibm/ws/jsp/webcontainerext/ws/PrepareJspServletRequest"
	, "com/ibm/ws/webcontainer/core/Request"
	, "com/ibm/ws/webcontainer/srt/IExtendedRequest"
	, "com/ibm/ws/webcontainer/srt/SRTServletRequest"
	, "com/ibm/wsspi/webcontainer/servlet/IExtendedRequest"
	, "com/ibm/wsspi/webcontainer/servlet/IServletRequest"
	, "com/ibm/ws/websvcs/transport/http/WASAxis2HttpServletRequestImpl"
	, "com/ibm/wsspi/portletcontainer/rrd/extension/generator/PortletExtensionGeneratorRequest"
	, "com/ibm/wsspi/portletcontainer/rrd/extension/handler/PortletExtensionHandlerRequest"

    , "org/apache/catalina/core/ApplicationHttpRequest"
    , "org/apache/catalina/connector/RequestFacade"
    , "org/eclipse/jetty/server/Request"

    , "org/apache/catalina/connector/Request"
	};

	// Defaults to the built-in list; init() extends it with any additional-servlet-request-classes properties.
	private String[] customizedServletRequestClasses = SERVLET_REQUEST_CLASSES;

	private static final MethodSignature[] SERVLET_REQUEST_METHODS_TO_INSTRUMENT = new MethodSignature[] {
			GET_PARAMETER_MAP_METHOD_SIGNATURE, GET_PARAMETER_METHOD_SIGNATURE, GET_PARAMETER_NAMES_METHOD_SIGNATURE,
			GET_PARAMETER_VALUES_METHOD_SIGNATURE };

	private static final ALLByteCodeClassFilter BYTE_CODE_CLASS_FILTER = new ALLByteCodeClassFilter();

	private BCIRuleApplier ruleApplier;

	/**
	 * Must be called before start to have any effect, since start reads
	 * customizedServletRequestClasses when building its rules. Every property whose key begins
	 * with additional-servlet-request-classes contributes its value as one extra class name. The
	 * test is a prefix match, so additional-servlet-request-classes.1 and
	 * additional-servlet-request-classes.2 both count.
	 */
	public void init(IServiceConfig serviceConfig, IConfigManager configManager) {

        Map<String, String> props = serviceConfig.getConfigProperties();

        if (props != null) {
        	Set<String> customizedClassNameSet = null;
            for (Map.Entry<String, String> nextProp : props.entrySet()) {
                String key = nextProp.getKey();
                String value = nextProp.getValue();

                if (key.startsWith("additional-servlet-request-classes")) {
                	
                	// The set is seeded with the built-in names only on the first matching key.
                	// With no matching key, the field keeps pointing at the shared default array
                	// and no copy is made.
                	if (customizedClassNameSet == null) {
                		customizedClassNameSet = new HashSet<String>();
			     		for (String nextClass : SERVLET_REQUEST_CLASSES) {
                			customizedClassNameSet.add(nextClass);
                		}
                	}
                	// The value is added unsplit, so each property carries one name. A name
                	// already present, such as a built-in one, is absorbed by the set.
                	customizedClassNameSet.add(value);
        			
                }
            }
            
            if (customizedClassNameSet != null) {
            	// The new array follows the set's iteration order, so its order differs from the
            	// built-in list.
            	customizedServletRequestClasses = customizedClassNameSet.toArray(new String[customizedClassNameSet.size()]);
            }            
        }
        
	}
	
	public void start(IBCIEngineService bciEngine) {

		ruleApplier = new BCIRuleApplier(logger, bciEngine);

		// The instance is bound before any rule naming ServletRequestInterceptor is applied.
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ServletRequestInterceptor());

		// apply interceptor
		try {
			// The three rules are applied as one set between startApplyingNewSet and
			// finishApplyingNewSet. The finally closes the set even if adding a rule throws.
			ruleApplier.startApplyingNewSet();
			try {
				addInterceptorRules();
			} finally {
				ruleApplier.finishApplyingNewSet();
			}
		} catch (UnableToRetransformException e) {
			// A retransformation failure is reported through the exception's own sendError, tagged
			// with this class and method. It does not stop the interface rules below, which run
			// either way.
			e.sendError(logger, getClass().getSimpleName() + ".start()");
		}

		applyServletRequestNewInterfaceRules(bciEngine);
	}

	/**
	 * One method filter is combined with three class selections: the configured class list, then
	 * any class matching the javax ServletRequest interface, then any matching the jakarta one.
	 * This covers both servlet API namespaces.
	 */
	private void addInterceptorRules() {
		AMethodFilter methodFilter = new MultipleSpecifiedMethodsFilter(SERVLET_REQUEST_METHODS_TO_INSTRUMENT);

		ClassMethodFilter cmf = new ClassMethodFilter(new MultipleSpecifiedClassesFilter(customizedServletRequestClasses),
				new ALLRuntimeClassFilter(), BYTE_CODE_CLASS_FILTER, methodFilter);

		TransformationRule rule = new TransformationRule(cmf, ServletRequestInterceptor.class);
		ruleApplier.applyInterceptor(rule);


		// add other interfaces
		cmf = new MatchInterfaceFilter("javax.servlet.ServletRequest", methodFilter);
		rule = new TransformationRule(cmf, ServletRequestInterceptor.class);
		ruleApplier.applyInterceptor(rule);
		cmf = new MatchInterfaceFilter("jakarta.servlet.ServletRequest", methodFilter);
		rule = new TransformationRule(cmf, ServletRequestInterceptor.class);
		ruleApplier.applyInterceptor(rule);

	}

	private void applyServletRequestNewInterfaceRules(IBCIEngineService bciEngine) {
		boolean okToApply = true;
		// getClassLoader() returns null for classes loaded by the bootstrap loader. In that case
		// the interfaces are not defined here, and okToApply stays true.
		boolean bciEngineUsesBootLoader = bciEngine.getClass().getClassLoader() == null ? true : false;
		if (!bciEngineUsesBootLoader) {
			Java9PermissionObtainer permissionObtainer = getJava9PermissionObtainer();
			// The && short-circuits. If the request interface cannot be defined, the cookie
			// interface is not attempted, and a false result skips every rule below.
			okToApply = AgentClassLoaderReflector.defineImplementedInterface(IHTTP_SERVLET_REQUEST_CLASS_NAME, permissionObtainer)
					&& AgentClassLoaderReflector.defineImplementedInterface(ICOOKIE_CLASS_NAME, permissionObtainer);
		}

		if (okToApply) {
			
			// Rules are gathered in a set and registered in one call. Each rule names the
			// interface to add and the template class that goes with it.
			Set<NewImplementationTransformationRule> newImplementationTransformationRules = new HashSet<NewImplementationTransformationRule>();

			// Servlet Request instances
			NewImplementationTransformationRule servletRequestClassesRule = new NewImplementationTransformationRule(new MultipleSpecifiedClassesFilter(customizedServletRequestClasses),
					RUNTIME_CLASS_FILTER, BYTE_CODE_CLASS_FILTER, new String[] { IHTTP_SERVLET_REQUEST_CLASS_NAME },
					new String[] { SERVLET_REQUEST_TEMPLATE_CLASS_NAME });
			newImplementationTransformationRules.add(servletRequestClassesRule);

			// Javax Cookie class
			NewImplementationTransformationRule javaxCookieRule = new NewImplementationTransformationRule(
	            new SingleSpecifiedClassFilter("javax/servlet/http/Cookie"),
	                RUNTIME_CLASS_FILTER, BYTE_CODE_CLASS_FILTER,
	                new String[] { ICOOKIE_CLASS_NAME }, new String[] { COOKIE_TEMPLATE_CLASS_NAME });

			newImplementationTransformationRules.add(javaxCookieRule);
			// Jakarta cookie class
			NewImplementationTransformationRule jakartaCookieRule = new NewImplementationTransformationRule(
					new SingleSpecifiedClassFilter("jakarta/servlet/http/Cookie"),
					RUNTIME_CLASS_FILTER, BYTE_CODE_CLASS_FILTER,
					new String[]{ICOOKIE_CLASS_NAME}, new String[]{COOKIE_TEMPLATE_CLASS_NAME});
			newImplementationTransformationRules.add(jakartaCookieRule);

			
			// Only the rules are handed over here; the exclude overrides follow as a separate
			// call.
			bciEngine.geTransformationRuleEngine().registerTransformationRulesIfAbsent(newImplementationTransformationRules);
			
			// Install override
			Set<SystemExcludeOverride> systemExcludeOverrides = new HashSet<SystemExcludeOverride>();
			// The overrides match the dotted Cookie names exactly (EQUALS), so they reach only
			// these two classes, not others in the same packages.
			systemExcludeOverrides.add(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, "javax.servlet.http.Cookie")));
			systemExcludeOverrides.add(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, "jakarta.servlet.http.Cookie")));
			bciEngine.geTransformationRuleEngine().overrideSystemExcludes(systemExcludeOverrides);
		}
	}

	/**
	 * Protected so a subclass can supply the obtainer; by default it comes from LifeCycleManager's
	 * injector. It is only called when the engine is not on the bootstrap loader.
	 */
	protected Java9PermissionObtainer getJava9PermissionObtainer() {
		return LifeCycleManager.getInjector().getJava9PermissionObtainer();
	}

	/**
	 * Returns null until start has run.
	 */
	protected BCIRuleApplier getRuleApplier() {
		return ruleApplier;
	}

}
