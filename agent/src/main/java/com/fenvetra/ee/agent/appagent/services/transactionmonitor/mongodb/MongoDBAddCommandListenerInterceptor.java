/*
 * Runs at the start of instrumented MongoDB client setup methods to add an agent command listener
 * to the settings' commandListeners list. It takes the settings object from the arguments: the
 * third argument for com.mongodb.Mongo when there are more than two, otherwise the first argument,
 * swapped for its "wrapped" value when that exists. It then finds or defines the listener class in
 * the settings object's class loader and creates an instance. Finally it writes a copy of the list
 * with the listener appended back into the field. Failures are logged and swallowed, begin always
 * returns null, and end does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor to add proxy mongo command listener into the list of command
 * listeners in {@code MongoClientSettings}.
 */
@Singleton
public class MongoDBAddCommandListenerInterceptor extends AFastTrackedMethodInterceptor implements MongoDBConstants
{
    private static final String INTERCEPTOR =
            "MongoDBAddCommandListenerInterceptor";
    private static final String NAME =
            "com.fenvetra.mongo.MongoDBAddCommandListenerInterceptor";
    private static final String DESCRIPTION =
            "exit." + INTERCEPTOR;
    /**
     * The id is the position of this entry in the registry enum, so reordering that enum changes
     * the id.
     */
    private static final int ID =
            FastInterceptorClassRegistry.Id.MongoDBAddCommandListenerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo.MongoDBAddCommandListenerInterceptor");
    /**
     * Built directly rather than injected; it defines the listener class when the settings class
     * loader does not already have one.
     */
    private final MongoDBCommandListenerClassCreator classCreator;
    private final CommandEventUtil commandEventUtil;

    @Inject
    public MongoDBAddCommandListenerInterceptor(CommandEventUtil commandEventUtil)
    {
        this.commandEventUtil = commandEventUtil;
        this.classCreator = new MongoDBCommandListenerClassCreator();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject,
                                       String className,
                                       String methodName,
                                       Object[] paramValues,
                                       int transformationId)
    {
        Object settingsObject;
        List commandListenersList;
        Object commandListener;
        // An empty or null argument array is rejected here, before extractMongoClientSettings
        // indexes into it.
        if (paramValues == null || paramValues.length < 1)
        {
            logger.warn("ParamValues is null. Cannot associate command listener proxy to MongoClientSettings");
            return null;
        }

        try
        {
            settingsObject = extractMongoClientSettings(className, paramValues);
            if (settingsObject == null)
            { // Do best effort, don't throw exception
                logger.debug("Cannot associate command listener proxy as settings object is null");
                return null;
            }
            commandListenersList = (List) ReflectionUtility.getField(settingsObject, "commandListeners", true);
            // Resolved on each call; the class is defined only if the settings loader cannot
            // already find it by name.
            commandListener = getCommandListenerInstance(settingsObject, className);
            if (commandListenersList != null && commandListener != null)
            {
                /*
                we need a mutable collection to add our listener , we will not change
                existing collection as it could change the implementation of user's code
                 */
                List modifiedList = new ArrayList(commandListenersList);
                modifiedList.add(commandListener);
                // No check is made for an agent listener already in the list, so each intercepted
                // call on the same settings object appends one more instance.
                ReflectionUtility.setFinalField(settingsObject, "commandListeners", modifiedList, false);
            }
            else
            {
                logger.debugParams("Cannot associate command listener proxy [{}] to list [{}].", new Object[]{commandListener, commandListenersList});
            }
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.error("Error occurred in associating command listener proxy to MongoClientSettings", e);
            }
        }
        // The state returned is always null, which is enough because onMethodEndTracked uses no
        // state.
        return null;
    }

    /**
     * Extracts {@code MongoClientSettings} from parameter value.
     *
     * @param className   name of the instrumented class
     * @param paramValues parameter values of the instrumented method
     * @return An instance of {@code MongoClientSettings} or null.
     */
    protected Object extractMongoClientSettings(String className, Object[] paramValues)
    {
        // With three or more arguments to com.mongodb.Mongo, index 2 is used; with two or fewer,
        // control falls through to the first argument.
        if ("com.mongodb.Mongo".equals(className) && paramValues.length > 2)
        { // com.mongodb.Mongo constructors carry the options as third argument
            return paramValues[2];
        }

        Object settingsObject = paramValues[0];
        if (settingsObject != null)
        {
            // The lookup throws nothing and logs nothing. If it yields null, the first argument
            // itself is used as the settings object.
            Object wrappedSettingsObject = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(settingsObject, "wrapped");
            if (wrappedSettingsObject != null)
            {
                settingsObject = wrappedSettingsObject;
            }
        }
        return settingsObject;
    }

    private Object getCommandListenerInstance(Object settingsObj, String className)
    {
        boolean previouslyDefined = true;
        // The listener is loaded or defined in the settings object's class loader, so it lives
        // beside the driver classes that load the settings.
        ClassLoader classLoader = settingsObj.getClass().getClassLoader();
        String commandListenerName = commandEventUtil.getCommandListenerClassName(className);

        Class<?> commandListenerClass = null;
        Object commandListener = null;

        try
        {
            // Passing false loads the class without running its static initializers.
            commandListenerClass = Class.forName(commandListenerName, false, classLoader);
        }
        catch (ClassNotFoundException e)
        {
            // A missing class is the expected case on first use and triggers the definition below.
            previouslyDefined = false;
        }

        try
        {
            if (!previouslyDefined)
            {
                commandListenerClass = classCreator.defineCommandListener(classLoader, commandListenerName);

            }
            // newInstance needs an accessible no-argument constructor. Any failure here or in the
            // definition returns null, which sends the caller to its "cannot associate" debug
            // branch.
            commandListener = commandListenerClass.newInstance();
        }
        catch (Exception e)
        { // All kinds of exception are caught, this is a best effort approach
            logger.error("Error occurred in associating command listener proxy to MongoClientSettings/Options", e);
        }

        return commandListener;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject,
                                   String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId)
    {
        // Do nothing
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        // Parameters are required because the settings object is read from the method arguments.
        return true;
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

}
