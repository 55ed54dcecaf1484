/*
 * Hooks Kafka into the generic exit-point framework. start() creates a KafkaRuleApplier over the
 * BCI engine and calls bind and then apply. The remaining methods report the exit type "Kafka",
 * the exit call class KafkaCurrentExitCall and the delegate's name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class KafkaExitPointDelegate extends AGenericExitPointDelegate {
  private static final String NAME = "KafkaExitPointDelegate";
  private static final IADLogger logger = ADLoggerFactory
      .getLogger("com.fenvetra.tm.apache.kafka" + NAME);
  /**
   * Null until start() runs; each start() replaces it with a new applier.
   */
  private KafkaRuleApplier ruleApplier;

  @Override
  public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService,
      boolean isConstructorMode) {
    getLogger().info("Applying Apache Kafka Rules");
    // snapshotService and isConstructorMode are accepted but not used here; bind always runs
    // before apply on the same applier.
    ruleApplier = new KafkaRuleApplier(bciEngine);
    ruleApplier.bind();
    ruleApplier.apply();
  }

  @Override
  public String getGenericExitPointType() {
    return "Kafka";
  }

  @Override
  public Class getGenericExitCall() {
    return KafkaCurrentExitCall.class;
  }

  @Override
  protected String getName() {
    return NAME;
  }

  protected IADLogger getLogger() {
    return logger;
  }
}
