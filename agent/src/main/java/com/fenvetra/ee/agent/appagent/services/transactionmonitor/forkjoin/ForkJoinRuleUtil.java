/*
 * Builds the BCI TransformationRules for the ForkJoin rule set in two shapes that share one
 * assembly path. A producer rule selects methods on classes whose own name matches the class
 * segment. A consumer rule selects methods on classes whose immediate superclass name matches it.
 * Both then go through createRule, which adds a method-name filter, attaches the interceptor and
 * wraps a custom activity context whose data gatherer captures the invoked object, "this".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.forkjoin;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ALLBasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.StringMatchClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ALLByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ImmediateSubclassOfSpecifiedClassStringMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.CustomMethodNameMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ImmediateSubClassRuntimeFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.SingleSpecifiedRuntimeFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtoconvert.StringMatchConverter;

public class ForkJoinRuleUtil {

  /**
   * Example from ForkJoinRules: the segments ForkJoinTask and <init> give a rule on constructors
   * of classes whose name matches ForkJoinTask, intercepted by the given producer class.
   */
  static TransformationRule createGenericProducerRule(String classNameSegment, String methodNameSegment, Class<? extends ActivityInProcessProducerInterceptor> producerClass) {

    MethodInvocationDataGathererConfig dataGathererConfig = createFJTaskMIDGConfig();
    StringMatch classNameMatch = new StringMatch(StringMatchType.CONTAINS, classNameSegment);
    StringMatch methodNameMatch = new StringMatch(StringMatchType.CONTAINS, methodNameSegment);
    return createMatchRule(classNameMatch, methodNameMatch, producerClass, dataGathererConfig);
  }

  /**
   * Unlike the producer rule, the class segment here is matched against the immediate superclass
   * through the subclass filters. With ForkJoinTask and exec, the rule targets exec methods of
   * direct subclasses of a matching class, not the matching class itself.
   */
  static TransformationRule createGenericConsumerRule(String classNameSegment, String methodNameSegment, Class<? extends ActivityInProcessConsumerInterceptor> consumerClass) {
    StringMatch classNameMatch = new StringMatch(StringMatchType.CONTAINS, classNameSegment);
    StringMatch methodNameMatch = new StringMatch(StringMatchType.CONTAINS, methodNameSegment);
    MethodInvocationDataGathererConfig dataGathererConfig = createFJTaskMIDGConfig();

    return createExtendsRule(classNameMatch, methodNameMatch, consumerClass, dataGathererConfig);
  }

  /**
   * Both rule kinds use the same gatherer config, which collects only the invoked object named
   * this, so producer and consumer interceptors both capture the instance the method runs on.
   */
  private static MethodInvocationDataGathererConfig createFJTaskMIDGConfig() {
    return MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
  }

  private static TransformationRule createMatchRule(StringMatch classNameStringMatch,
                                                    StringMatch methodNameStringMatch,
                                                    Class<? extends AMethodInterceptor> interceptor,
                                                    MethodInvocationDataGathererConfig dataGathererConfig) {
    // The one converted match feeds both the basic and runtime class filters, so the class name is
    // checked the same way at both stages, while the bytecode filter accepts every class.
    StringMatchBoot stringMatchBoot = StringMatchConverter.convertToStringMatchBoot(classNameStringMatch);
    StringMatchClassFilter classFilter = new StringMatchClassFilter(stringMatchBoot);
    SingleSpecifiedRuntimeFilter runtimeClassFilter = new SingleSpecifiedRuntimeFilter(stringMatchBoot);
    ALLByteCodeClassFilter byteCodeClassFilter = new ALLByteCodeClassFilter();
    return createRule(classFilter, runtimeClassFilter, byteCodeClassFilter, methodNameStringMatch, interceptor, dataGathererConfig);
  }

  private static TransformationRule createExtendsRule(StringMatch superClassNameStringMatch,
                                                      StringMatch methodNameStringMatch,
                                                      Class<? extends AMethodInterceptor> interceptor,
                                                      MethodInvocationDataGathererConfig dataGathererConfig) {
    // Here the basic filter accepts every class, so selection rests on the runtime and bytecode
    // filters, both built from the same superclass match.
    ABasicClassFilter classFilter = new ALLBasicClassFilter();
    StringMatchBoot stringMatchBoot = StringMatchConverter.convertToStringMatchBoot(superClassNameStringMatch);
    ARuntimeClassFilter runtimeClassFilter = new ImmediateSubClassRuntimeFilter(stringMatchBoot);
    AByteCodeClassFilter byteCodeClassFilter = new ImmediateSubclassOfSpecifiedClassStringMatchFilter(stringMatchBoot);
    return createRule(classFilter, runtimeClassFilter, byteCodeClassFilter, methodNameStringMatch, interceptor, dataGathererConfig);
  }

  private static TransformationRule createRule(ABasicClassFilter classFilter,
                                               ARuntimeClassFilter runtimeClassFilter,
                                               AByteCodeClassFilter byteCodeClassFilter,
                                               StringMatch methodNameStringMatch,
                                               Class<? extends AMethodInterceptor> interceptor,
                                               MethodInvocationDataGathererConfig dataGathererConfig) {
    // The method-name match is converted to its boot form here for both rule kinds, so callers
    // pass the API StringMatch type and never the boot type.
    CustomMethodNameMatchFilter customMethodNameMatchFilter = new CustomMethodNameMatchFilter(StringMatchConverter.convertToStringMatchBoot(methodNameStringMatch));
    ClassMethodFilter classMethodFilter = new ClassMethodFilter(classFilter, runtimeClassFilter, byteCodeClassFilter, customMethodNameMatchFilter);
    // The interceptor is cast to raw Class and the context to ATransformationRuleContext to fit
    // the TransformationRule constructor. Each rule gets its own context instance built from its
    // gatherer config, with the remaining arguments fixed at false, false and null.
    TransformationRule rule = new TransformationRule(classMethodFilter, (Class) interceptor, (ATransformationRuleContext) CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false, false, null));
    return rule;
  }
}
