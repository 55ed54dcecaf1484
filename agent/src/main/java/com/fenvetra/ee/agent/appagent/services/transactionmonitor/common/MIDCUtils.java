/*
 * Builds MethodInvocationDataGathererConfig objects that say where to read data from an
 * intercepted method call (the invoked object, the return value or an argument at a position) and
 * which getter-method transformer to apply to it. The three named factories pass a null name and
 * position -1 to the string-based overload. That overload wraps the getter chain in an
 * ObjectDataTransformer and hands it to the base builder, which fills in the config.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;

public abstract class MIDCUtils
{
    public static MethodInvocationDataGathererConfig createDataGathererConfig(String name, String gathererType, int position, ObjectDataTransformer transformer)
    {
        MethodInvocationDataGathererConfig dataGatherer = new MethodInvocationDataGathererConfig();
        // The name is set only when non-null, so a null leaves whatever name the new config starts
        // with.
        if (name != null)
            dataGatherer.setName(name);
        dataGatherer.setGathererType(gathererType);
        // Only the position gatherer type stores the position, so every other type ignores the
        // argument, which is why the invoked and return factories can pass -1.
        if ("POSITION_GATHERER_TYPE".equals(gathererType))
            dataGatherer.setPosition(position);
        dataGatherer.setObjectDataTransformer(transformer);
        return dataGatherer;
    }

    public static MethodInvocationDataGathererConfig createDataGathererConfig(String name, String gathererType, int position, String transformerType,
            String... getterMethods)
    {
        // The getter names are handed to the transformer as given, so for example a chain of getA
        // then getB is stored in that order for the transformer to apply.
        ObjectDataTransformer transformer = new ObjectDataTransformer(transformerType, getterMethods);
        return createDataGathererConfig(name, gathererType, position, transformer);
    }

    public static MethodInvocationDataGathererConfig createInvokedDataGathererConfig(String[] getterChain)
    {
        return createDataGathererConfig((String) null, "INVOKED_OBJECT_GATHERER_TYPE", -1,
                "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", getterChain);
    }

    public static MethodInvocationDataGathererConfig createReturnDataGathererConfig(String[] getterChain)
    {
        return createDataGathererConfig((String) null, "RETURN_VALUE_GATHERER_TYPE", -1,
                "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", getterChain);
    }

    public static MethodInvocationDataGathererConfig createPositionDataGathererConfig(String[] getterChain, int position)
    {
        return createDataGathererConfig((String) null, "POSITION_GATHERER_TYPE", position,
                "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", getterChain);
    }
}
