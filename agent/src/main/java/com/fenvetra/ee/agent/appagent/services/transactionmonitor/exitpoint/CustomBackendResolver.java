/*
 * Resolves the backend reached by a custom exit call from the exit-point definition carried on a
 * CustomCurrentExitCall. identifyBackendHost first builds a lookup name from the definition's
 * identifier gatherers, stores it on the exit call and passes it to the superclass's
 * findBackendInfo. The generate* overrides supply identifying properties, optional meta properties
 * and a display name for the base resolver. Each method here that reads the exit call casts it to
 * CustomCurrentExitCall, so it must receive that type. Runtime values, input arrays and the old
 * cache key are not supported and come back null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.transactionmonitor.GenerateCustomBackendResolverCacheableName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class returns the backend for custom exit points.
 */
public class CustomBackendResolver extends AFastBackendResolver {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CustomBackendResolver");
    public static final String NAME = "NAME";
    public static final String TYPE = "TYPE";
    /**
     * Placeholder stored when a gatherer yields null or throws, so that identifier still appears
     * in the identifying properties instead of vanishing.
     */
    private static final String EMPTY_PROPERTIES = "<null>";
    /**
     * Limit passed to cropString for each gathered identifier value before it becomes an
     * identifying property.
     */
    private static final int BACKEND_IDENTIFYING_PROPERTY_MAX_LENGTH = 100;

    /**
     * Eagerly created single instance; the private constructor keeps other code from creating
     * more.
     */
    private static CustomBackendResolver _instance = new CustomBackendResolver();

    public static CustomBackendResolver getInstance() {
        return _instance;
    }

    private CustomBackendResolver() {
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        if (logger.isTraceEnabled()) {
            logger.trace(" Get runtime value is not supported for this backend resolver.");
        }

        return null;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }


    @Override
    protected Map<String, String> generateOptionalProperties(Object invokedObject, String className, String methodName,
                                                             Object[] paramValues, Throwable thrownException, Object returnValue,
                                                             CurrentExitCall exitCall) throws Exception {
        Map<String, String> metaProperties = new HashMap<String, String>();
        // The only meta property is the exit-point type string given to the exit call at
        // construction, stored under the key exit-point-type.
        metaProperties.put("exit-point-type", ((CustomCurrentExitCall) exitCall).getExitPointType());
        return metaProperties;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject,
                                                                String className, String methodName, Object[] paramValues,
                                                                Throwable thrownException, Object returnValue, CurrentExitCall exitCall)
            throws Exception {

        CustomCurrentExitCall customExitCall = (CustomCurrentExitCall) exitCall;
        // LinkedHashMap keeps properties in the order the identifiers are configured; an
        // identifier name that repeats overwrites the earlier value but keeps its first position.
        Map<String, String> identifyingProperties = new LinkedHashMap<String, String>();

        if (customExitCall.getExitPointDefinition().getExitPointIdentifiers() != null) {
            for (MethodInvocationDataGathererConfig dataGathererConfig : customExitCall.getExitPointDefinition()
                    .getExitPointIdentifiers()) {

                String rawData = null;
                Exception ex = null;
                // A failing gatherer is caught per identifier so one bad getter does not stop the
                // rest; the exception is kept only for the debug log below.
                try {
                    rawData = InstrumentationPointUtil.getDataForMethod(invokedObject, className, methodName, paramValues,
                            returnValue, dataGathererConfig);
                } catch (Exception e) {
                    ex = e;
                }

                // data should not be null, but there is an edge case if you define a custom backend (not custom exit point) with
                // a split rule, and a getter chain specification that returns a null value.
                if (rawData == null) {
                    if (logger.isDebugEnabled()) {
                        StringBuilder msgBldr = new StringBuilder("Data gatherer returned null or threw an exception, backend identification is likely incorrect.  ");
                        msgBldr.append("This is usually caused by a custom backend configuration with a split rule, and a getter chain specification that returns a null value.  ");
                        msgBldr.append("Method invocation config: ");
                        msgBldr.append(dataGathererConfig);
                        logger.debug(msgBldr.toString(), ex);
                    }

                    // Example: an identifier named host whose getter chain returns null yields the
                    // entry host=<null>.
                    rawData = EMPTY_PROPERTIES;
                }
                // An entry is added only when cropString returns a non-null value for the
                // 100-character limit.
                String data = StringOperations.cropString(rawData, BACKEND_IDENTIFYING_PROPERTY_MAX_LENGTH);
                if (data != null) {
                    identifyingProperties.put(dataGathererConfig.getName(), data);
                }
            }
        }

        // use the definition name as identifying property when configured to, or when no identifying properties were gathered
        if (customExitCall.getExitPointDefinition().isUseCustomExitNameAsIdentifier() || identifyingProperties.isEmpty()) {
            // The definition name is normalised by fixNameForMetric with underscore as the
            // replacement character, and the exit call is flagged so later code knows the name fed
            // the identifying properties. With no identifiers and a name present the map holds
            // only NAME. With the use-name option set, NAME is added after the gathered entries.
            // With no name, nothing is added and the flag is not set.
            if (customExitCall.getExitPointDefinition().getName() != null) {
                identifyingProperties.put(NAME,
                        StringOperations.fixNameForMetric(customExitCall.getExitPointDefinition().getName(), '_'));
                customExitCall.setUsingDefinitionNameForIdentifyingProperties(true);
            }
        }

        return identifyingProperties;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData) {
        // Delegates to the cacheable-name helper using the identifying properties built earlier;
        // the meta-data map is not consulted.
        return GenerateCustomBackendResolverCacheableName.generateCacheableName(identifyingProperties, (CustomCurrentExitCall) exitCall);
    }


    @Override
    public String[] getInputArray() {
        if (logger.isTraceEnabled()) {
            logger.trace(" Get runtime value is not supported for this backend resolver.");
        }

        return null;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        // Also returns null, so custom exit calls have no legacy cache key.
        if (logger.isTraceEnabled()) {
            logger.trace(" Get runtime value is not supported for this backend resolver.");
        }

        return null;
    }

    @Override
    public void identifyBackendHost(Object invokedObject, String className, String methodName, Object[] paramValues,
                                    Throwable thrownException, Object returnValue,
                                    IRequestDataStore exitCallTracker, CurrentExitCall exitCall) {
        try {
            // Generate a lookup name that can be used to find a backend by name
            String name = generateLookupName(invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCall);
            ((CustomCurrentExitCall) exitCall).setBackendName(name);
            super.findBackendInfo(invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCall, name);
        } catch (Exception e) {
            // Any exception from data gathering or the lookup is logged and swallowed so it never
            // reaches the caller; the backend may then remain unresolved.
            logger.warn("Error identifying backend host", e);
        }
    }

    /**
     * Builds the name used to look up a backend. Unlike generateIdentifyingProperties, values are
     * not cropped, nulls are not replaced by a placeholder and gatherer exceptions propagate to
     * the caller.
     */
    protected String generateLookupName(Object invokedObject, String className,
                                        String methodName, Object[] paramValues, Throwable thrownException,
                                        Object returnValue, CurrentExitCall exitCall)
            throws Exception {

        CustomCurrentExitCall customExitCall = (CustomCurrentExitCall) exitCall;
        MethodInvocationDataGathererConfig[] dataGathererConfigs =
                customExitCall.getExitPointDefinition().getExitPointIdentifiers();
        if (dataGathererConfigs != null && dataGathererConfigs.length > 0) {
            // if there is only one value, just return it
            if (dataGathererConfigs.length == 1) {
                // A single null or empty value falls through to the definition name at the end.
                String data =
                        InstrumentationPointUtil.getDataForMethod(invokedObject, className, methodName, paramValues, returnValue,
                                dataGathererConfigs[0]);
                if (StringOperations.isNotEmpty(data)) {
                    return data;
                }
                // several identifiers: concatenate their non-empty values
            } else {
                // Values are joined with no separator: identifiers returning db1, an empty string
                // and orders give db1orders. If every value is empty, the definition name is used.
                StringBuilder sb = new StringBuilder();
                for (MethodInvocationDataGathererConfig dataGathererConfig : dataGathererConfigs) {
                    String data =
                            InstrumentationPointUtil.getDataForMethod(invokedObject,
                                    className,
                                    methodName,
                                    paramValues,
                                    returnValue,
                                    dataGathererConfig);
                    if (StringOperations.isNotEmpty(data)) {
                        sb.append(data);
                    }
                }
                if (sb.length() > 0) {
                    return sb.toString();
                }
            }
        }

        // otherwise just return the name of the exit point
        return customExitCall.getExitPointDefinition().getName();
    }
}
