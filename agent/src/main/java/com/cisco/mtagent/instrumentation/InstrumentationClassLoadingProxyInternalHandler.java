/*
 * Forwards entry and exit callbacks of instrumented instance methods to delegate method handlers,
 * so that one handler class can run separately for each class loader of the instrumented objects.
 * Rule ids are first registered through associateDelegateMethodHandlerWithProxy, which records
 * which handler classes and jar belong to each rule; handlerEntry and handlerExit look these
 * records up by id. The first call for a given handler and loader builds a renamed copy of the
 * handler class in a fresh delegate tenant loader, creates an instance and initialises it. That
 * instance is cached in delegateMethodHandlerHash and reused by later calls for the same pair.
 */
package com.cisco.mtagent.instrumentation;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;
import com.cisco.mtagent.boot.registry.TenantRegistry;
import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.utils.ClassUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.CtClass;

public class InstrumentationClassLoadingProxyInternalHandler extends MethodHandlerRegistry.MethodHandler implements MethodHandlerRegistry.ProxyMethodHandler {
    private final Logger logger;
    private final Controller controller;

    /**
     * Only the logger and controller singletons are taken here; the agent context arrives later
     * through initHandler.
     */
    public InstrumentationClassLoadingProxyInternalHandler () {
        this.logger = Logger.getLogger();
        this.controller = Controller.getController();
    }

    private String handlerName;
    private String agentHome;
    private String agentArgs;
    private Instrumentation instrumentation;

    /**
     * The stored name, home, arguments and Instrumentation are handed unchanged to each delegate's
     * initHandler, so this must run before any delegate is created.
     */
    @Override
    public void initHandler(String handlerName, String agentHome, String agentArgs, Instrumentation instrumentation) {
        this.handlerName = handlerName;
        this.agentHome = agentHome;
        this.agentArgs = agentArgs;
        this.instrumentation = instrumentation;
    }

    /*
    * Delegate method handlers, keyed by handler name and the loader string of the
    * instrumented object.
    */
    private final Map<String,MethodHandlerRegistry.MethodHandler> delegateMethodHandlerHash = new ConcurrentHashMap<>();
    /**
     * Maps rule id to its delegate description; it is created by the first associate call and read
     * on every entry and exit.
     */
    private Map<String,DelegateMethodHandlerInfo> delegateMethodHandlerInfoMap;
    @Override
    public void handlerEntry(Object inst, Object[] args, String className, String method,  String signature, String ruleIdString) {
        delegateOnEntryExit(true, null, inst, args, className, method, signature, ruleIdString);
    }

    @Override
    public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String ruleIdString) {
        delegateOnEntryExit(false, returnVal, inst, args, className, method, signature, ruleIdString);
    }

    private void delegateOnEntryExit(boolean isEntry, Object returnVal, Object inst, Object[] args, String className, String method,  String signature, String ruleIdString) {
        // A static method has no instance, so there is no loader to choose a delegate by; the call
        // is logged and dropped.
        if (inst == null) {
            logger.log("Cannot Proxy to a Delegate with static instrumentation, class: " + className + ", method: " + method);
            return;
        }
        // Several rules may share one instrumented method, for example "r1;r2", and each is
        // handled in turn; every delegate receives only its own single id, not the whole string.
        String[] ruleIds = ruleIdString.split(";");
        for (String id: ruleIds) {
            DelegateMethodHandlerInfo delegateMethodHandlerInfo = delegateMethodHandlerInfoMap.get(id);
            for (String handler: delegateMethodHandlerInfo.handlerNames) {
                // For example, handler "a.b.Foo" with loader string "L1" gives key "a.b.Foo:L1";
                // the same handler seen under another loader gets a separate delegate.
                String key = handler + ":" + controller.getLoaderObjectString(inst);
                MethodHandlerRegistry.MethodHandler delegateMethodHandler = delegateMethodHandlerHash.get(key);
                if (delegateMethodHandler == null) {
                    delegateMethodHandler = createDelegateMethodHandlerAtRuntime(delegateMethodHandlerInfo, handler, inst);
                    if (delegateMethodHandler == null) {
                        // creation failed and was already logged
                        continue;
                    }
                    delegateMethodHandlerHash.put(key, delegateMethodHandler);
                }

                if (isEntry) {
                    delegateMethodHandler.handlerEntry(inst, args, className, method, signature, id);
                } else {
                    delegateMethodHandler.handlerExit(returnVal, inst, args, className, method, signature, id);
                }
            }
        }
    }

    /**
     * Holds what is needed to build delegates later: the owning tenant, the handler class names,
     * the jar name inside that tenant's lib directory and the rule.
     */
    class DelegateMethodHandlerInfo {
        TenantRegistry.AgentTenant agentTenant;
        String[] handlerNames;
        String loadJar;
        Object instrumentationRule;
        String ruleId;
        DelegateMethodHandlerInfo(TenantRegistry.AgentTenant agentTenant,
                                  String[]handlerNames,
                                  String loadJar,
                                  Object instrumentationRule,
                                  String ruleId) {
            this.agentTenant = agentTenant;
            this.handlerNames = handlerNames;
            this.loadJar = loadJar;
            this.instrumentationRule = instrumentationRule;
            this.ruleId = ruleId;
        }
    }
    /**
     * Entries are keyed by rule id, so registering the same id again replaces the earlier
     * description.
     */
    @Override
    public void associateDelegateMethodHandlerWithProxy(TenantRegistry.AgentTenant agentTenant,
                                                        String[] handlerNames,
                                                        String loadJar,
                                                        Object instrumentationRule,
                                                        String ruleId) {
        if (delegateMethodHandlerInfoMap == null) {
            delegateMethodHandlerInfoMap = new ConcurrentHashMap<>();
        }
        DelegateMethodHandlerInfo delegateMethodHandlerInfo = new DelegateMethodHandlerInfo(
                agentTenant, handlerNames, loadJar, instrumentationRule, ruleId
        );

        delegateMethodHandlerInfoMap.put(ruleId, delegateMethodHandlerInfo);
    }
    /**
     * Incremented on each creation attempt so every delegate gets distinct tenant and class names,
     * even after a failed attempt.
     */
    int delegateId = 0;
    /*
    * This will create the delegate method handler at runtime; callers check for an
    * existing one before calling this. The loader of the instrumented object is added
    * as a delegate loader of the new tenant loader.
     */
    public MethodHandlerRegistry.MethodHandler createDelegateMethodHandlerAtRuntime(DelegateMethodHandlerInfo delegateMethodHandlerInfo, String handler, Object inst) {
        try {
            delegateId +=1;
            // For handler "a.b.Foo" and delegateId 3 the tenant becomes "Foo-delegate-3" and the
            // class "a.b.Foo-delegate-3"; a name without a dot gives index -1, so the whole name
            // is used.
            int index = handler.lastIndexOf(".");
            String newDelegateTenantName = handler.substring(index + 1) + "-delegate-" + delegateId;
            String newDelegateMethodHandlerName = handler + "-delegate-" + delegateId;
            ClassLoader hisLoader = inst.getClass().getClassLoader();
            // This will be our new class loader for our newly created delegate method handler
            TenantRegistry tenantRegistry = AgentPicoContainer.getInstance(TenantRegistry.class);
            TenantRegistry.AgentTenant delegateAgentTenant = tenantRegistry.createDelegateTenant(newDelegateTenantName,
                    delegateMethodHandlerInfo.agentTenant);
            Controller.TenantClassLoader newDelegateTenantLoader = (Controller.TenantClassLoader)delegateAgentTenant.getLoader();

            // Now we will create a class based on the one we are cloning
            byte [] bytes = getDelegateMethodHandlerBytes(handler, (delegateMethodHandlerInfo.agentTenant.getLibDir() + File.separator +
                            delegateMethodHandlerInfo.loadJar),
                    newDelegateMethodHandlerName
            );
            // Adding the instrumented object's loader lets the delegate's class resolve types
            // visible to that application loader; a null loader is not added.
            if (inst != null && hisLoader != null) {
                newDelegateTenantLoader.addDelegateLoader(hisLoader);
            }
            // The renamed class is defined first so that forName finds it in the new loader and
            // initialises it there.
            newDelegateTenantLoader.defineClass(newDelegateMethodHandlerName, bytes);
            Class clazz = Class.forName(newDelegateMethodHandlerName, true, newDelegateTenantLoader);
            MethodHandlerRegistry.MethodHandler delegateMethodHandler = (MethodHandlerRegistry.MethodHandler)clazz.newInstance();
            // Init the delegate method handler object
            delegateMethodHandler.initHandler(newDelegateMethodHandlerName, agentHome, agentArgs, instrumentation);
            logger.log("Created Delegate Method Handler in Tenant Class Loader " + newDelegateTenantLoader);
            return delegateMethodHandler;

        } catch (Throwable t) {
            logger.logWarning(false, "Could not create delegate at runtime " + logger.getStackTrace(t));
        }
        return null;
    }

    /**
     * Get the proxy dispatch hash
     * @return the delegate hash
     */
    public Map<String, MethodHandlerRegistry.MethodHandler> getDelegateMethodHandlers() {
        return delegateMethodHandlerHash;
    }

    /* Reads the handler class from the tenant jar and renames it, so that a distinct
     * copy of the handler can be defined in each delegate tenant loader.
     */
    private byte[] getDelegateMethodHandlerBytes(String handlerClassToClone, String jarLocation, String className) throws Exception {
        ClassUtils classUtils = AgentPicoContainer.getInstance(ClassUtils.class);
        File jarf = new File(jarLocation);
        byte[] bytes = classUtils.getClassBytesFromJar(jarf.getAbsolutePath(),
                handlerClassToClone.replace(".", "/") + ".class");
        ClassPool cp = ClassPool.getDefault();
        CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytes));
        ctClass.setName(className);
        bytes = ctClass.toBytecode();
        return bytes;
    }
}
