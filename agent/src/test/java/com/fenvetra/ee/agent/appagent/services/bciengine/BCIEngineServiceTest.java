package com.fenvetra.ee.agent.appagent.services.bciengine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ALLBasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ImmediateSubclassOfSpecifiedClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.ALLMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ImplementsInterfaceDirectlyRuntimeFilter;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Set;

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
