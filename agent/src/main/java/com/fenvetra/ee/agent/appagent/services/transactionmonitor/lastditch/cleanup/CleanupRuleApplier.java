/*
 * Decides which methods carry the last-ditch CleanupInterceptor and keeps that instrumentation in
 * step with configuration. configure reads the initial enable flag. start creates the
 * BCIRuleApplier, binds the interceptor instance and, when enabled, applies fixed rules for known
 * containers and thread pools plus any customized rules. Later changes come in through setEnabled
 * and defineCustomizedMethods, and both rebuild the whole rule set via resetRules under this
 * object's lock. start must run before either of those is called, because resetRules uses the
 * applier that start creates.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.lastditch.cleanup;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;

public class CleanupRuleApplier {
	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.CleanupRuleApplier");

	// By default, turn on the last-ditch cleanup method interceptor, unless
	// instructed otherwise.
	private boolean enable = true;

	/**
	 * Null until start runs; every rule change goes through it.
	 */
	private BCIRuleApplier ruleApplier;

	// Replaced whenever the customized cleanup methods are redefined.
	private List<TransformationRule> listOfCustomizedRules;

	/**
	 * The listener's callbacks call setEnabled and defineCustomizedMethods on this object.
	 */
	public void init() {
		CleanupMethodPropListener propListener = new CleanupMethodPropListener(
				this);
		propListener.init();
	}

	public void configure(IServiceConfig serviceConfig) {
		// The current value, true by default, is the fallback passed to the parser.
		enable = StringOperations.safeParseBoolean(serviceConfig
				.getConfigProperties().get(
						"enable-last-ditch-cleanup-interceptor"), enable);
	}

	public boolean isEnabled() {
		return enable;
	}

	/**
	 * Set the CleanupRuleApplier to be enabled or disabled, meaning that
	 * last-ditch cleanup handlers are added or removed to clean up incomplete
	 * transactions at the end of known methods.
	 * 
	 * @param flag
	 *            true or false
	 */
	public void setEnabled(boolean flag) {
		// Only a real change triggers work, so repeated notifications with the same value do not
		// rebuild the rules.
		if (flag != enable) {
			this.enable = flag;
			// The interceptor keeps its own static flag, which it checks at each method end, so it
			// is set to the same value here.
			CleanupInterceptor.setEnabled(flag);
			resetRules();
		}
	}

	/**
	 * Remove all currently registered transformation rules, and add the
	 * interceptor rules again when enabled.
	 */
	private synchronized void resetRules() {
		try {
			ruleApplier.startModifyingCurrentSet();
			try {

				// Removal walks a copy of the current rules, so it does not depend on whether
				// removeTransformationRule alters the returned collection.
				List<AClassTransformationRule> registeredRules = new ArrayList<AClassTransformationRule>(
						ruleApplier.getCurrentTransformationRules());
				for (AClassTransformationRule tr : registeredRules) {
					ruleApplier.removeTransformationRule(tr);
				}
				if (enable) {
					// All rules were removed above, so every rule is added again.
					addInterceptorRules();
				}

			} finally {
				// This runs even if adding rules throws, which closes the modification that
				// startModifyingCurrentSet opened.
				ruleApplier.finishApplyingNewSet();
			}
		} catch (UnableToRetransformException e) {
			// A retransformation failure is reported through the exception's own sendError, with
			// this method's name, and is not rethrown.
			e.sendError(logger, this.getClass().getSimpleName()
					+ ".resetRules()");
		}
	}

	public void start(IBCIEngineService bciEngine) {

		ruleApplier = new BCIRuleApplier(logger, bciEngine);

		// Bind the CleanupInterceptor instance.
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new CleanupInterceptor());

		// When disabled, no rules are applied here; a later setEnabled(true) adds them through
		// resetRules.
		if (enable) {
			try {
				// Unlike resetRules, this opens a new set instead of modifying the current one.
				ruleApplier.startApplyingNewSet();
				try {
					addInterceptorRules();
				} finally {
					ruleApplier.finishApplyingNewSet();
				}
			} catch (UnableToRetransformException e) {
				e.sendError(logger, this.getClass().getSimpleName()
						+ ".start()");
			}
		}

		// Start with the turning on and off correct, according to config.
		CleanupInterceptor.setEnabled(enable);

	}

	/**
	 * Fixed rules are applied first, then customized ones; each rule pairs a class and method
	 * filter with CleanupInterceptor.
	 */
	private void addInterceptorRules() {
		addRulesForCatalinaWebContainer();
		addRulesForWAS();
		addRulesForWLS();
		addGenericRules();

		// With thread safety, check if any customized interceptor rules have
		// been registered;
		// if so, add them now.
		synchronized (this) {
			// The list stays null until defineCustomizedMethods first runs. Locking on this
			// matches that synchronized method, so a partly built list is never read.
			if (listOfCustomizedRules != null) {
				for (TransformationRule rule : listOfCustomizedRules) {
					ruleApplier.applyInterceptor(rule);
				}
			}
		}
	}

	/**
	 * The MethodInfo supplies the method name, a void return type and the two parameter types to
	 * match.
	 */
	private void addRulesForCatalinaWebContainer() {
		// Attach the "last ditch" interceptor to the locations around the
		// catalina web container.

		MethodInfo methodInfo = new MethodInfo("service", "void",
				new String[] { "org.apache.coyote.Request",
						"org.apache.coyote.Response" });

		ClassMethodFilter mainFilter = new MatchClassNameFilter(
				"org.apache.catalina.connector.CoyoteAdapter", methodInfo);

		TransformationRule rule = new TransformationRule(mainFilter,
				CleanupInterceptor.class);

		ruleApplier.applyInterceptor(rule);
	}

	/**
	 * The first rule matches by method name only; the second gives the name, a void return type
	 * and an empty parameter list.
	 */
	private void addRulesForWAS() {
		ClassMethodFilter aioReadCompletionListenerFilter = new MatchClassNameFilter(
				"com.ibm.ws.tcp.channel.impl.AioReadCompletionListener",
				new String[] { "futureCompleted" });

		TransformationRule aioReadCompletionListenerRule = new TransformationRule(
				aioReadCompletionListenerFilter, CleanupInterceptor.class);
		ruleApplier.applyInterceptor(aioReadCompletionListenerRule);

		MethodInfo methodInfo = new MethodInfo("run", "void",
				new String[] {});

		ClassMethodFilter PooledThreadFilter = new MatchClassNameFilter(
				"com.ibm.ejs.oa.pool.PooledThread", methodInfo);

		TransformationRule PooledThreadRule = new TransformationRule(
				PooledThreadFilter, CleanupInterceptor.class);
		ruleApplier.applyInterceptor(PooledThreadRule);
	}

	/**
	 * Both rules match by method name alone, with no return or parameter types.
	 */
	private void addRulesForWLS() {
		ClassMethodFilter ServletRequestImplFilter = new MatchClassNameFilter(
				"weblogic.servlet.internal.ServletRequestImpl",
				new String[] { "run" });

		TransformationRule ServletRequestImplRule = new TransformationRule(
				ServletRequestImplFilter, CleanupInterceptor.class);
		ruleApplier.applyInterceptor(ServletRequestImplRule);

		ClassMethodFilter basicServerRefFilter = new MatchClassNameFilter(
				"weblogic.rmi.internal.BasicServerRef",
				new String[] { "invoke" });

		TransformationRule basicServerRefRule = new TransformationRule(
				basicServerRefFilter, CleanupInterceptor.class);
		ruleApplier.applyInterceptor(basicServerRefRule);

	}

	/**
	 * One MethodInfo variable is reused, and it is replaced with a new object before each later
	 * filter is built.
	 */
	private void addGenericRules() {
		MethodInfo methodInfo = new MethodInfo("run", "void", new String[] {});

		ClassMethodFilter threadPoolExecutorWorkerFilter = new MatchClassNameFilter(
				"java.util.concurrent.ThreadPoolExecutor$Worker", methodInfo);

		TransformationRule threadPoolExecutorWorkerRule = new TransformationRule(
				threadPoolExecutorWorkerFilter,
				CleanupInterceptor.class);

		ruleApplier.applyInterceptor(threadPoolExecutorWorkerRule);

		methodInfo = new MethodInfo("doWork", "void", new String[] {});
		ClassMethodFilter workAdapterFilter = new MatchClassNameFilter(
				"com.sun.ejb.containers.util.WorkAdapter", methodInfo);

		TransformationRule workAdapterRule = new TransformationRule(
				workAdapterFilter, CleanupInterceptor.class);

		ruleApplier.applyInterceptor(workAdapterRule);

		methodInfo = new MethodInfo("run", "void",
						new String[] {});

		ClassMethodFilter TaskBaseFilter = new MatchClassNameFilter(
				"com.sun.enterprise.web.connector.grizzly.TaskBase",
				methodInfo);

		TransformationRule TaskBaseRule = new TransformationRule(
				TaskBaseFilter, CleanupInterceptor.class);

		ruleApplier.applyInterceptor(TaskBaseRule);

		// quartz scheduler's jobrunshell
		methodInfo = new MethodInfo("run", "void",
						new String[] {});

		ClassMethodFilter jobRunShellFilter = new MatchClassNameFilter(
				"org.quartz.core.JobRunShell",
				methodInfo);

		TransformationRule jobRunShellRule = new TransformationRule(
				jobRunShellFilter, CleanupInterceptor.class);

		ruleApplier.applyInterceptor(jobRunShellRule);
	}

	/*
	 * Thread safe way of defining customized methods.
	 */
	synchronized void defineCustomizedMethods(String[][] classAndMethodNames) {
		// A new list replaces the old one, so each call defines the full set of customized methods
		// instead of adding to it.
		listOfCustomizedRules = new ArrayList<TransformationRule>();

		for (String[] nextClassAndMethod : classAndMethodNames) {
			// Each pair must hold a class name at index 0 and a method name at index 1; the
			// listener builds only two-element pairs.
			ClassMethodFilter classMethodFilter = new MatchClassNameFilter(
					nextClassAndMethod[0], new String[] { nextClassAndMethod[1] });

			TransformationRule rule = new TransformationRule(classMethodFilter,
					CleanupInterceptor.class);
			listOfCustomizedRules.add(rule);
			logger.info("Class " + nextClassAndMethod[0] + " and method " + nextClassAndMethod[1] + " will be instrumented as a last-ditch cleanup method");
		}
		// The rebuild runs even when disabled; then rules are only removed, and the new list waits
		// until the flag is turned on. resetRules locks on this too, and reentrant locking lets it
		// run inside this method.
		resetRules();
	}
}
