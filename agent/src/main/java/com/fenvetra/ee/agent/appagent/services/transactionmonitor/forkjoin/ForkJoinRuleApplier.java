/*
 * Keeps the ForkJoin rule set in a ModifiableRuleSetApplier in step with the
 * AsyncInstrumentationStrategy's constructor-instrumentation flag. The constructor records the
 * flag and builds ForkJoinRules from it. Each apply() first compares the current flag with the
 * recorded one, and when they differ it rebuilds the rule set and swaps it in before applying.
 * unapply() removes whatever set is current without checking the flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.forkjoin;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.ModifiableRuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class ForkJoinRuleApplier implements IRuleApplier {
  private final IADLogger logger;
  private final ModifiableRuleSetApplier forkJoinRuleSetApplier;
  private final AsyncInstrumentationStrategy asyncInstrumentationStrategy;
  /**
   * Flag value that the current rule set was built from; it changes only when apply() sees a
   * different value from the strategy.
   */
  private boolean previousValueForAsyncInstrumentationStrategy;

  public ForkJoinRuleApplier(IADLogger logger, IBCIEngineService bciEngine, AsyncInstrumentationStrategy asyncInstrumentationStrategy){
    this.logger = logger;
    this.asyncInstrumentationStrategy = asyncInstrumentationStrategy;
    this.previousValueForAsyncInstrumentationStrategy = asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync();
    forkJoinRuleSetApplier = new ModifiableRuleSetApplier(logger, bciEngine, new ForkJoinRules(previousValueForAsyncInstrumentationStrategy).getRuleSet());
  }

  public void bindInterceptors() {
    //no - op, interceptors are loaded by rules
  }

  public void apply() {
    reconstructAkkaRuleSetIfNeeded();
    forkJoinRuleSetApplier.applyRules();
  }

  public void unapply() {
    forkJoinRuleSetApplier.unapplyRules();
  }

  /**
   * When the flag is false, ForkJoinRules yields an empty rule set. So turning the flag off
   * between calls makes the next apply() apply no ForkJoin rules, and turning it back on restores
   * the three rules.
   */
  private void reconstructAkkaRuleSetIfNeeded() {
    if(previousValueForAsyncInstrumentationStrategy != asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync()){
      previousValueForAsyncInstrumentationStrategy = asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync();
      RuleSet newRuleSet = new ForkJoinRules(previousValueForAsyncInstrumentationStrategy).getRuleSet();
      forkJoinRuleSetApplier.setRuleSet(newRuleSet);
    }
  }
}
