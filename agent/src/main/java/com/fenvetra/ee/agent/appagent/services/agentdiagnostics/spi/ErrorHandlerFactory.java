/*
 * Creates the agent error handler. It first asks the boot service provider from the boot extension
 * and, if that yields nothing, loads a fixed handler class by name and constructs it with the
 * logger. The result can be null, and any loading or construction failure is thrown to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi;

import com.fenvetra.ee.agent.appagent.kernel.boot.IJavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.IBootServiceProvider;
import com.fenvetra.ee.agent.util.log4j.IAgentLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public abstract class ErrorHandlerFactory {

    /**
     * The named class must be loadable by this class's loader and must have a constructor taking a
     * single IAgentLogger.
     */
    private static final String AGENT_ERROR_HANDLER_CLASS_NAME =
            "com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.AgentErrorHandler";

    /**
     * Resolved once, when the class is initialised; if it is null, every call goes straight to the
     * reflection path.
     */
    private static final IJavaAgentBootExtension javaAgentBootExtension = JavaAgentBootExtension.getInstance();

    /**
     * Create the agent error handler.
     *
     * @param agentLogger Agent logger.
     * @return Agent error handler instance.
     */
    public static IAgentErrorHandler createAgentErrorHandler(IAgentLogger agentLogger)
            throws Exception
    {
        IAgentErrorHandler returnObject = null;

        if (null != javaAgentBootExtension)
        {
            IBootServiceProvider bootServiceProvider = javaAgentBootExtension.getBootServiceProvider();
            if (null != bootServiceProvider)
            {
                returnObject = bootServiceProvider.createAgentErrorHandler(agentLogger);
            }
        }

        // The fallback also runs when a provider exists but returns null.
        if (null == returnObject)
        {
            returnObject = createAgentErrorHandlerUsingReflection(agentLogger);
        }

        return returnObject;
    }

    private static IAgentErrorHandler createAgentErrorHandlerUsingReflection(IAgentLogger agentLogger) throws Exception {
        IAgentErrorHandler errorHandler = null;

        //Use the Class loader who loaded this class to find the agent error handler.
        ClassLoader thisClassLoader = ErrorHandlerFactory.class.getClassLoader();
        // getClassLoader returns null for classes loaded by the bootstrap loader; then no handler
        // is built and null is returned.
        if (thisClassLoader != null) {
            // A missing class raises ClassNotFoundException, which propagates through the throws
            // clause.
            Class<?> agentErrorHandlerClass = thisClassLoader.loadClass(AGENT_ERROR_HANDLER_CLASS_NAME);
            errorHandler = (IAgentErrorHandler) ReflectionUtility.newInstance(agentErrorHandlerClass,
                    new Class<?>[]{IAgentLogger.class}, agentLogger);
        }

        return errorHandler;
    }

}
