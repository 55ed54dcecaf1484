/*
 * Defines where the Ning async HTTP client is instrumented and ties the three exit interceptors to
 * those places. The constructor builds one rule set up front and hands it, with the BCI engine, to
 * a RuleSetApplier that apply() and unapply() then drive. bindInterceptors() separately registers
 * the injected interceptor instances with the fast interceptor registry. Rules cover three client
 * variants: the 1.x AsyncHttpProvider interface, the 2.x DefaultAsyncHttpClient class, and a
 * Play-shaded copy of the 2.x client. For each variant, execute gets the exit and start
 * interceptors plus an activity producer, and the handler's onCompleted and onThrowable get the
 * end interceptor and an activity consumer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NingAsyncHttpRuleApplier implements IRuleApplier {

    /**
     * The RuleSetApplier also receives this logger, so its messages about applying and removing
     * rules appear under this logger name.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ning.NingAsyncHttpRuleApplier");

    private final NingAsyncHttpExitInterceptor ningAsyncHttpExitInterceptor;
    private final NingAsyncHttpExitStartInterceptor ningAsyncHttpExitStartInterceptor;
    private final NingAsyncHttpExitEndInterceptor ningAsyncHttpExitEndInterceptor;
    private final RuleSetApplier ruleSetApplier;

    @Inject
    public NingAsyncHttpRuleApplier(IBCIEngineService bciEngineService,
                                    NingAsyncHttpExitInterceptor ningAsyncHttpExitInterceptor,
                                    NingAsyncHttpExitStartInterceptor ningAsyncHttpExitStartInterceptor,
                                    NingAsyncHttpExitEndInterceptor ningAsyncHttpExitEndInterceptor) {
        this.ningAsyncHttpExitInterceptor = ningAsyncHttpExitInterceptor;
        this.ningAsyncHttpExitStartInterceptor = ningAsyncHttpExitStartInterceptor;
        this.ningAsyncHttpExitEndInterceptor = ningAsyncHttpExitEndInterceptor;
        // The rule set is fixed at construction and never rebuilt, so apply() and unapply() always
        // act on the same rules.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngineService, createNingHttpExitRules());
    }

    @Override
    public void bindInterceptors() {
        // Neither the constructor nor apply() does this binding, so it has to be called
        // separately.
        bindInterceptors(ningAsyncHttpExitInterceptor, ningAsyncHttpExitStartInterceptor,
                ningAsyncHttpExitEndInterceptor);
    }

    @Override
    public void unapply() {
        ruleSetApplier.unapplyRules();
    }

    @Override
    public void apply() {
        ruleSetApplier.applyRules();
    }

    private RuleSet createNingHttpExitRules() {
        // Sixteen rules are added in total: nine exit-timing rules and seven activity rules, each
        // built with its own new filter object.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        addNingExitARTRules(rules);
        addNingAsyncActivityRules(rules);
        return new RuleSet("Ning async http client rules", rules);
    }

    private void bindInterceptors(NingAsyncHttpExitInterceptor ningAsyncHttpExitInterceptor,
            NingAsyncHttpExitStartInterceptor ningAsyncHttpExitStartInterceptor,
            NingAsyncHttpExitEndInterceptor ningAsyncHttpExitEndInterceptor) {
        // The rules name only interceptor classes; the actual interceptor objects are handed to
        // the registry here.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(ningAsyncHttpExitInterceptor);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(ningAsyncHttpExitStartInterceptor);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(ningAsyncHttpExitEndInterceptor);
    }

    /**
     * Pairs an interface-name filter with one MethodInfo (a method name plus its parameter type
     * names) and the interceptor class.
     */
    private TransformationRule createInterfaceFilterRule(String interfaceClassName, MethodInfo methodInfo,
            Class interceptor) {
        return new TransformationRule(new MatchInterfaceFilter(interfaceClassName, methodInfo), interceptor);
    }

    /**
     * Takes bare method names with no parameter types; it is used for the handler callbacks, so no
     * signature is given for onCompleted or onThrowable.
     */
    private TransformationRule createInterfaceFilterRule(String interfaceClassName, String[] methodNames,
            Class interceptor) {
        return new TransformationRule(new MatchInterfaceFilter(interfaceClassName, methodNames), interceptor);
    }

    /**
     * The same pairing as above, but the filter matches on a class name instead of an interface
     * name.
     */
    private TransformationRule createClassNameFilterRule(String className, MethodInfo methodInfo,
            Class interceptor) {
        return new TransformationRule(new MatchClassNameFilter(className, methodInfo), interceptor);
    }

    private TransformationRule createAsyncProducerRule(ClassMethodFilter matchFilter) {
        // Compared with the consumer rule below, this builds a position-based gatherer config
        // rather than an invoked-object one and passes false as the first flag. Both pass false
        // and null for the remaining arguments.
        return new TransformationRule(matchFilter
                , ActivityInProcessProducerInterceptor.class
                , CustomActivityContextHelper.createCustomActivityContext(
                MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 1)
                , false
                , false
                , null));
    }

    /**
     * Applied to the handler callbacks, it pairs with the producer rule on execute for the same
     * client variant.
     */
    private TransformationRule createAsyncConsumerRule(ClassMethodFilter matchFilter) {
        return new TransformationRule(matchFilter
                , ActivityInProcessConsumerInterceptor.class
                , CustomActivityContextHelper.createCustomActivityContext(
                MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"})
                , true
                , false
                , null));
    }

    private void addNingExitARTRules(Set<TransformationRule> rules) {
        // This rule and the next use the same filter on the 1.x execute(Request, AsyncHandler) and
        // differ only in their interceptor, so both the exit and start interceptors are attached
        // to that method.
        rules.add(createInterfaceFilterRule(NingHttpConstants.ASYNC_HTTP_PROVIDER,
                new MethodInfo(NingHttpConstants.EXECUTE, new String[] {NingHttpConstants.NING_V1_REQUEST,
                        NingHttpConstants.NING_V1_ASYNC_HANDLER}),
                NingAsyncHttpExitInterceptor.class));

        rules.add(createInterfaceFilterRule(NingHttpConstants.ASYNC_HTTP_PROVIDER,
                new MethodInfo(NingHttpConstants.EXECUTE, new String[] {NingHttpConstants.NING_V1_REQUEST,
                        NingHttpConstants.NING_V1_ASYNC_HANDLER}),
                NingAsyncHttpExitStartInterceptor.class));

        // The end rule matches by method name only and covers both the success callback and the
        // failure callback of the 1.x handler.
        rules.add(createInterfaceFilterRule(NingHttpConstants.NING_V1_ASYNC_HANDLER,
                new String[]{NingHttpConstants.NING_ASYNC_HANDLER_COMPLETE_METHOD,
                        NingHttpConstants.NING_ASYNC_HANDLER_THROWABLE_METHOD},
                NingAsyncHttpExitEndInterceptor.class));

        // The 2.x client is matched by its class name, with the 2.x Request and AsyncHandler
        // types, and gets the same exit and start pairing as the 1.x rules.
        rules.add(createClassNameFilterRule(NingHttpConstants.NETTY_DEFAULT_ASYNC_HTTP_CLIENT,
                new MethodInfo(NingHttpConstants.EXECUTE, new String[] {NingHttpConstants.NING_V2_REQUEST,
                        NingHttpConstants.NING_V2_ASYNC_HANDLER}),
                NingAsyncHttpExitInterceptor.class));
        rules.add(createClassNameFilterRule(NingHttpConstants.NETTY_DEFAULT_ASYNC_HTTP_CLIENT,
                new MethodInfo(NingHttpConstants.EXECUTE, new String[] {NingHttpConstants.NING_V2_REQUEST,
                        NingHttpConstants.NING_V2_ASYNC_HANDLER}),
                NingAsyncHttpExitStartInterceptor.class));
        rules.add(createInterfaceFilterRule(NingHttpConstants.NING_V2_ASYNC_HANDLER,
                new String[]{NingHttpConstants.NING_ASYNC_HANDLER_COMPLETE_METHOD,
                        NingHttpConstants.NING_ASYNC_HANDLER_THROWABLE_METHOD},
                NingAsyncHttpExitEndInterceptor.class));

        /* Play framework with shaded async http client library */
        rules.add(createClassNameFilterRule(NingHttpConstants.SHADED_NETTY_DEFAULT_ASYNC_HTTP_CLIENT,
                new MethodInfo(NingHttpConstants.EXECUTE, new String[] {NingHttpConstants.SHADED_NING_REQUEST,
                        NingHttpConstants.SHADED_NING_ASYNC_HANDLER}),
                NingAsyncHttpExitInterceptor.class));
        // The shaded names differ only in their package prefix, so to the matcher the shaded
        // client is a separate class and needs its own copy of every 2.x rule.
        rules.add(createClassNameFilterRule(NingHttpConstants.SHADED_NETTY_DEFAULT_ASYNC_HTTP_CLIENT,
                new MethodInfo(NingHttpConstants.EXECUTE, new String[] {NingHttpConstants.SHADED_NING_REQUEST,
                        NingHttpConstants.SHADED_NING_ASYNC_HANDLER}),
                NingAsyncHttpExitStartInterceptor.class));
        rules.add(createInterfaceFilterRule(NingHttpConstants.SHADED_NING_ASYNC_HANDLER,
                new String[]{NingHttpConstants.NING_ASYNC_HANDLER_COMPLETE_METHOD,
                        NingHttpConstants.NING_ASYNC_HANDLER_THROWABLE_METHOD},
                NingAsyncHttpExitEndInterceptor.class));
    }

    private void addNingAsyncActivityRules(final Set<TransformationRule> rules) {

        // Uses the exact 1.x execute signature from the exit rules, so the producer runs on the
        // same method as the start interceptor.
        MethodInfo executeMethodInfo = new MethodInfo(NingHttpConstants.EXECUTE, new String[] {NingHttpConstants.NING_V1_REQUEST,
                        NingHttpConstants.NING_V1_ASYNC_HANDLER});

        rules.add(createAsyncProducerRule(new MatchInterfaceFilter(NingHttpConstants.ASYNC_HTTP_PROVIDER, executeMethodInfo)));

        // The 1.x consumers use two separate rules, one for onCompleted with no parameters and one
        // for onThrowable(Throwable), so an onCompleted overload that takes arguments is not
        // matched.
        rules.add(createAsyncConsumerRule(new MatchInterfaceFilter(NingHttpConstants.NING_V1_ASYNC_HANDLER,
                new MethodInfo(NingHttpConstants.NING_ASYNC_HANDLER_COMPLETE_METHOD, new String[0]))));

        rules.add(createAsyncConsumerRule(new MatchInterfaceFilter(NingHttpConstants.NING_V1_ASYNC_HANDLER,
                new MethodInfo(NingHttpConstants.NING_ASYNC_HANDLER_THROWABLE_METHOD, new String[]{NingHttpConstants.THROWABLE_FQCN}))));


        // The 2.x producer matches any method named exactly execute on the client class, whatever
        // its parameters, whereas the 1.x producer is tied to one signature.
        final StringMatchBoot executeMatch = new StringMatchBoot(StringMatchBootType.EQUALS, NingHttpConstants.EXECUTE);

        rules.add(createAsyncProducerRule(new MatchClassNameFilter(NingHttpConstants. NETTY_DEFAULT_ASYNC_HTTP_CLIENT
              , executeMatch)));

        // The 2.x consumers put both callbacks, with the same signatures as in 1.x, into the list
        // of a single filter.
        List<MethodInfo> listenerMethodInfoList = new ArrayList<MethodInfo>();
        listenerMethodInfoList.add(new MethodInfo(NingHttpConstants.NING_ASYNC_HANDLER_COMPLETE_METHOD, new String[0]));
        listenerMethodInfoList.add(new MethodInfo(NingHttpConstants.NING_ASYNC_HANDLER_THROWABLE_METHOD, new String[]{NingHttpConstants.THROWABLE_FQCN}));

        rules.add(createAsyncConsumerRule(new MatchInterfaceFilter(NingHttpConstants.NING_V2_ASYNC_HANDLER,
                                                                          listenerMethodInfoList)));

        /* Play framework with shaded async http client library */
        rules.add(createAsyncProducerRule(new MatchClassNameFilter(NingHttpConstants. SHADED_NETTY_DEFAULT_ASYNC_HTTP_CLIENT
                , new StringMatchBoot(StringMatchBootType.EQUALS, NingHttpConstants.EXECUTE))));

        // A separate list for the shaded handler mirrors the 2.x one; the shaded producer above
        // builds its own EQUALS match instead of reusing executeMatch.
        List<MethodInfo> shadedlistenerMethodInfoList = new ArrayList<MethodInfo>();
        shadedlistenerMethodInfoList.add(new MethodInfo(NingHttpConstants.NING_ASYNC_HANDLER_COMPLETE_METHOD, new String[0]));
        shadedlistenerMethodInfoList.add(new MethodInfo(NingHttpConstants.NING_ASYNC_HANDLER_THROWABLE_METHOD, new String[]{NingHttpConstants.THROWABLE_FQCN}));

        rules.add(createAsyncConsumerRule(new MatchInterfaceFilter(NingHttpConstants.SHADED_NING_ASYNC_HANDLER,
                shadedlistenerMethodInfoList)));
    }

    /**
     * Has the same effect as unapply(), going through the same RuleSetApplier.
     */
    public void unapplyRules() {
        ruleSetApplier.unapplyRules();
    }
}
