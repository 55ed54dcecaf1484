/*
 * Keeps the BCIEngine service property should-inline-interceptors in step with
 * InlineTemplateManager and retransforms affected classes when that property flips. The
 * constructor registers this object with the config manager and seeds the manager from the current
 * service config, if a value is present. When setShouldInline, bound to that key by @NodeProperty,
 * receives a different value, it updates the manager and drains the class names the manager
 * recorded. It then passes them to retransformClassesForConfigUpdate, which schedules an
 * InlineRetransformTask with zero delay on the agent's global scheduler. The task logs the names,
 * asks the engine to retransform them, and reports failures through the logger instead of
 * throwing.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.inline.template;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "InlineRetransformationHelper")
public class InlineRetransformationHelper {
    
    /**
     * Named after InlineTemplateManager, so errors from the task are logged under that category.
     */
    private static final IADLogger agentLogger = ADLoggerFactory.getLogger("com.fenvetra.bci.InlineTemplateManager");
    
    private final IBCIEngineService bciEngine;
    private final IAgentScheduledExecutorService globalScheduler;
    private final InlineTemplateManager inlineTemplateManager;
    
    @Inject
    public InlineRetransformationHelper(IConfigManager configManager, IAgentSchedulerManager agentSchedulerManager, IBCIEngineService bciEngine, InlineTemplateManager inlineTemplateManager) {
        this.bciEngine = bciEngine;
        this.globalScheduler = agentSchedulerManager.getAgentGlobalScheduler();
        this.inlineTemplateManager = inlineTemplateManager;
        configManager.registerConfigPropertyChangeListener(this);
        
        // An absent or empty value leaves the manager at its own default of false. The manager is
        // set directly, not through setShouldInline, so startup never triggers a retransformation.
        String currentPropValue = getCurrentPropertyValue("should-inline-interceptors", configManager);
        if (!StringOperations.isEmpty(currentPropValue)) {
            boolean shouldInline = StringOperations.safeParseBoolean(currentPropValue, false);
            inlineTemplateManager.setShouldInline(shouldInline);
        }
    }
    
    /**
     * Returns without action when the engine reports retransformation unsupported or the array is
     * empty. Otherwise the work runs on the scheduler, not the caller's thread. The array must be
     * non-null and is handed to the task uncopied.
     */
    public void retransformClassesForConfigUpdate(String[] classesToRetransform) {
        if (!bciEngine.isRetransformClassesSupported()) {
            return;
        }
        
        if (classesToRetransform.length > 0) {
            globalScheduler.schedule(new InlineRetransformTask(bciEngine, classesToRetransform), 0, AgentTimeUnit.MILLISECONDS);
        }
    }
    
    @NodeProperty(key = "should-inline-interceptors",
            description = "Enable/Disable Inline transformation", defaultValue = "false")
    public void setShouldInline(boolean newShouldInline) {
        // Only a real change acts: repeating the current value neither drains the recorded classes
        // nor retransforms. Example: the manager holds false and true arrives, so the flag is set
        // and recorded names such as com.x.A are drained and scheduled; a second true is ignored.
        if (newShouldInline != inlineTemplateManager.isShouldInline()) {
            inlineTemplateManager.setShouldInline(newShouldInline);
            // The flag is updated before draining, so any class recorded after the drain already
            // reads the new value from recordAndCheckShouldInline.
            String[] classesToRetransform = inlineTemplateManager.getAndResetInlineBCIdClasses();
            retransformClassesForConfigUpdate(classesToRetransform);
        }
    }
    
    /**
     * Walks from the service to its configuration to its property map and returns null if any link
     * is missing. The constructor therefore treats a missing service, config, map or key like an
     * empty value.
     */
    private static final String getCurrentPropertyValue(String propName, IConfigManager configMgr) {
        String returnValue = null;
        IServiceInfo serviceInfo = configMgr.getServiceConfig("BCIEngine");
        if (serviceInfo != null) {
            IServiceConfig config = serviceInfo.getConfiguration();
            if (config != null) {
                Map<String, String> props = config.getConfigProperties();
                if (props != null) {
                    returnValue = props.get(propName);
                }
            }
        }
        return returnValue;
    }
    
    /**
     * Static nested class, so it holds only the engine and the names, not the helper.
     */
    private static class InlineRetransformTask implements IAgentRunnable {
        private final IBCIEngineService bciEngine;
        private final String[] classesToRetransform;
        
        public InlineRetransformTask(IBCIEngineService bciEngine, String[] classesToRetransform) {
            this.bciEngine = bciEngine;
            this.classesToRetransform = classesToRetransform;
        }

        @Override
        public void run() {
            // The names are logged before the attempt, so the list appears even when
            // retransformation fails.
            BCTLoggerUtil.println("shouldInline value changed, following classes will be retransformed");
            for (String nextClassName : classesToRetransform) {
                BCTLoggerUtil.println("     " + nextClassName);
            }
            try {
                this.bciEngine.retransformClassNames(classesToRetransform);
            } catch (UnableToRetransformException e) {
                e.sendError(agentLogger, "InlineTemplateManager.retransformClasses()");
            }
        }
        
    }
    
    
}
