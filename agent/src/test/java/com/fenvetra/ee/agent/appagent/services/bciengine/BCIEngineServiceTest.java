package com.fenvetra.ee.agent.appagent.services.bciengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineMetricHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IClassTransformation;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ALLBasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ImmediateSubclassOfSpecifiedClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.ALLMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ImplementsInterfaceDirectlyRuntimeFilter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.IMBeanRegistrationManager;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class BCIEngineServiceTest
{
    public static class RunnableBase implements Runnable
    {
        public void run()
        {
        }
    }

    public static class InheritsRunnable extends RunnableBase
    {
        public void work()
        {
        }
    }

    private static void set(Object target, String name, Object value) throws Exception
    {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler)
    {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }

    private static BCIEngineService allocateEngine() throws Exception
    {
        Field u = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        u.setAccessible(true);
        Object unsafe = u.get(null);
        return (BCIEngineService) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, BCIEngineService.class);
    }

    @Test
    void unregisterToggleRemovesAndRestoresTheJava9WrapperRegisteredAtStart() throws Exception
    {
        // transformer -> registered as retransform capable
        Map<ClassFileTransformer, Boolean> registered = new HashMap<>();
        Instrumentation instrumentation = proxy(Instrumentation.class, (p, m, a) -> {
            switch (m.getName()) {
                case "addTransformer": return registered.put((ClassFileTransformer) a[0], a.length > 1 && (Boolean) a[1]);
                case "removeTransformer": return registered.remove(a[0]) != null;
                default: return null;
            }
        });
        IClassTransformation classTransformation = proxy(IClassTransformation.class, (p, m, a) ->
                "registerForRetransform".equals(m.getName()) ? registered.put((ClassFileTransformer) a[0], true) : null);
        ClassFileTransformer wrapper = new ClassFileTransformer() {};

        BCIEngineService engine = allocateEngine();
        set(engine, "instrumentation", instrumentation);
        set(engine, "instrumentationHandler", new InstrumentationHandler(classTransformation,
                proxy(IAgentEnvironment.class, (p, m, a) -> null)));
        set(engine, "byteCodeTransformer", proxy(IByteCodeTransformer.class, (p, m, a) ->
                "hashCode".equals(m.getName()) ? System.identityHashCode(p) : "equals".equals(m.getName()) ? p == a[0] : null));
        set(engine, "java9ClassFileTransformer", wrapper);
        registered.put(wrapper, true); // as registered by engageByteCodeTransformations

        engine.servicePropertyChanged("BCIEngine", "unregister-classfile-transformer", "true");
        assertEquals(Collections.emptyMap(), registered);

        engine.servicePropertyChanged("BCIEngine", "unregister-classfile-transformer", "false");
        assertEquals(Collections.singletonMap(wrapper, true), registered);
    }

    @Test
    void infoProviderCreatedAtStartFollowsConfiguredMetricsFlag() throws Exception
    {
        AtomicInteger metricCalls = new AtomicInteger();
        BCIEngineService engine = allocateEngine();
        set(engine, "agentSpecificMetricHolder", proxy(IBCIEngineMetricHolder.class, (p, m, a) -> metricCalls.incrementAndGet()));
        set(engine, "mBeanRegistrationManager", proxy(IMBeanRegistrationManager.class, (p, m, a) -> null));
        set(engine, "memoryLimitCheck", proxy(IMemoryLimitCheck.class, (p, m, a) -> null));
        set(engine, "enableMetrics", false); // "enable-bci-metrics" absent or false in the service config

        engine.allServicesStarted();
        ((BCIEngineInfoProvider) engine.getInfoProvider()).incrementNumClassesLoaded(1);

        assertEquals(0, metricCalls.get());
    }

    @SuppressWarnings("unchecked")
    @Test
    void classMatchingOnlyThroughSuperclassIsRetransformCandidate() throws Exception
    {
        Field u = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        u.setAccessible(true);
        Object unsafe = u.get(null);
        BCIEngineService engine = (BCIEngineService) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, BCIEngineService.class);
        TransformationRuleEngine ruleEngine = new TransformationRuleEngine(null, null, null, null);
        set(engine, "transformationRuleEngine", ruleEngine);
        set(engine, "classLookAheadFiltersEnabled", new StringMatchBoot[0]);
        set(engine, "classLookAheadFiltersDisabled", new StringMatchBoot[0]);
        set(engine, "classMetaDataManager", Proxy.newProxyInstance(IClassMetaDataManager.class.getClassLoader(),
                new Class<?>[] { IClassMetaDataManager.class }, (p, m, a) -> null));

        ClassMethodFilter filter = new ClassMethodFilter(new ALLBasicClassFilter(),
                new ImplementsInterfaceDirectlyRuntimeFilter(new StringMatchBoot(StringMatchBootType.EQUALS, "java.lang.Runnable")),
                new ImmediateSubclassOfSpecifiedClassFilter("java/lang/Object"), new ALLMethodFilter());
        Field rules = TransformationRuleEngine.class.getDeclaredField("transformationRules");
        rules.setAccessible(true);
        ((Set<AClassTransformationRule>) rules.get(ruleEngine)).add(new AClassTransformationRule(filter, null) {});

        assertTrue(engine.isRetransformCandidate(InheritsRunnable.class));
    }
}
