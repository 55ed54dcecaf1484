/*
 * Installs one bytecode transformation rule that carries an inline interceptor, and keeps that
 * rule in step with configuration. start stores the BCI engine, runs applyRules when
 * shouldBeEnabled allows, and then registers this object as a config-change observer on the
 * transaction monitor. The Observer update callback is left to subclasses, and applyRules is the
 * routine meant to re-sync. Each applyRules pass applies a new set holding zero or one rule. It
 * also adds or removes system exclude overrides for the classes named by
 * getExcludeOverrideClassNames, and the systemOverridesApplied flag makes each direction happen
 * once per enable or disable transition.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;

import java.util.Observer;

public abstract class ABaseInlineRuleApplier implements Observer {

    public static final String CONSTRUCTOR_NAME = "<init>"; //$NON-NLS-1$

    public static final String VOID = "void"; //$NON-NLS-1$

    protected final ITransactionMonitor txMonitor;
    protected IBCIEngineService bciEngine;

    /**
     * True once the exclude overrides have been registered with the engine's rule engine. It stops
     * them being re-registered on every enabled pass and gates their removal when disabled; it is
     * only read and written inside the synchronized applyRules.
     */
    private boolean systemOverridesApplied;
    /**
     * Created lazily on the first applyRules pass and then reused, so every later pass starts a
     * new set on the same applier.
     */
    private BCIRuleApplier ruleApplier;

    protected ABaseInlineRuleApplier (ITransactionMonitor txMonitor) {
        this.txMonitor = txMonitor;
    }

    public void start(IBCIEngineService bciEngine) {
        // Must be set before applyRules, since override handling and createRuleApplier both use
        // bciEngine; registering the observer last means a config change cannot arrive before the
        // engine is known.
        this.bciEngine = bciEngine;
        if (shouldBeEnabled()) {
            applyRules();
        }
        getTransactionMonitor().registerConfigChangeObserver(this);
    }

    /**
     * Expects generated rule to have an inline interceptor. Will hence apply the rule,
     * followed by the interceptor. Handles the lifecycle of applying / removing the rule,
     * if the config changes.
     */
    protected synchronized void applyRules() {
        // Stays null while disabled, so the set started below is finished without any interceptor
        // in it.
        TransformationRule rule = null;

        // Subclass hook that runs before shouldBeEnabled and getTransformationRule are consulted
        // on every pass.
        initializeRuleApplier();

        if (shouldBeEnabled()) {
            if (!systemOverridesApplied) {
                final String[] excludeOverrideClassNames = getExcludeOverrideClassNames();
                for (String nextExcludeOverrideClass : excludeOverrideClassNames) {
                    // EQUALS matching means each override covers exactly one fully qualified class
                    // name, not a prefix or package.
                    SystemExcludeOverride excludeOverride = new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, nextExcludeOverrideClass));
                    applyExcludeOverride(excludeOverride);
                }
                // Set only after the loop; if an override call throws, the flag stays false and
                // the next pass registers all names again.
                systemOverridesApplied = true;
            }
            rule = getTransformationRule();
        }
        try {

            if (ruleApplier == null) {
                createRuleApplier();
            }

            // startApplyingNewSet and finishApplyingNewSet bracket the pass, with the rule applied
            // between them when present.
            ruleApplier.startApplyingNewSet();
            if (rule != null) {
                ruleApplier.applyInterceptor(rule);
            }
            ruleApplier.finishApplyingNewSet();

            // If this rule has been disabled and we had previously applied system exclude overrides, remove them
            if ((!shouldBeEnabled()) && systemOverridesApplied) {
                // Removal builds new override objects from the names returned now, so it depends
                // on getExcludeOverrideClassNames giving the same names as when they were applied.
                final String[] excludeOverrideClassNames = getExcludeOverrideClassNames();
                for (String nextExcludeOverrideClass : excludeOverrideClassNames) {
                    SystemExcludeOverride excludeOverride = new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, nextExcludeOverrideClass));
                    removeExcludeOverride(excludeOverride);
                }
                systemOverridesApplied = false;
            }

        } catch (UnableToRetransformException e) {
            // Reported through the subclass logger, tagged with the simple class name plus
            // ".applyRules()". The flag is not rolled back: if the set fails while disabling,
            // removal is skipped, the flag stays true, and the next pass retries the removal.
            e.sendError(getLogger(), ReflectionUtilityCommon.getClassSimpleName(getClass()) + ".applyRules()"); //$NON-NLS-1$
        }
    }

    protected abstract String[] getExcludeOverrideClassNames();
    protected abstract void initializeRuleApplier();
    protected abstract TransformationRule getTransformationRule();
    protected abstract IADLogger getLogger();
    /**
     * Asked up to three times per start call (once in start, then twice in applyRules), so a
     * change in its answer mid-pass splits the rule step from the override removal step.
     */
    protected abstract boolean shouldBeEnabled();

    private void applyExcludeOverride(SystemExcludeOverride excludeOverride) {
        // geTransformationRule is the engine accessor name as it stands.
        bciEngine.geTransformationRuleEngine().overrideSystemExclude(excludeOverride);
    }

    private void removeExcludeOverride(SystemExcludeOverride excludeOverride) {
        bciEngine.geTransformationRuleEngine().removeSystemExcludeOverride(excludeOverride);
    }

    private void createRuleApplier() {
        ruleApplier = new BCIRuleApplier(getLogger(), bciEngine, true);
    }

    protected static boolean isIBMJVM() {
        // Answered by the JavaAgent singleton, so it needs the agent instance to exist when
        // called.
        return JavaAgent.getInstance().isIBMJVM();
    }

    protected ITransactionMonitor getTransactionMonitor() {
        return txMonitor;
    }
}
