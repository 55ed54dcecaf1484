/*
 * Hands identified classes to the listeners of a rule off the calling thread. Each send method
 * wraps its arguments in a small runnable and schedules it on the shared scheduler with zero
 * delay, so listeners run later on a scheduler thread instead of inside the caller. One task
 * passes only basic class info, and the other also passes runtime and bytecode info. The rule's
 * listeners are read when the task runs, not when it is scheduled.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassIdentificationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IClassIdentificationListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

public class ClassIdentificationNotifier {

    private static final IADLogger logger =  ADLoggerFactory.getLogger("com.fenvetra.ClassIdentificationNotifier");
    /**
     * Every notification task is scheduled here, and it is dereferenced on each send.
     */
    private final IAgentScheduledExecutorService globalScheduler;

    public ClassIdentificationNotifier(IAgentScheduledExecutorService globalScheduler) {
        this.globalScheduler = globalScheduler;
    }
    /**
     * Sends a Class Identification - WITHOUT bytecode
     */
    public void sendClassIdentification(BasicClassInfo basicInfo, ClassIdentificationRule rule)
    {
        Notifier1 notifier = new Notifier1(basicInfo, rule);
        // With zero delay the task runs as soon as a scheduler thread is free, and this method
        // returns without waiting for any listener.
        globalScheduler.schedule(notifier, 0, AgentTimeUnit.SECONDS);
    }

    /**
     * Sends a Class Identification - WITH bytecode
     */
    public void sendClassIdentification(BasicClassInfo basicInfo, RuntimeClassInfo runtimeClassInfo,
                                                 ByteCodeClassInfo byteCodeClassInfo,
                                                 ClassIdentificationRule rule)
    {
        Notifier2 notifier = new Notifier2(basicInfo, runtimeClassInfo, byteCodeClassInfo, rule);
        globalScheduler.schedule(notifier, 0, AgentTimeUnit.SECONDS);
    }

    /**
     * Task for the variant without bytecode; its final fields make the arguments fully visible to
     * the scheduler thread that runs it.
     */
    private static class Notifier1 implements IAgentRunnable {

        private final BasicClassInfo basicInfo;
        private final ClassIdentificationRule rule;

        private Notifier1(BasicClassInfo basicInfo,
                         ClassIdentificationRule rule) {
            this.basicInfo = basicInfo;
            this.rule = rule;
        }

        @Override
        public void run() {
            // call each listener that is registered for this rule
            for ( IClassIdentificationListener listener : rule.getClassListeners() )
            {
                // The debug line is written once per listener, so a rule with three listeners logs
                // the same class name three times.
                if(logger.isDebugEnabled()){
                    logger.debug("Identified Class ["+basicInfo.getClassName()+"]");
                }
                listener.identifiedClass(basicInfo, rule);
            }            
        }
    }

    /**
     * Like Notifier1, but it also carries runtime and bytecode info through to the four-argument
     * listener callback.
     */
    private static class Notifier2 implements IAgentRunnable {

        private final BasicClassInfo basicInfo;
        private final RuntimeClassInfo runtimeClassInfo;
        private final ByteCodeClassInfo byteCodeClassInfo;
        private final ClassIdentificationRule rule;

        private Notifier2(BasicClassInfo basicInfo,
                         RuntimeClassInfo runtimeClassInfo,
                         ByteCodeClassInfo byteCodeClassInfo,
                         ClassIdentificationRule rule) {
            this.basicInfo = basicInfo;
            this.runtimeClassInfo = runtimeClassInfo;
            this.byteCodeClassInfo = byteCodeClassInfo;
            this.rule = rule;
        }

        @Override
        public void run() {
            // call each listener that is registered for this rule
            for ( IClassIdentificationListener listener : rule.getClassListeners() )
            {
                if(logger.isDebugEnabled()){
                    logger.debug("Identified Class ["+basicInfo.getClassName()+"]");
                }
                // If a listener throws, the loop ends, so later listeners for this rule are not
                // called for this class.
                listener.identifiedClass(basicInfo, runtimeClassInfo, byteCodeClassInfo, rule);
            }
        }
    }
}
