/*
 * Installs the bytecode instrumentation rules for JNDI, once for NamingManager.getInitialContext
 * and once for InitialContext.lookup. Each pass binds the interceptor class in the boot registry,
 * registers a rule matching the exact class and method name, and lifts the system-class exclusion
 * for that exact class. Both interceptors only toggle doNotPropagate on the current transaction.
 * start runs the NamingManager pass and then the InitialContext pass.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jndi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class JNDIRuleApplier {

	static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jndi.JNDIRuleApplier");

	private static final String INITIAL_CONTEXT_CLASS = "javax.naming.InitialContext";

	private static final String NAMING_MANAGER_CLASS = "javax.naming.spi.NamingManager";

	public JNDIRuleApplier() {
	}

	/**
	 * The snapshot service argument is accepted but not read here; only the BCI engine is used.
	 */
	public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService) {

		applyNamingManagerRules(bciEngine);
		applyInitialContextRules(bciEngine);

		logger.info("JNDI Naming Manager Rules applied");
	}

	private void applyNamingManagerRules(IBCIEngineService bciEngine) {
		// Binds the interceptor under its class name so the registry can resolve the class named
		// in the rule below.
		InterceptorClassRegistryBoot.bindClass(NamingManagerInterceptor.class.getName(), NamingManagerInterceptor.class);
		// Matches the class name exactly and the method name exactly, so only getInitialContext is
		// intercepted, including every overload of it.
		MatchClassNameFilter initCtxFilter = new MatchClassNameFilter(NAMING_MANAGER_CLASS, new StringMatchBoot(StringMatchBootType.EQUALS,
				"getInitialContext"));
		TransformationRule initCtxRule = new TransformationRule(initCtxFilter, NamingManagerInterceptor.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(initCtxRule);
		// Without this override the JDK class would stay under the system exclusion and the rule
		// registered above would not apply to it.
		bciEngine.geTransformationRuleEngine().overrideSystemExclude(
				new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, NAMING_MANAGER_CLASS)));
	}

	private void applyInitialContextRules(IBCIEngineService bciEngine) {
		InterceptorClassRegistryBoot.bindClass(InitialContextInterceptor.class.getName(), InitialContextInterceptor.class);
		// Only methods named exactly lookup are matched; other InitialContext methods such as
		// lookupLink are left alone.
		MatchClassNameFilter initCtxFilter = new MatchClassNameFilter(INITIAL_CONTEXT_CLASS, new StringMatchBoot(StringMatchBootType.EQUALS,"lookup"));
		TransformationRule initCtxRule = new TransformationRule(initCtxFilter, InitialContextInterceptor.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(initCtxRule);
		// Overrides the system exclusion only for the InitialContext class name, not for the
		// javax.naming package.
		bciEngine.geTransformationRuleEngine().
		overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, INITIAL_CONTEXT_CLASS)));
	}

}
