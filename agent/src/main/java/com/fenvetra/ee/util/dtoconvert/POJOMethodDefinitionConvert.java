/*
 * Builds a new POJOMethodDefinitionBoot from a POJOMethodDefinition. The match type is translated
 * by name through POJOMatchConverter, and the class name, method name, parameter types, no-args
 * flag and module name are set as returned.
 */
package com.fenvetra.ee.util.dtoconvert;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.dtobootimpl.POJOMethodDefinitionBoot;

public abstract class POJOMethodDefinitionConvert {

    public static POJOMethodDefinitionBoot getPOJOMethodDefinitionBoot(POJOMethodDefinition pojoMethodDefinition) {
        // There is no null check, so a null pojoMethodDefinition throws NullPointerException on
        // the next line. A match type without a boot constant of the same name is stored as null.
        POJOMethodDefinitionBoot returnPOJOMethodDefinitionBoot = new POJOMethodDefinitionBoot();
        returnPOJOMethodDefinitionBoot.setMatchType(POJOMatchConverter.getPOJOMatchTypeBoot(pojoMethodDefinition.getMatchType()));
        returnPOJOMethodDefinitionBoot.setClassName(pojoMethodDefinition.getClassName());
        returnPOJOMethodDefinitionBoot.setMethodName(pojoMethodDefinition.getMethodName());
        returnPOJOMethodDefinitionBoot.setMethodParameterTypes(pojoMethodDefinition.getMethodParameterTypes());
        returnPOJOMethodDefinitionBoot.setMatchNoArgsOnly(pojoMethodDefinition.isMatchNoArgsOnly());
        returnPOJOMethodDefinitionBoot.setModuleName(pojoMethodDefinition.getModuleName());
        return returnPOJOMethodDefinitionBoot;
    }
}
