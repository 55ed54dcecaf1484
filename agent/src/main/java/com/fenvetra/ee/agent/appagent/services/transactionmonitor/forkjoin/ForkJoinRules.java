/*
 * Produces the named Fork Join rule set for the BCI engine, with three rules when constructor
 * instrumentation for async is on and none otherwise.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.forkjoin;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ForkJoinTaskConsumer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ForkJoinTaskProducer;

import java.util.HashSet;
import java.util.Set;

public class ForkJoinRules implements IRules {

  private static final String RULE_CONTEXT_FORK_JOIN = "Fork Join Rules";
  public static final String FORK_JOIN_TASK = "ForkJoinTask";
  public static final String INIT = "<init>";
  public static final String EXEC = "exec";
  public static final String RUN = "run";

  /**
   * Fixed per instance; ForkJoinRuleApplier builds a new ForkJoinRules when the flag changes
   * rather than changing this one.
   */
  private boolean usingConstructorInstrForAsync;

  public ForkJoinRules(boolean usingConstructorInstrForAsync){
    this.usingConstructorInstrForAsync = usingConstructorInstrForAsync;
  }

  @Override
  public RuleSet getRuleSet() {
    Set<TransformationRule> rules = new HashSet<TransformationRule>();
    // When on, the ForkJoinTask constructor rule hooks the producer, and the exec and run rules
    // hook the consumer on direct subclasses. With the flag off, a RuleSet is still returned, just
    // with an empty rule collection.
    if(usingConstructorInstrForAsync) {
      TransformationRule rule = ForkJoinRuleUtil.createGenericProducerRule(FORK_JOIN_TASK, INIT, ForkJoinTaskProducer.class);
      rules.add(rule);
      TransformationRule execRule = ForkJoinRuleUtil.createGenericConsumerRule(FORK_JOIN_TASK, EXEC, ForkJoinTaskConsumer.class);
      rules.add(execRule);
      TransformationRule runRule = ForkJoinRuleUtil.createGenericConsumerRule(FORK_JOIN_TASK, RUN, ForkJoinTaskConsumer.class);
      rules.add(runRule);
    }
    return new RuleSet(RULE_CONTEXT_FORK_JOIN,rules);
  }

}
