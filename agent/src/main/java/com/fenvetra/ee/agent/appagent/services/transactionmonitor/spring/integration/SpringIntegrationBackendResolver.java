/*
 * Resolves the backend for a Spring Integration channel send as a custom exit point named after
 * the channel's component. identifyBackendHost derives the name by reflection, stores it on the
 * SpringExitCall and then calls the base findBackendInfo. generateIdentifyingProperties later
 * reads that stored name into a NAME property, and generateDisplayName reads NAME back, so the
 * display name equals the component name. A single shared instance serves every call and keeps no
 * per-call state, because the per-call name lives on the exit call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.HashMap;
import java.util.Map;

public class SpringIntegrationBackendResolver extends AFastBackendResolver
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.springintegration.SpringIntegrationBackendResolver");

    /**
     * Single shared instance; the constructor is private, so getInstance is the only way to obtain
     * it.
     */
    private static final SpringIntegrationBackendResolver instance = new SpringIntegrationBackendResolver();

    private static final String[] emptyStringArray = new String[0];

    /**
     * Filled once in the constructor with a single exit-point-type entry naming CUSTOM; every
     * generateOptionalProperties call returns this same map object.
     */
    private final Map<String, String> metaProperties = new HashMap<String, String>(1);

    private SpringIntegrationBackendResolver()
    {
        metaProperties.put("exit-point-type",
                EnumHelper.getNameForEnumConstant(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM));
    }

    public static SpringIntegrationBackendResolver getInstance()
    {
        return instance;
    }

    /**
     * No input keys are declared, and the same zero-length array is returned each time.
     */
    @Override
    public String[] getInputArray()
    {
        return emptyStringArray;
    }

    @Override
    public String getOldFashionedCacheKey(final CurrentExitCall exitCall, final Object invokedObject)
    {
        // No legacy cache key is produced for any exit call.
        return null;
    }

    @Override
    protected String generateDisplayName(final Object invokedObject, final String className,
                                         final String methodName, final Object[] paramValues,
                                         final Throwable thrownException, final Object returnValue,
                                         final CurrentExitCall exitCall,
                                         final Map<String, String> identifyingProperties,
                                         final Map<String, String> metaData)
    {
        // NAME is the key that generateIdentifyingProperties puts, so the display name is the
        // component name, or null if the map lacks that key.
        return identifyingProperties.get("NAME");
    }


    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }


    @Override
    protected Map<String, String> generateOptionalProperties(final Object invokedObject,
                                                             final String className,
                                                             final String methodName,
                                                             final Object[] paramValues,
                                                             final Throwable thrownException,
                                                             final Object returnValue,
                                                             final CurrentExitCall exitCall) throws Exception
    {
        return metaProperties;
    }


    @Override
    public void identifyBackendHost(final Object invokedObject,
                                    final String className,
                                    final String methodName,
                                    final Object[] paramValues,
                                    final Throwable thrownException,
                                    final Object returnValue,
                                    final IRequestDataStore exitCallTracker,
                                    final CurrentExitCall exitCall)
    {
        try
        {
            // The name must be stored on the exit call before findBackendInfo runs, because
            // generateIdentifyingProperties takes NAME from exitCall.getExitName(). The cast
            // assumes the exit call came from the message channel interceptor's
            // createCurrentExitCall.
            String componentName = generateLookupName(invokedObject);
            ((SpringExitCall) exitCall).setExitName(componentName);
            super.findBackendInfo(invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCall, componentName);
        }
        catch (Exception e)
        {
            // Any failure, including a failed cast or a reflection error, is logged as a warning
            // and not rethrown.
            logger.warn("Error identifying backend host", e);
        }
    }

    /**
     * Returns "MessageChannel" unless the object implements the Spring NamedComponent interface
     * and its getComponentName returns non-null. For a channel bean named orders the result is
     * orders, and when the NamedComponent class cannot be loaded the result stays MessageChannel.
     */
    private String generateLookupName(final Object invokedObject) throws ReflectionException, ClassNotFoundException
    {
        String name = "MessageChannel";
        Class namedComponentIface = SpringIntegrationHelper.getNamedComponentClz(invokedObject, logger);
        if (null != namedComponentIface && namedComponentIface.isAssignableFrom(invokedObject.getClass()))
        {
            // getComponentName is invoked through the interface class rather than through the
            // object's concrete class.
            String componentName = (String) ReflectionUtility.invokeMethodOnSpecifiedClass(namedComponentIface, invokedObject, "getComponentName",
                    ReflectionUtility.EMPTY_CLASS_ARRAY, ReflectionUtility.EMPTY_OBJECT_ARRAY);
            if (null != componentName)
            {
                name = componentName;
            }
        }
        return name;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(final Object invokedObject,
                                                                final String className,
                                                                final String methodName,
                                                                final Object[] paramValues,
                                                                final Throwable thrownException,
                                                                final Object returnValue,
                                                                final CurrentExitCall exitCall) throws Exception
    {
        // The capacity is 1 because exactly one entry, NAME, is stored.
        final Map<String, String> identifyingProperties = new HashMap<String, String>(1);
        identifyingProperties.put("NAME", exitCall.getExitName());
        return identifyingProperties;
    }

    @Override
    public String getRuntimeValue(final BackendIdentityHelper.AgentBackendIdentityOption bio,
                                  final CurrentExitCall exitCall,
                                  final Object invokedObject)
    {
        // Returns null for every backend identity option, so this resolver reads no runtime
        // values.
        return null;
    }
}
