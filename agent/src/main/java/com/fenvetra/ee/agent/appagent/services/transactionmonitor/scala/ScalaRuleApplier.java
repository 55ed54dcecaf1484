/*
 * Gathers the Scala-side instrumentation rule sets behind one IRuleApplier: Akka, Akka HTTP,
 * Spray, fork/join and Play for Scala. The constructor registers each sub-applier into an ordered
 * list, and bindInterceptors, apply and unapply walk that list in registration order. Before the
 * list runs, apply installs fork/join system-exclude overrides. Afterwards it adds the Akka HTTP
 * stream rules and, when legacy support is on, a Play-for-Java controller rule through a private
 * BCIRuleApplier. The public unapply helpers each remove a single group.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ANDBasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.NotBasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.SingleSpecifiedClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.StringMatchClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ALLByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ImmediateSubclassOfSpecifiedClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ImplementsSpecifiedInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.ALLMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ALLRuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ImmediateSubClassRuntimeFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ImplementsInterfaceDirectlyRuntimeFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.forkjoin.ForkJoinOverrides;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.forkjoin.ForkJoinRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJOMatchRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayForScalaRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayRuleApplier;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;
import com.fenvetra.ee.util.dtoconvert.StringMatchConverter;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScalaRuleApplier implements IRuleApplier {
    /**
     * The category and the simple class name are concatenated with no separator between them.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala" + ScalaRuleApplier.class.getSimpleName());

    private final IBCIEngineService bciEngine;
    private final IRuleApplier akkaRuleSetApplier;
    private final IRuleApplier akkaHttpRuleApplier;
    private final IRuleApplier sprayRuleApplier;
    private final IRuleApplier playForScalaRuleApplier;
    private final IRuleApplier forkJoinRuleApplier;
    private final PlayConfiguration playConfiguration;
    private final AkkaHttpStreamConfiguration akkaHttpStreamConfiguration;
    private final BCIRuleApplier internalRuleApplier;
    /**
     * The capacity of 8 is only a sizing hint; the constructor registers five appliers.
     */
    private final List<IRuleApplier> ruleSetAppliers = new ArrayList<IRuleApplier>(8);

    @Inject
    public ScalaRuleApplier(final IBCIEngineService bciEngineService,
                            final PlayConfiguration playConfiguration,
                            AsyncInstrumentationStrategy asyncConfiguration,
                            final AkkaHttpStreamConfiguration akkaHttpStreamConfiguration) {
        this.bciEngine = bciEngineService;
        // register appends to ruleSetAppliers and returns its argument, so each field and the list
        // hold the same instance, and this append order is the order apply runs them.
        akkaRuleSetApplier = register(new AkkaRuleApplier(this.bciEngine, asyncConfiguration));
        akkaHttpRuleApplier = register(new AkkaHttpRuleApplier(this.bciEngine));
        sprayRuleApplier = register(new SprayRuleApplier(this.bciEngine));
        // registration order matters: fork join is applied before play for scala
        forkJoinRuleApplier = register(new ForkJoinRuleApplier(logger, this.bciEngine, asyncConfiguration));
        playForScalaRuleApplier = register(new PlayForScalaRuleApplier(logger, this.bciEngine, asyncConfiguration));
        // Not registered, so the list loops never reach it; only the legacy Play-for-Java rule and
        // unapplyAkkaActorRules use it.
        internalRuleApplier = new BCIRuleApplier(logger, bciEngineService);
        this.playConfiguration = playConfiguration;
        this.akkaHttpStreamConfiguration = akkaHttpStreamConfiguration;
    }

    public void bindInterceptors() {
        for (IRuleApplier ruleSetApplier : ruleSetAppliers) {
            ruleSetApplier.bindInterceptors();
        }
    }

    public void apply() {
        // Passed to ForkJoinOverrides so the exclude overrides depend on whether the JVM is Java
        // 8.
        boolean java18 = JavaVersionUtil.isJava8();
        // Installed before any sub-applier runs, so the exclude overrides are in place when the
        // fork/join and other rules are applied.
        bciEngine.geTransformationRuleEngine().overrideSystemExcludes(new ForkJoinOverrides(java18).getOverrides());
        for (IRuleApplier ruleSetApplier : ruleSetAppliers) {
            ruleSetApplier.apply();
        }
        // true adds the stream rules; unapply and unapplyAkkaHttpRules pass false.
        akkaHttpStreamConfiguration.addOrRemoveRules(true);
        // Runs last, and returns at once when legacy Play support is off.
        applyPlayForJavaFrameworkRules();
    }

    public void unapply() {
        for (IRuleApplier ruleSetApplier : ruleSetAppliers) {
            ruleSetApplier.unapply();
        }
        // Unlike apply, this does not touch the legacy Play-for-Java rule held by
        // internalRuleApplier.
        akkaHttpStreamConfiguration.addOrRemoveRules(false);
    }

    private IRuleApplier register(final IRuleApplier ruleSetApplier) {
        ruleSetAppliers.add(ruleSetApplier);
        return ruleSetApplier;
    }

    /**
     * Removes only the Play for Scala rules; the Akka, Akka HTTP, Spray and fork/join appliers
     * stay applied.
     */
    public void unapplyPlayRules() {
        playForScalaRuleApplier.unapply();
    }

    /**
     * Removes the Akka HTTP applier and the stream rules together, mirroring how apply added them.
     */
    public void unapplyAkkaHttpRules() {
        akkaHttpRuleApplier.unapply();
        akkaHttpStreamConfiguration.addOrRemoveRules(false);
    }

    /**
     * Begins and finishes a new set on internalRuleApplier with no rule applied in between. A
     * retransformation failure is logged and swallowed, so callers never see
     * UnableToRetransformException.
     */
    public void unapplyAkkaActorRules() {
        try {
            internalRuleApplier.startApplyingNewSet();
            internalRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            logger.warn("unable to remove the play rules", e);
        }
    }

    @Deprecated
    private void applyPlayForJavaFrameworkRules() {
        if (!playConfiguration.isLegacyPlaySupportEnabled()) return;
        SplitConfig javaPlaySplitCfg = new SplitConfig();
        javaPlaySplitCfg.setSplitOperationType(8);
        // The Java Play match rule goes into a CustomMatchPointDefinition named PLAY_BT_ROOT. That
        // definition is wrapped in a POJOMatchRuleContext and attached to the rule, which pairs
        // PlayFrameworkEntryPointInterceptor with the JAVA_PLAY class filter.
        PlayFrameworkMatchRule javaPlayMatchRule = PlayFrameworkMatchRule.getJavaPlayMatchRule();
        javaPlayMatchRule.setSplitConfig(new SplitConfig[]{javaPlaySplitCfg});
        CustomMatchPointDefinition javaPlayMatchDef = new CustomMatchPointDefinition();
        javaPlayMatchDef.setName(ScalaConstants.PLAY_BT_ROOT);
        javaPlayMatchDef.setMatchPointRule(javaPlayMatchRule);
        POJOMatchRuleContext javaPlayCtx = new POJOMatchRuleContext(javaPlayMatchDef);
        PlayFrameworkClassFilter javaPlayClassFilter = new PlayFrameworkClassFilter(ScalaConstants.JAVA_PLAY);
        TransformationRule javaPlayRule = new TransformationRule(javaPlayClassFilter,
                PlayFrameworkEntryPointInterceptor.class);
        javaPlayRule.setTransformationRuleContext(javaPlayCtx);
        internalRuleApplier.applyInterceptor(javaPlayRule);
    }

    @Deprecated
    private static class PlayFrameworkClassFilter extends ClassMethodFilter {
        PlayFrameworkClassFilter(int baseLanguage) {
            // if not play framework controller ignore it
            SingleSpecifiedClassFilter assetsBuilderFilter = new SingleSpecifiedClassFilter(ScalaConstants.SCALA_ASSETS_BUILDER_CLASS_NAME);
            // The class name must start with controllers/ and must not be
            // controllers/AssetsBuilder. For example, controllers/Application passes, while
            // controllers/AssetsBuilder and models/User fail.
            NotBasicClassFilter notAssetsFilter = new NotBasicClassFilter(assetsBuilderFilter);
            StringMatchClassFilter packageFilter =
                    new StringMatchClassFilter(StringMatchConverter.convertToStringMatchBoot(ScalaConstants.PLAY_CONTROLLERS_PKG_PFX_MATCH));
            ANDBasicClassFilter basicFilter = new ANDBasicClassFilter(notAssetsFilter, packageFilter);
            setBasicClassFilter(basicFilter);
            AByteCodeClassFilter byteCodeFilter = null;
            ARuntimeClassFilter runtimeFilter = null;
            AMethodFilter methodFilter = null;
            // JAVA_PLAY requires a direct subclass of play.mvc.Controller with methods returning
            // play.mvc.Result. SCALA_PLAY requires directly implementing the Scala controller
            // interface with methods returning Action. Any other value accepts everything that
            // passes the name filter.
            switch (baseLanguage) {
                case ScalaConstants.JAVA_PLAY:
                    byteCodeFilter = new ImmediateSubclassOfSpecifiedClassFilter(ScalaConstants.PLAY_JAVA_CONTROLLER);
                    runtimeFilter = new ImmediateSubClassRuntimeFilter(StringMatchConverter.convertToStringMatchBoot(ScalaConstants.PLAY_JAVA_CONTROLLER_MATCH));
                    methodFilter = new PlayFrameworkFilter(ScalaConstants.JAVA_PLAY_RETURN_TYPESPEC);
                    break;
                case ScalaConstants.SCALA_PLAY:
                    byteCodeFilter = new ImplementsSpecifiedInterfaceFilter(ScalaConstants.PLAY_SCALA_CONTROLLER);
                    runtimeFilter = new ImplementsInterfaceDirectlyRuntimeFilter(StringMatchConverter.convertToStringMatchBoot(ScalaConstants.PLAY_SCALA_CONTROLLER_MATCH));
                    methodFilter = new PlayFrameworkFilter(ScalaConstants.SCALA_PLAY_RETURN_TYPESPEC);
                    break;
                default:
                    byteCodeFilter = new ALLByteCodeClassFilter();
                    runtimeFilter = new ALLRuntimeClassFilter();
                    methodFilter = new ALLMethodFilter();
            }
            setByteCodeClassFilter(byteCodeFilter);
            setRuntimeClassFilter(runtimeFilter);
            setMethodFilter(methodFilter);
        }
    }

    @Deprecated
    private static class PlayFrameworkFilter extends AMethodFilter {
        private String returnTypeSpec;

        public PlayFrameworkFilter(String returnTypeSpec) {
            this.returnTypeSpec = returnTypeSpec;
        }

        /**
         * Compares the return part of the descriptor, the text after the last ')', with
         * returnTypeSpec. For example, (Ljava/lang/String;)Lplay/mvc/Result; yields
         * Lplay/mvc/Result;, which matches the Java spec. A null info, a null descriptor, or a
         * last ')' at index 0 or absent yields false.
         */
        public boolean matchMethod(MethodInfo methodInfo) {
            boolean result = false;
            if (methodInfo != null) {
                String desc = methodInfo.getDesc();
                if (desc != null) {
                    int lastParen = desc.lastIndexOf(')');
                    if (lastParen > 0) {
                        result = returnTypeSpec.equals(desc.substring(lastParen + 1));
                    }
                }
            }
            return result;
        }

        public void preLoadReferencedClasses() throws ClassNotFoundException {
            // Loads and initializes MethodInfo up front, before matchMethod first uses it.
            Class.forName(MethodInfo.class.getName());
        }

        @Override
        public int hashCode() {
            // Hash and equality depend only on the runtime class, so any two PlayFrameworkFilter
            // instances are equal whatever returnTypeSpec they hold.
            return this.getClass().hashCode();
        }

        @Override
        public boolean equals(Object another) {
            return another != null && another.getClass().equals(this.getClass());
        }

    }

}
