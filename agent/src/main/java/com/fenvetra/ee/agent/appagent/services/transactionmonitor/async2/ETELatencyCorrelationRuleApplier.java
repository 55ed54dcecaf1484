/*
 * Turns a collection of async transaction configs into bytecode instrumentation rules and keeps a
 * lookup of the configs by id. Each applyRulesFromConfig call is bracketed by startApplyingNewSet
 * and finishApplyingNewSet on one shared BCIRuleApplier. Only CLASS_METHOD_DEMARCATION configs
 * become rules, and all of them target ETELatencyDemarcatorInterceptor. The id map is swapped in
 * as a whole after a successful apply, so getConfigForID on other threads sees either the old set
 * or the new one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.BCIMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfigType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.dtoconvert.POJOMethodDefinitionConvert;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class ETELatencyCorrelationRuleApplier {
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.Async2CorrelationRuleApplier");
  
  private volatile Map<Long, AsyncTransactionConfig> mapOfAsyncTranConfig;
  private volatile BCIRuleApplier ruleApplier;
  
  ETELatencyCorrelationRuleApplier() {
    // Binds an interceptor instance at construction, so the interceptor class named in each match
    // rule already has an instance before any rule is applied.
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ETELatencyDemarcatorInterceptor());
  }
  
  void applyRulesFromConfig(Collection<AsyncTransactionConfig> config, IBCIEngineService bciEngine) {
    Map<Long, AsyncTransactionConfig> mapOfAsyncTranConfig = null;
    // The applier is created lazily on the first call; once it exists, any bciEngine passed in
    // later calls is ignored.
    if(ruleApplier == null) {
      ruleApplier = new BCIRuleApplier(logger, bciEngine);
    }
    
    ruleApplier.startApplyingNewSet();
    try {
      // A null collection applies no rules and leaves the map null, so getConfigForID then returns
      // null for every id.
      if (config != null) {
        mapOfAsyncTranConfig = new HashMap<Long, AsyncTransactionConfig>(config.size());
        for (AsyncTransactionConfig nextConfigObject : config) {
          mapOfAsyncTranConfig.put(nextConfigObject.getId(), nextConfigObject);
          
          if(nextConfigObject.getConfigType() == AsyncTransactionConfigType.CLASS_METHOD_DEMARCATION) {        
            POJOMethodDefinition methodDefinition = nextConfigObject.getMethodDefinition();     
            BCIMatchRule bciMatchRule = BCIMatchRule.fromPOJOMethodDefinition(POJOMethodDefinitionConvert.getPOJOMethodDefinitionBoot(methodDefinition), ETELatencyDemarcatorInterceptor.class.getName());
            ruleApplier.applyInterceptor(bciMatchRule);
          }
        }
      }
      
      ruleApplier.finishApplyingNewSet();
      this.mapOfAsyncTranConfig = mapOfAsyncTranConfig;
    }
    catch (UnableToRetransformException e) {
      e.sendError(logger, getClass().getName());
    }  
  }
  
  AsyncTransactionConfig getConfigForID(long id) {
    AsyncTransactionConfig returnObject = null;
    Map<Long, AsyncTransactionConfig> mapOfAsyncTranConfig = this.mapOfAsyncTranConfig;
    if(mapOfAsyncTranConfig != null) {
      returnObject = mapOfAsyncTranConfig.get(id);
    }
    return returnObject;
  }
}
