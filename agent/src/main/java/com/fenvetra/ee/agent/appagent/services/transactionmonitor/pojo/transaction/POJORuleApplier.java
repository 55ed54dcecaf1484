/*
 * Turns POJO custom match point definitions into bytecode instrumentation rules. start creates the
 * BCIRuleApplier and stores both configs, and the setters replace them later. applyRules wraps one
 * full pass between startApplyingNewSet and finishApplyingNewSet. That pass, applyInterceptors,
 * takes definitions from three places: the transaction match point config, the service end point
 * config and the transient BT config. For each enabled definition, applyInterceptor builds one
 * class-method filter per method match, and addRule wraps each filter in a POJOTransformationRule
 * carrying a POJOMatchRuleContext.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ModuleNameMatchClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.DefaultMappingsHelper;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodFilterGenerator;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.LocalPOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.POJOEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.sep.SepDiscoveryEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.dtoconvert.StringMatchConverter;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class POJORuleApplier extends AEntryPointRuleApplier {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.POJORuleApplier");
	/**
	 * These config fields are volatile so that a config set by the setters on another thread is
	 * seen by the next applyRules.
	 */
	private volatile TransactionMatchPointConfig transactionMatchPointConfig;
	private volatile ServiceEndPointConfiguration serviceEndPointConfig;
	/**
	 * Null until start runs, so applyRules must not be called before start.
	 */
	private BCIRuleApplier ruleApplier;
	private final IJava9Util java9Util;

	@Inject
	public POJORuleApplier(IJava9Util java9Util) {
		this.java9Util = java9Util;
	}

	@Override
	public void init(IServiceConfig config, IConfigManager configManager) {
		//NoOp
	}

	@Override
	public void start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngineService, ITransactionSnapshotServiceBase transactionSnapshotServiceBase, TransactionMatchPointConfig transactionMatchPointConfig, ServiceEndPointConfiguration serviceEndPointConfig) {
		this.ruleApplier = new BCIRuleApplier(logger, bciEngineService);
		this.transactionMatchPointConfig = transactionMatchPointConfig;
		this.serviceEndPointConfig = serviceEndPointConfig;
	}

	public void setTransactionMatchPointConfig(TransactionMatchPointConfig newConfigs) {
		transactionMatchPointConfig = newConfigs;
	}

	public void setServiceEndPointConfig(ServiceEndPointConfiguration newConfigs) {
		serviceEndPointConfig = newConfigs;
	}

	public void applyRules() {
		try {
			// If UnableToRetransformException is thrown, finishApplyingNewSet is skipped and the
			// error is reported. The registry bindings below still run in either case.
			ruleApplier.startApplyingNewSet();
			applyInterceptors();
			ruleApplier.finishApplyingNewSet();
		} catch (UnableToRetransformException e) {
			e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
		}
		//register the POJO interceptor in the registry
		InterceptorClassRegistryBoot.bindClass(POJOEntryPointInterceptor.class.getName(), POJOEntryPointInterceptor.class);

		//register the POJO transaction identifier in the registry
		InterceptorClassRegistryBoot.bindClass(TurboPOJOIdentifier.class.getName(), TurboPOJOIdentifier.class);
	}

	private void applyInterceptors() {
		//disable POJO interceptor rules if POJO monitoring is disabled
		if (!transactionMatchPointConfig.isEnabled()) {
			if (logger.isInfoEnabled()) {
				logger.info("POJO Monitoring is not Enabled");
			}

			//apply only rules from agent
			int count = 0;
			boolean APPLY_SEP_TURN_OFF = false;
			boolean APPLY_TRANSIENT_BT_ON = false;
			for (CustomMatchPointDefinition transaction : transactionMatchPointConfig.getCustomMatchPointDefinitionsAsArrayList()) {
				if (transaction.isLocalToAgent()) {
					applyInterceptor(transaction, LocalPOJOEntryPointInterceptor.class, APPLY_SEP_TURN_OFF, APPLY_TRANSIENT_BT_ON);
					count++;
				}
			}

			if (logger.isInfoEnabled()) {
				logger.info("Applied " + count + " POJO rules from agent.");
			}
		} else {
			if (logger.isInfoEnabled()) {
				logger.info("POJO Monitoring is Enabled, applying rule sets. # of rules [" + transactionMatchPointConfig.getCustomMatchPointDefinitionsAsArrayList().size() + "]");
				logger.info(transactionMatchPointConfig.getCustomDefinitions());
			}

			boolean APPLY_SEP_TURN_OFF = false;
			boolean APPLY_TRANSIENT_BT_ON = false;
			for (CustomMatchPointDefinition transaction : transactionMatchPointConfig.getCustomMatchPointDefinitionsAsArrayList()) {
				// Agent-local definitions get LocalPOJOEntryPointInterceptor and all others get
				// POJOEntryPointInterceptor. Both flags are false for these.
				applyInterceptor(transaction, transaction.isLocalToAgent() ? LocalPOJOEntryPointInterceptor.class : POJOEntryPointInterceptor.class, APPLY_SEP_TURN_OFF, APPLY_TRANSIENT_BT_ON);
			}
		}

		// This runs whether or not POJO monitoring is on. A null service end point config skips
		// it; otherwise each definition uses the discovery interceptor with the serviceEndPoint
		// flag true.
		if ((null != serviceEndPointConfig) && serviceEndPointConfig.isEnabled()) {
            boolean APPLY_SEP_TURN_IT_ON = true;
            boolean APPLY_TRANSIENT_BT_OFF = false;
			for (CustomMatchPointDefinition sepDef : serviceEndPointConfig.getCustomMatchPointDefinitions()) {
				applyInterceptor(sepDef, SepDiscoveryEntryPointInterceptor.class, APPLY_SEP_TURN_IT_ON, APPLY_TRANSIENT_BT_OFF);
			}
		}

        // Transient BT definitions also run regardless of POJO monitoring. They pick the
        // interceptor by the local flag, as above, and set only transientBT to true.
        if(isTransientBTConfigEnabled()) {
            boolean APPLY_SEP_TURN_OFF = false;
            boolean APPLY_TRANSIENT_BT_ON = true;
            for (CustomMatchPointDefinition transientBTDef : getTransientBTMatchPointConfig().getCustomMatchPointDefinitionsAsArrayList()) {
                applyInterceptor(transientBTDef, transientBTDef.isLocalToAgent() ? LocalPOJOEntryPointInterceptor.class : POJOEntryPointInterceptor.class, APPLY_SEP_TURN_OFF, APPLY_TRANSIENT_BT_ON);
            }
        }
	}

	private void applyInterceptor(CustomMatchPointDefinition transaction, Class<? extends APOJOEntryPointInterceptor> interceptorCls, boolean isServiceEndPoint, boolean isTransientBT) {
		// The cast assumes every definition here carries a POJOMatchRule. A disabled rule is
		// logged and produces no filters.
		POJOMatchRule matchRule = (POJOMatchRule)transaction.getMatchPointRule();
		if (!matchRule.isEnabled()) {
			logger.info("Disabled rule:" + matchRule);
			return;
		}

		POJOMatchType matchType = matchRule.getMatchClassType();
		if (logger.isDebugEnabled()) {
			logger.debug("applying interceptor for match type [" + matchType + "]");
		}

		//if the rule has a module match, restrict the class filters to matching modules
		ModuleNameMatchClassFilter moduleNameMatchClassFilter = null;
		// The module filter is built once and attached to every class filter created in the loop
		// below.
		StringMatch moduleMatch = matchRule.getModuleMatch();
		if (moduleMatch != null) {
			StringMatchBoot moduleMatchBoot = StringMatchConverter.convertToStringMatchBoot(moduleMatch);
			moduleNameMatchClassFilter = new ModuleNameMatchClassFilter(moduleMatchBoot, java9Util);
		}

		// Each method match gives its own filter and rule, so a rule with three method matches
		// yields three transformation rules sharing one class match. An empty array yields none.
		for (StringMatch methodMatch : matchRule.getMethodMatch()) {
			ClassMethodFilter filter = null;
			// The class filter is built fresh for each method match because each one gets its own
			// method filter. Match types not listed here leave the filter null, and no rule is
			// added.
			switch (matchType) {
				case MATCHES_CLASS: {
					filter = new MatchClassNameFilter(StringMatchConverter.convertToStringMatchBoot(matchRule.getClassMatch()));
					break;
				}
				case IMPLEMENTS_INTERFACE: {
					filter = new MatchInterfaceFilter(StringMatchConverter.convertToStringMatchBoot(matchRule.getClassMatch()));
					break;
				}
				case INHERITS_FROM_CLASS: {
					filter = new MatchSuperClassNameFilter(StringMatchConverter.convertToStringMatchBoot(matchRule.getClassMatch()));
					break;
				}
				case HAS_CLASS_ANNOTATION: {
					filter = new MatchClassAnnotationFilter(StringMatchConverter.convertToStringMatchBoot(matchRule.getClassMatch()));
					break;
				}
				default: {
					break;
				}
			}

			if (filter != null) {
				if (moduleNameMatchClassFilter != null) {
					filter.addModuleNameFilter(moduleNameMatchClassFilter);
				}

				filter.setMethodFilter(createMethodFilter(StringMatchConverter.convertToStringMatchBoot(methodMatch)));
				// The class match pattern is passed only for the warning message logged if
				// applying the rule fails.
				addRule(filter, matchRule.getClassMatch().getMatchPattern(), transaction, interceptorCls, isServiceEndPoint, isTransientBT);
			}
		}
	}

	public static AMethodFilter createMethodFilter(StringMatchBoot methodMatch) {
		// Only an EQUALS match with both brackets is parsed as a signature. Example:
		// "process(java.lang.String, int)" gives method name "process" with parameters
		// "java.lang.String" and "int". Other match types, or patterns without brackets, go to
		// DefaultMappingsHelper.
		if (methodMatch.getMatchType() == StringMatchBootType.EQUALS && methodMatch.getMatchPattern().contains("(") && methodMatch.getMatchPattern().contains(")")) {
			String pattern = methodMatch.getMatchPattern().trim();//methodname(param1,param2,param3)
			int firstBracket = pattern.indexOf('(');
			int lastBracket = pattern.lastIndexOf(')');
			String methodName = pattern.substring(0, firstBracket).trim();
			MethodInfo methodInfo = new MethodInfo(methodName, new String[0]);
			// For "run()" the text between the brackets is empty, and split returns one empty
			// element. The check below drops it, so the method gets zero parameters.
			String[] params = pattern.substring(firstBracket + 1, lastBracket).split(",");
			for (String param : params) {
				param = param.trim();
				if (!param.equals("")) {
					methodInfo.addParam(param);
				}
			}

			return MethodFilterGenerator.convert(methodInfo);
		} else {
			return DefaultMappingsHelper.getMethodFilter(methodMatch);
		}
	}

	/**
	 * Builds a POJO transformation rule for the filter and applies it; errors while applying are logged.
	 *
	 * @return the created rule
	 */
	private POJOTransformationRule addRule(ClassMethodFilter classMethodFilter, String className, CustomMatchPointDefinition transaction, Class<? extends APOJOEntryPointInterceptor> interceptorClass, boolean isServiceEndPoint, boolean isTransientBT) {
		POJOTransformationRule rule = new POJOTransformationRule(classMethodFilter, interceptorClass);
		// The context carries the definition and both flags, which is what keeps otherwise
		// identical filters from different sources distinct as rules.
		POJOMatchRuleContext pojoMatchRuleContext = new POJOMatchRuleContext(transaction);
		pojoMatchRuleContext.setServiceEndPoint(isServiceEndPoint);
        pojoMatchRuleContext.setTransientBT(isTransientBT);
		rule.setTransformationRuleContext(pojoMatchRuleContext);
		try {
			ruleApplier.applyInterceptor(rule);
		} catch (Throwable t) {
			logger.warn("Error adding POJO rule " + classMethodFilter + " for " + className, t);
		}
		return rule;
	}

}
