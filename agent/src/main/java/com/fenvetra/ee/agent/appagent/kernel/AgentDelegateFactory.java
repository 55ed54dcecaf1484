/*
 * Picks, once during class initialization, which IAgentDelegate implementation the process uses,
 * and publishes it both through getAgentDelegate and through the agentDelegateBase field. Without
 * an install manager the Java delegate is chosen; otherwise the configured AgentType selects a
 * class name, and types with no case fall to the Java delegate. getInstance loads and instantiates
 * each class by reflection. When loading fails it falls back first to the Java delegate and then
 * to a DummyAgentDelegate.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentDelegateFactoryBase;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.AgentType;

public class AgentDelegateFactory extends AgentDelegateFactoryBase {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG." + AgentDelegateFactory.class.getSimpleName());
    /**
     * Assigned only in the static block and never reassigned, so every caller of getAgentDelegate
     * sees the same instance.
     */
    private static IAgentDelegate agentDelegate;
    /**
     * These fully qualified names are resolved by reflection at run time; a name that cannot be
     * loaded or instantiated triggers the fallback in getInstance.
     */
    private static final String phpAgentDelegateClass = "com.appdynamics.ee.agent.proxy.php.PhpAgentDelegate";
    private static final String nodeJSAgentDelegateClass = "com.appdynamics.ee.agent.proxy.nodejs.NodeJSAgentDelegate";
    private static final String javaAgentDelegateClass = "com.fenvetra.ee.agent.appagent.kernel.JavaAgentDelegate";
    private static final String dotnetAgentDelegateClass = "com.fenvetra.ee.agent.appagent.kernel.DotnetAgentDelegate";
    private static final String pythonAgentDelegateClass = "com.appdynamics.ee.agent.proxy.python.PythonAgentDelegate";
    private static final String nativeSDKDelegateClass = "com.appdynamics.ee.agent.proxy.nativeSDK.NativeSDKDelegate";
    private static final String nativeDynamicDelegateClass = "com.appdynamics.ee.agent.proxy.nativeDynamic.NativeDynamicDelegate";
    private static final String nativeWebServerDelegateClass = "com.appdynamics.ee.agent.proxy.nativeWebServer.NativeWebServerDelegate";
    private static final String golangSDKDelegateClass = "com.appdynamics.ee.agent.proxy.golangSDK.GolangSDKDelegate";
    private static final String wmbAgentDelegateClass = "com.appdynamics.ee.agent.proxy.wmb.WMBAgentDelegate";

    static {
        // Without an install manager no agent type is consulted, and the Java delegate is used
        // directly.
        if(AgentProperties.getInstance().getInstallManager() == null){
            agentDelegate = getInstance(javaAgentDelegateClass);
        }else{
            AgentType agentType = AgentProperties.getInstance().getAgentType();
            switch (agentType) {
                case PHP_APP_AGENT:
                    agentDelegate = getInstance(phpAgentDelegateClass);
                    break;
                case NODEJS_APP_AGENT:
                    agentDelegate = getInstance(nodeJSAgentDelegateClass);
                    break;
                case DOT_NET_APP_AGENT:
                    agentDelegate = getInstance(dotnetAgentDelegateClass);
                    break;
                case PYTHON_APP_AGENT:
                    agentDelegate = getInstance(pythonAgentDelegateClass);
                    break;
                case NATIVE_SDK:
                    agentDelegate = getInstance(nativeSDKDelegateClass);
                    break;
                case NATIVE_DYNAMIC:
                    agentDelegate = getInstance(nativeDynamicDelegateClass);
                    break;
                case NATIVE_WEB_SERVER:
                    agentDelegate = getInstance(nativeWebServerDelegateClass);
                    break;
                case GOLANG_SDK:
                    agentDelegate = getInstance(golangSDKDelegateClass);
                    break;
                case WMB_AGENT:
                    agentDelegate = getInstance(wmbAgentDelegateClass);
                    break;
                default:
                    agentDelegate = getInstance(javaAgentDelegateClass);
            }
        }
        // Copies the choice into the base class field, so code that holds only the base factory
        // reaches the same delegate.
        agentDelegateBase = agentDelegate;
    }

    private static IAgentDelegate getInstance(String className){

        try{
            // Load, then instantiate; any exception thrown here, including a ClassCastException
            // from the cast, moves to the fallback.
            Class agentDelegateClazz = ReflectionUtility.classForName(className, true, AgentDelegateFactory.class);
            return (IAgentDelegate) ReflectionUtility.newInstance(agentDelegateClazz);
        }catch(Exception e){
            logger.error("Error while instantiating the agent specific operations class", e);
            try {
                // Second attempt with the Java delegate, so an agent whose own class fails to load
                // still gets a delegate.
                logger.error("Trying to instantiate with JavaAgentDelegate");
                Class agentDelegateClazz = ReflectionUtility.classForName(javaAgentDelegateClass, true, AgentDelegateFactory.class);
                return (IAgentDelegate) ReflectionUtility.newInstance(agentDelegateClazz);
            } catch (Exception e1) {
                logger.error("Error while trying to instantiate with JavaAgentDelegate", e1);
                logger.error("Constructing dummy agent delegate");
                // Last resort, so that class initialization finishes with a delegate instead of
                // throwing.
                return new DummyAgentDelegate();
            }
        }
    }

    public static IAgentDelegate getAgentDelegate() {
        return agentDelegate;
    }
}
