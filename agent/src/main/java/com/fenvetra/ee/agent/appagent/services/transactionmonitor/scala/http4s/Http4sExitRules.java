/*
 * Builds, once per instance, the fixed set of bytecode transformation rules for http4s blaze
 * client calls. Three exit rules attach the exit interceptor, the start interceptor and the end
 * interceptor to methods of Http1Connection. Correlation rules attach in-process producer and
 * consumer activity interceptors to cats effect IO bracketCase, IORunLoop$ start, the anonymous
 * Client run method and the Http1Connection methods. All rules go into one RuleSet, which
 * getRuleSet returns unchanged on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ClassMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Http4sExitRules implements IRules {

    /**
     * Set once in the constructor and never replaced, so every caller gets the same RuleSet
     * object.
     */
    private final RuleSet ruleSet;

    @Inject
    public Http4sExitRules() {
        ruleSet = createRuleSet();
    }

    /**
     * @return the rule set for http4s
     */
    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    /**
     * creates the rule set for http4s
     *
     * @return rule set
     */
    private RuleSet createRuleSet() {
        // A HashSet keeps no insertion order. Nothing here may assume rules are applied in the
        // order they are added below.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        addExitRules(rules);
        addCorrelationRules(rules);
        return new RuleSet("http4s exit rules", rules);
    }

    private void addExitRules(Set<TransformationRule> rules) {
        // This class name is matched with EQUALS, so a subclass or a class with another name does
        // not match. The method set comes from Http4sConstants.
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "org.http4s.client.blaze.Http1Connection");
        ClassMethodFilter filter = new MatchClassNameFilter(classNameMatcher, Http4sConstants.EXECUTE_REQUEST_METHOD_SET);
        rules.add(new TransformationRule(filter, Http4sExitInterceptor.class));

        //http4s start rule
        StringMatchBoot startClassNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "org.http4s.client.blaze.Http1Connection");
        ClassMethodFilter startFilter = new MatchClassNameFilter(startClassNameMatcher, Http4sConstants.EXECUTE_REQUEST_METHOD_SET);
        rules.add(new TransformationRule(startFilter, Http4sExitStartInterceptor.class));

        //http4s end rule
        StringMatchBoot preludeClassNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "org.http4s.client.blaze.Http1Connection");
        ClassMethodFilter preludeFilter = new MatchClassNameFilter(preludeClassNameMatcher, Http4sConstants.PARSE_PRELUDE_METHOD_SET);
        rules.add(new TransformationRule(preludeFilter, Http4sExitEndInterceptor.class));
    }

    /**
     * Adds six activity rules, producers and consumers, on cats effect and http4s client methods.
     * Each builds its own data gatherer config. Only the bracketCase and IORunLoop start rules get
     * a validator, and both use buildValidatorConfig. The other four pass a null validator.
     */
    private void addCorrelationRules(Set<TransformationRule> rules) {
        // bracketCase Producer
        StringMatchBoot bracketClassNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "cats.effect.IO");
        StringMatchBoot bracketMethodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "bracketCase");
        ClassMethodFilter bracketFilter = new MatchClassNameFilter(bracketClassNameMatcher, bracketMethodNameMatcher);

        // Gatherer used as the producer's data, built with position 0 and the path "this". The
        // separate gatherer on the next line is used only inside the validator.
        MethodInvocationDataGathererConfig bracketDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 0);
        MethodInvocationDataGathererConfig bracketValidationDataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] {"this"});
        ValidatorConfig bracketValidatorConfig = buildValidatorConfig(bracketValidationDataGathererConfig);

        TransformationRule bracketRule = new TransformationRule(bracketFilter, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(bracketDataGathererConfig, true, false, bracketValidatorConfig));
        rules.add(bracketRule);

        // IORunLoop start Consumer
        StringMatchBoot ioRunLoopClassNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "cats.effect.internals.IORunLoop$");
        // The class name ends in a dollar sign and is matched exactly, so only that exact class
        // name matches, not cats.effect.internals.IORunLoop itself.
        StringMatchBoot ioRunLoopMethodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "start");
        ClassMethodFilter ioRunLoopFilter = new MatchClassNameFilter(ioRunLoopClassNameMatcher, ioRunLoopMethodNameMatcher);

        // Unlike the other rules, this data gatherer uses position 1 with the path "use". Its
        // validator gatherer uses position 0 with "this", so the data and the checked value are
        // taken from different places.
        MethodInvocationDataGathererConfig ioRunLoopDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"use"}, 1);
        MethodInvocationDataGathererConfig ioRunLoopValidationDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 0);
        ValidatorConfig ioRunLoopValidatorConfig = buildValidatorConfig(ioRunLoopValidationDataGathererConfig);

        TransformationRule ioRunLoopRule = new TransformationRule(ioRunLoopFilter, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(ioRunLoopDataGathererConfig, true, false, ioRunLoopValidatorConfig));
        rules.add(ioRunLoopRule);
 
        // client run Producer
        StringMatchBoot clientRunClassNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "org.http4s.client.Client$$anon$1");
        StringMatchBoot clientRunMethodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "run");
        ClassMethodFilter clientRunFilter = new MatchClassNameFilter(clientRunClassNameMatcher, clientRunMethodNameMatcher);
           
        // The anonymous class name Client$$anon$1 is matched exactly. Another compiled anonymous
        // class number would not match this rule.
        MethodInvocationDataGathererConfig clientRunDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 0);
 
        TransformationRule clientRunRule = new TransformationRule(clientRunFilter, ActivityInProcessProducerInterceptor.class,
        		CustomActivityContextHelper.createCustomActivityContext(clientRunDataGathererConfig, true, false, null));
        rules.add(clientRunRule);
        
        // execute consumer
        StringMatchBoot executeConsumerClassNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "org.http4s.client.blaze.Http1Connection");
        ClassMethodFilter executeConsumerFilter = new MatchClassNameFilter(executeConsumerClassNameMatcher, Http4sConstants.EXECUTE_REQUEST_METHOD_SET);
        // The consumer on the execute-request methods uses a position-0 gatherer. The producer on
        // the same methods, below, uses an invoked-object gatherer.
        MethodInvocationDataGathererConfig executeConsumerDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 0);
        TransformationRule executeConsumerRule = new TransformationRule(executeConsumerFilter, ActivityInProcessConsumerInterceptor.class,
        		CustomActivityContextHelper.createCustomActivityContext(executeConsumerDataGathererConfig, true, false, null));
        rules.add(executeConsumerRule);
        
        // execute producer
        StringMatchBoot executeProducerClassNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "org.http4s.client.blaze.Http1Connection");
        ClassMethodFilter executeProducerFilter = new MatchClassNameFilter(executeProducerClassNameMatcher, Http4sConstants.EXECUTE_REQUEST_METHOD_SET);
        MethodInvocationDataGathererConfig executeProducerDataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] {"this"});
        TransformationRule executeProducerRule = new TransformationRule(executeProducerFilter, ActivityInProcessProducerInterceptor.class,
        		CustomActivityContextHelper.createCustomActivityContext(executeProducerDataGathererConfig, true, false, null));
        rules.add(executeProducerRule);
        
        // parse prelude consumer
        StringMatchBoot parsePreludeClassNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "org.http4s.client.blaze.Http1Connection");
        ClassMethodFilter parsePreludeFilter = new MatchClassNameFilter(parsePreludeClassNameMatcher, Http4sConstants.PARSE_PRELUDE_METHOD_SET);
        // Like the execute producer, this consumer uses the invoked-object gatherer with "this"
        // and passes no validator.
        MethodInvocationDataGathererConfig parsePreludeDataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] {"this"});
        TransformationRule parsePreludeRule = new TransformationRule(parsePreludeFilter, ActivityInProcessConsumerInterceptor.class,
        		CustomActivityContextHelper.createCustomActivityContext(parsePreludeDataGathererConfig, true, false, null));
        rules.add(parsePreludeRule);
    }

    /**
     * Wraps the given gatherer in a single ClassMatchCondition of type MATCHES_CLASS against
     * cats.effect.IO$Map. The condition is placed in a one-element array on a new ValidatorConfig.
     * Each call returns new objects, so the two rules that use it share no validator state.
     */
    private ValidatorConfig buildValidatorConfig(MethodInvocationDataGathererConfig dataGathererConfig) {
        ClassMatchCondition classMatchCondition = new ClassMatchCondition(POJOMatchType.MATCHES_CLASS, "cats.effect.IO$Map");

        classMatchCondition.setDataGathererConfig(dataGathererConfig);

        ValidatorConfig validatorConfig = new ValidatorConfig();
        validatorConfig.setClassMatchConditions(new ClassMatchCondition[] { classMatchCondition });
        return validatorConfig;
    }
}
