/*
 * Builds the bytecode rules that drive end-user monitoring and hands them to the BCI engine. The
 * fixed container-entry interceptions are registered straight with the engine's rule engine in
 * start(). Each changeable group of rules (manual injection, attribute binding, JSP parsing and
 * the built-in Jasper rule) is owned by its own BCIRuleApplier. Every update follows one sequence:
 * startApplyingNewSet on that applier, applyInterceptor for each rule of the new set, then
 * finishApplyingNewSet through safeFinishApplyingNewSet. Because the appliers are separate,
 * replacing one group's set does not touch the others. The three listener callbacks do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleHelper;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.EUMAttributeInjectionConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.EUMJspParseConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.AEUMManualInjectionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.CommonEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMGrailsAttributeBindInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMJspServiceMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMManualFooterOnBeginInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMManualFooterOnEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMManualHeaderOnBeginInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMManualHeaderOnEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMVelocityAttributeBindInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.JBossEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.JettyEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.NoArgsEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.jasper.JasperJspParser;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.EUMInjectionRule;
import com.fenvetra.ee.controller.api.dto.EUMParserRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EUMRuleApplier implements IServicePropertyListener,
		IServiceConfigListener {

	/**
	 * This logger is also passed to all five appliers, so their messages land under the same
	 * logger name.
	 */
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.eum.EUMRuleApplier");

	/**
	 * Maps an attribute-injection config name to its prebuilt rules. Only the constructor fills
	 * it, and only with a VELOCITY entry, so updateAttributeInjectionRules finds nothing for
	 * SERVLET.
	 */
	private final Map<String, List<TransformationRule>> attributeRules = new HashMap<String, List<TransformationRule>>();

	private final IBCIEngineService bciEngine;

    private final IConfigManager configManager;

    private final IJava9Util java9Util;

	/**
	 * Each applier below holds one independent rule set; a start/finish cycle on one replaces only
	 * that set.
	 */
	private final BCIRuleApplier filterMarkerRuleApplier;

	private final BCIRuleApplier injectionRuleApplier;

	private final BCIRuleApplier attributeInjectionRuleApplier;

	private final BCIRuleApplier uiJspParsingRulesApplier;

	private final BCIRuleApplier ootbRules;
	
	/**
	 * Names checked, in this order, against the attribute config; a name produces rules only if
	 * attributeRules also has an entry for it.
	 */
	private final String[] allConfigsPossible = new String[]{"SERVLET","VELOCITY"};

    @Inject
	public EUMRuleApplier(IBCIEngineService bciEngine, IConfigManager configManager, IJava9Util java9Util) {
		this.bciEngine = bciEngine;
        this.configManager = configManager;
        this.java9Util = java9Util;
        // All five appliers share the same logger and engine but keep their rule sets apart.
        this.injectionRuleApplier = new BCIRuleApplier(logger,
				this.bciEngine);
		this.filterMarkerRuleApplier = new BCIRuleApplier(logger,
				this.bciEngine);
		this.attributeInjectionRuleApplier = new BCIRuleApplier(
				logger, this.bciEngine);
		this.uiJspParsingRulesApplier = new BCIRuleApplier(logger,
				this.bciEngine);
		this.ootbRules = new BCIRuleApplier(logger, this.bciEngine);

		List<TransformationRule> rules = new ArrayList<TransformationRule>();

		// Matches by exact class name plus the full mergeTemplate signature: void return and four
		// parameters in this order. An overload with other parameters is not matched.
		rules.add(new TransformationRule(new MatchClassNameFilter(
				"org.apache.velocity.app.VelocityEngine", new MethodInfo(
						"mergeTemplate", "void", new String[] {
								"java.lang.String", "java.lang.String",
								"org.apache.velocity.context.Context",
								"java.io.Writer" })),
				EUMVelocityAttributeBindInterceptor.class));

		attributeRules.put("VELOCITY", rules);
	}

	/**
	 * Binds interceptor instances into the fast interceptor registry, then registers the
	 * container-entry rules. The Grails and JSP marker interceptors are created here directly. The
	 * four context interceptors come from the injector and are bound only when
	 * LifeCycleManager.getInjector() returns non-null.
	 */
	public void start() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new EUMGrailsAttributeBindInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new EUMJspServiceMarkerInterceptor());
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.commonEUMContextInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jettyEUMContextInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.noArgsEUMContextInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jBossEUMContextInterceptor());
        }
		addFilterInterceptionRules();
	}

	/**
	 * Builds a new built-in set that holds only the Jasper JSP rule and commits it through
	 * safeFinishApplyingNewSet.
	 */
	public void enableOotbRules() {
		ootbRules.startApplyingNewSet();
		ootbRules.applyInterceptor(createJasperRule());
		safeFinishApplyingNewSet(ootbRules);
	}

	/**
	 * Starts and commits an empty set on ootbRules only. The manual, attribute and parsing
	 * appliers keep their current sets.
	 */
	public void disableAllRules() {
		ootbRules.startApplyingNewSet();
		safeFinishApplyingNewSet(ootbRules);
	}

	/**
	 * These rules go straight to the engine's rule engine rather than through an applier, so no
	 * update method in this class replaces them. The same class may appear more than once with
	 * different method names, and the same method name may appear under several class names.
	 */
	private void addFilterInterceptionRules() {
		addEUMContextInterceptor("internalDoFilter",
				"org.apache.catalina.core.ApplicationFilterChain",
                CommonEUMContextInterceptor.class);
		addEUMContextInterceptor("handleRequest",
				"io.undertow.servlet.handlers.ServletHandler",
                JBossEUMContextInterceptor.class);
		addEUMContextInterceptor("servletService",
				"org.apache.catalina.core.ApplicationFilterChain",
                CommonEUMContextInterceptor.class);
		addEUMContextInterceptor("service",
				"com.sun.enterprise.v3.services.impl.ContainerMapper",
                NoArgsEUMContextInterceptor.class);
		addEUMContextInterceptor("execute",
				"weblogic.servlet.internal.WebAppServletContext",
                CommonEUMContextInterceptor.class);
		addEUMContextInterceptor("handle",
				"org.eclipse.jetty.server.Server",
                JettyEUMContextInterceptor.class);
        addEUMContextInterceptor("handle",
                "org.eclipse.jetty.Server",
                JettyEUMContextInterceptor.class);
		addEUMContextInterceptor("handle",
				"org.mortbay.jetty.Server",
                JettyEUMContextInterceptor.class);
		addEUMContextInterceptor("invokeFilters",
				"com.ibm.ws.webcontainer.filter.WebAppFilterManager",
                CommonEUMContextInterceptor.class);
		addEUMContextInterceptor("doFilter",
				"com.ibm.ws.webcontainer.filter.WebAppFilterManager",
                CommonEUMContextInterceptor.class);
	}

	/**
	 * The filter matches on class name and method name only, so every overload of methodName in
	 * clsName is intercepted.
	 */
	private void addEUMContextInterceptor(String methodName, String clsName,
			Class<? extends AFastTrackedMethodInterceptor> interceptor) {
		ClassMethodFilter mainFilter = new MatchClassNameFilter(clsName,
				new String[] { methodName });
		TransformationRule rule = new TransformationRule(mainFilter,
				interceptor);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);
	}

	/**
	 * The filter selects _jspService in classes that inherit from HttpJspBase. The write/string
	 * injection options, the JspWriter write parse option with 0, and the JasperJspParser handler
	 * are set on the config, which then produces the rule.
	 */
	private JspRule createJasperRule() {
		EUMJspParseConfig config = new EUMJspParseConfig();
		config.setClassMethodFilter(TransformationRuleHelper
				.createClassMethodFilter(
						POJOMatchTypeBoot.INHERITS_FROM_CLASS,
						"org.apache.jasper.runtime.HttpJspBase",
						"_jspService", logger, java9Util));
		config.setInjectionOptions("write", "string");
		config.setParseOptions("javax/servlet/jsp/JspWriter", "write", 0);
		config.setInstructionsHandler(JasperJspParser.class);
		return config.createRule();
	}

	@Override
	public void updateAppAgentConfigurationRequest(
			IAppAgentConfigurationRequest appAgentConfigRequest) {
		// Nothing to do here
	}

	@Override
	public void serviceConfigChanged(
			IAppAgentConfigurationRequest serviceConfigData) {
		// Nothing to do here
	}

	@Override
	public void servicePropertyChanged(String serviceName,
			String propertyName, String newPropertyValue) {
		// Nothing to do here
	}

	/**
	 * A null array still runs the start/finish cycle, so it commits an empty set and drops every
	 * earlier manual rule. Rules with isEnabled() false are skipped and are not applied.
	 */
	public void updateManualRules(EUMInjectionRule[] rules) {
		if (logger.isDebugEnabled())
			logger.debug("Manual rules: "
					+ StringOperations.convertToCommaSeparateString(rules));
		injectionRuleApplier.startApplyingNewSet();
		if(rules != null) {
			for (EUMInjectionRule rule : rules) {
				if (rule.isEnabled()) {
					injectionRuleApplier.applyInterceptor(createRule(rule));
				}
			}
		}
		safeFinishApplyingNewSet(injectionRuleApplier);
	}

	/**
	 * The interceptor depends on two flags. For example, isExecuteOnMethodBegin false with
	 * isInjectHeader true selects EUMManualHeaderOnEndInterceptor, while true with false selects
	 * EUMManualFooterOnBeginInterceptor. The method name must match exactly (EQUALS). The match
	 * type decides how the rule's class name is read: as a class, an interface, a superclass or a
	 * class annotation.
	 */
	private TransformationRule createRule(EUMInjectionRule eumRule) {
		Class<? extends AEUMManualInjectionInterceptor> interceptor;
		if (eumRule.isExecuteOnMethodBegin()) {
			interceptor = eumRule.isInjectHeader() ? EUMManualHeaderOnBeginInterceptor.class
					: EUMManualFooterOnBeginInterceptor.class;
		} else {
			interceptor = eumRule.isInjectHeader() ? EUMManualHeaderOnEndInterceptor.class
					: EUMManualFooterOnEndInterceptor.class;
		}

		TransformationRule rule;
		POJOMethodDefinition matchRule = eumRule.getInstrumentationMethod();
		StringMatchBoot methodNameMatcher = new StringMatchBoot(
				StringMatchBootType.EQUALS, matchRule.getMethodName());
		ClassMethodFilter filter;
		switch (matchRule.getMatchType()) {
		case MATCHES_CLASS:
			filter = new MatchClassNameFilter(matchRule.getClassName(),
					methodNameMatcher);
			break;
		case IMPLEMENTS_INTERFACE:
			filter = new MatchInterfaceFilter(matchRule.getClassName(),
					methodNameMatcher);
			break;
		case INHERITS_FROM_CLASS:
			filter = new MatchSuperClassNameFilter(matchRule.getClassName(),
					methodNameMatcher);
			break;
		case HAS_CLASS_ANNOTATION:
			filter = new MatchClassAnnotationFilter(matchRule.getClassName(),
					methodNameMatcher);
			break;
		default:
			filter = null;
		}

		rule = new TransformationRule(filter, interceptor);
		// Attaches an EUMManualRuleContext built from the source rule to the transformation rule,
		// carrying the rule's settings along with it.
		rule.setTransformationRuleContext(new EUMManualRuleContext(eumRule));
		return rule;
	}

	/**
	 * attributeConfig is dereferenced for every name, so it must not be null. For example, if only
	 * VELOCITY is enabled, the new set holds its single mergeTemplate rule. If only SERVLET is
	 * enabled, nothing is found and an empty set is committed, removing any earlier Velocity rule.
	 */
	public void updateAttributeInjectionRules(
			EUMAttributeInjectionConfig attributeConfig) {
		attributeInjectionRuleApplier.startApplyingNewSet();
		for(String name : allConfigsPossible) {
			if(attributeConfig.isEnabled(name)) {
				List<TransformationRule> rules = attributeRules.get(name);
				if(rules != null) {
					logger.info("Adding attribute injection rules for : "+name);
					for(TransformationRule rule : rules) {
						attributeInjectionRuleApplier.applyInterceptor(rule);
					}
				}
			}
		}
		safeFinishApplyingNewSet(attributeInjectionRuleApplier);
	}

	/**
	 * Unlike updateManualRules, no enabled check is made here: every element is converted through
	 * EUMJspParseConfig.parse and applied. A null array commits an empty set.
	 */
	public void updateParsingRules(EUMParserRule[] parsingRules) {
		if (logger.isDebugEnabled())
			logger.debug("EUM parsing rules: "
					+ StringOperations.convertToCommaSeparateString(parsingRules));
		uiJspParsingRulesApplier.startApplyingNewSet();
		if(parsingRules != null) {
			for (int i = 0; i < parsingRules.length; i++) {
				EUMParserRule parsingRule = parsingRules[i];
				JspRule rule = EUMJspParseConfig.parse(parsingRule, java9Util).createRule();
				uiJspParsingRulesApplier.applyInterceptor(rule);
			}
		}
		safeFinishApplyingNewSet(uiJspParsingRulesApplier);
	}

	/**
	 * Only UnableToRetransformException is caught; it is reported through sendError under this
	 * method's label, so the caller continues. Any other exception from finishApplyingNewSet
	 * propagates.
	 */
	private void safeFinishApplyingNewSet(BCIRuleApplier ruleApplier) {
		try {
			ruleApplier.finishApplyingNewSet();
		} catch (UnableToRetransformException e) {
			e.sendError(logger, EUMRuleApplier.class.getSimpleName() + ".safeFinishApplyingNewSet()");
		}
	}
}
