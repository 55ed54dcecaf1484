/*
 * Installs bytecode rules that send accept and bind calls to the two self-service socket
 * interceptors. This covers both java.net.ServerSocket and the NIO channel implementation. The
 * constructor registers the interceptor instances first, applyRules then builds and applies all
 * four rules as one set, and removeRules later takes the same rule objects back out.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

class SelfServiceSocketListenerRuleApplier implements ISelfServiceRuleApplier {
    private static final IADLogger logger =
        ADLoggerFactory.getLogger("com.fenvetra.kernel.selfservice.SelfServiceSocketListenerRuleApplier");

    /**
     * These JDK classes are normally excluded from instrumentation, which is why applyRules
     * overrides the exclusion for them.
     */
    private static final String CLASS_NAME = "java.net.ServerSocket";

    private static final String NIO_CLASS_NAME = "sun.nio.ch.ServerSocketChannelImpl";

    /**
     * Each MethodInfo gives the method name, return type and parameter types. This one matches
     * only the no-argument accept that returns java.net.Socket.
     */
    private static final MethodInfo ACCEPT_METHOD =
        new MethodInfo("accept", "java.net.Socket", new String[0]);

    private static final MethodInfo NIO_ACCEPT_METHOD =
            new MethodInfo("accept", "java.nio.channels.SocketChannel", new String[0]);

    private static final MethodInfo BIND_METHOD_2_ARG =
        new MethodInfo("bind", "void", new String[] {"java.net.SocketAddress", "int"});
    private static final MethodInfo BIND_METHOD_1_ARG =
            new MethodInfo("bind", "void", new String[] {"java.net.SocketAddress"});

    /**
     * Both ServerSocket bind overloads go to the same interceptor. Each takes the SocketAddress as
     * its first argument, which is what the bind interceptor reads.
     */
    private static final List<MethodInfo> BIND_METHOD_LIST = Arrays.asList(BIND_METHOD_1_ARG, BIND_METHOD_2_ARG);

    /**
     * Matches ServerSocketChannelImpl.bind(SocketAddress, int), whose first parameter is also the
     * address. The channel then serves as the key when its accept is intercepted.
     */
    private static final MethodInfo NIO_BIND_METHOD = new MethodInfo("bind",
            "java.nio.channels.ServerSocketChannel", new String[] {"java.net.SocketAddress", "int"});

    /**
     * Stays null until applyRules builds it. removeRules checks it for that reason, so removing
     * before applying does nothing.
     */
    private BCIRuleApplier bciRuleApplier;
    private TransformationRule acceptRule;
    private TransformationRule bindRule;
    private TransformationRule nioAcceptRule;
    private TransformationRule nioBindRule;

    @Inject
    SelfServiceSocketListenerRuleApplier() {
        // Registering these instances lets the rules below, which name only the interceptor
        // classes, be linked to working objects.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SelfServiceSocketAcceptInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SelfServiceSocketBindInterceptor());
    }

    @Override
    public void applyRules() {
        // EQUALS matching lifts the exclusion for exactly these two class names and not for other
        // classes in the same packages.
        SystemExcludeOverride excludeOverride =
            new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, CLASS_NAME));
        SystemExcludeOverride excludeOverrideNio =
                new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, NIO_CLASS_NAME));
        try {
            IBCIEngineService bciEngine =
                TransactionMonitoringService.getTransactionMonitor().getBciEngine();
            bciEngine.geTransformationRuleEngine().overrideSystemExclude(excludeOverride);
            bciEngine.geTransformationRuleEngine().overrideSystemExclude(excludeOverrideNio);

            ClassMethodFilter classMethodFilter = new MatchClassNameFilter(CLASS_NAME, ACCEPT_METHOD);
            acceptRule =
                new TransformationRule(classMethodFilter, SelfServiceSocketAcceptInterceptor.class);
            classMethodFilter = new MatchClassNameFilter(CLASS_NAME, BIND_METHOD_LIST);
            bindRule =
                new TransformationRule(classMethodFilter, SelfServiceSocketBindInterceptor.class);
            classMethodFilter = new MatchClassNameFilter(NIO_CLASS_NAME, NIO_ACCEPT_METHOD);
            nioAcceptRule =
                new TransformationRule(classMethodFilter, SelfServiceSocketAcceptInterceptor.class);
            classMethodFilter = new MatchClassNameFilter(NIO_CLASS_NAME, NIO_BIND_METHOD);
            nioBindRule =
                new TransformationRule(classMethodFilter, SelfServiceSocketBindInterceptor.class);
            bciRuleApplier = new BCIRuleApplier(logger, bciEngine, true);
            // All four rules are applied between startApplyingNewSet and finishApplyingNewSet so
            // they go into effect as one set.
            bciRuleApplier.startApplyingNewSet();
            bciRuleApplier.applyInterceptor(acceptRule);
            bciRuleApplier.applyInterceptor(bindRule);
            bciRuleApplier.applyInterceptor(nioAcceptRule);
            bciRuleApplier.applyInterceptor(nioBindRule);
            bciRuleApplier.finishApplyingNewSet();
        }
        catch (UnableToRetransformException e) {
            // A retransformation failure is reported with the method name and not rethrown. The
            // agent continues without socket-based port detection.
            e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
        }
    }

    @Override
    public void removeRules() {
        // Uses the same four rule objects created in applyRules, so it must follow a call to
        // applyRules to remove anything.
        if (bciRuleApplier != null) {
            try {
                // Modifies the current set and not a new one, then closes it with
                // finishApplyingNewSet like applyRules does.
                bciRuleApplier.startModifyingCurrentSet();
                bciRuleApplier.removeTransformationRule(acceptRule);
                bciRuleApplier.removeTransformationRule(bindRule);
                bciRuleApplier.removeTransformationRule(nioAcceptRule);
                bciRuleApplier.removeTransformationRule(nioBindRule);
                bciRuleApplier.finishApplyingNewSet();
            }
            catch (UnableToRetransformException e) {
                e.sendError(logger, getClass().getSimpleName() + ".removeRules()");
            }
        }
    }
}
