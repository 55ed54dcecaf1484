package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ResourcePoolNameDeterminer {
    // keep track of the given name for the resource pool to make it unique when combining ordinal information with the name
    private final ConcurrentMap<String/*name*/, IAgentAtomicInteger> nameToUniqueIntMap = new ADConcurrentHashMap<String, IAgentAtomicInteger>();

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.resource.AResourcePoolNameDeterminer");

    @Inject public ResourcePoolNameDeterminer() {
    }

    /**
     * Determine the name for the resource pool. Repeated names get an ordinal suffix to keep them unique.
     * @param stackTrace   The stack trace for this invocation against the resource pool, which can be used as the basis for the name
     * @param resourcePoolNameConfig Configuration object used for determining the name.
     * @return The determined name for the resource pool, if any. Null if no name could be determined.
     */
    public String determineName(StackTraceElement[] stackTrace, ResourcePoolNameConfig resourcePoolNameConfig) {


        // Call-stack extensions are tried before call-stack matchers, and the first non-null name
        // wins. Empty config lists leave the name null.
        String name = null;
        for (ResourcePoolNameConfig.ResourcePoolNameFromCallStack resourcePoolNameFromCallStack : resourcePoolNameConfig.getCallStackExtensions()) {
            name = resourcePoolNameFromCallStack.getNameIfMatch(stackTrace);
            logger.debugParams("Determined the name of the resource pool from call stack extensions [{}]", new Object[]{name});
            if (name != null) break;
        }

        if (name == null) {
            for (ResourcePoolNameConfig.ResourcePoolNameFromCallStack resourcePoolNameFromCallStack : resourcePoolNameConfig.getCallStackMatchers()) {
                name = resourcePoolNameFromCallStack.getNameIfMatch(stackTrace);
                logger.debugParams("Determined the name of the resource pool from call stack matchers [{}]", new Object[]{name});
                if (name != null) break;
            }
        }

        // Only a determined name consumes an ordinal, so a null result never bumps any counter.
        if (name != null) {
            name = makeUnique(name);
            logger.debugParams("Unique name of the resource pool is [{}]", new Object[]{name});
        }
        return name;
    }

    /**
     * Returns the name unchanged the first time it is seen, then "name(2)", "name(3)" and so on.
     * For example, three pools named "db" become "db", "db(2)" and "db(3)". Counters live for the
     * life of this singleton and are never reset.
     */
    private String makeUnique(String name) {
        IAgentAtomicInteger atomicInteger = nameToUniqueIntMap.get(name);
        if (atomicInteger == null) {
            atomicInteger = new AgentAtomicIntegerImpl();
            // putIfAbsent settles the race when two threads see the same new name at once. The
            // loser adopts the winner's counter, so no ordinal is handed out twice.
            IAgentAtomicInteger oldAtomicInteger = nameToUniqueIntMap.putIfAbsent(name, atomicInteger);
            if (oldAtomicInteger != null) atomicInteger = oldAtomicInteger;
        }
        int uniqueInt = atomicInteger.incrementAndGet();
        return (uniqueInt == 1) ? name : String.format("%s(%d)", name, uniqueInt);
    }
}
