/*
 * Holds one process-wide LRU cache of template classes, with at most ten entries and a 20 percent
 * free percentage, keyed by the instances themselves. Lookups by class name build a name-only
 * TemplateClass, which works because its equality and hash depend only on the class name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template;

import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.cache.StrongLRUCache;

class TemplateClassCache extends StrongLRUCache<TemplateClass, TemplateClass> {

    private static final int MAX_SIZE = 10;
    private static final int FREE_PCT = 20;
    private static final String CACHE_NAME = "BCIEngineInlineTemplateClassCache";
    private static TemplateClassCache instance;


    static TemplateClassCache getInstance() {
        // An unsynchronized check first, so synchronization is needed only while the instance is
        // still unset.
        if (instance == null) {
            getInstanceSync();
        }

        return instance;
    }

    private static synchronized TemplateClassCache getInstanceSync() {
        if (instance == null) {
            instance = new TemplateClassCache();
        }

        return instance;
    }


    private TemplateClassCache () {
        super(MAX_SIZE, FREE_PCT, CACHE_NAME, AgentSchedulerManager.getAgentGlobalScheduler());
    }

    TemplateClass getTemplateClass(String className) {
        TemplateClass returnObject = null;

        // This key carries no methods or locals; it finds the full cached instance because both
        // compare by class name alone.
        TemplateClass search = new TemplateClass(className);
        returnObject = get(search);

        return returnObject;
    }

}
