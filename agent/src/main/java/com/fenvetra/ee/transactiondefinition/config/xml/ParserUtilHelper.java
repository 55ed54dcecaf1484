/*
 * Builds a MethodInvocationDataGathererConfig from one XML element by reading its type,
 * param-index, operation, operation-config and user-defined-name attributes. The type attribute
 * picks the gatherer type, and within the instance and return-type branches the operation
 * attribute picks how the attached ObjectDataTransformer extracts data, by getter chain or field
 * name. Any type other than instance, return-type or user-defined-name is handled as a position
 * gatherer keyed by param-index.
 */
package com.fenvetra.ee.transactiondefinition.config.xml;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.util.string.StringOperations;

public class ParserUtilHelper {


    public static MethodInvocationDataGathererConfig parseMIDGC(Element element) throws IllegalArgumentException {

        // the node for the data gatherer. Retrieve its properties
        String gathererType = element.getAttribute("type");
        // Every attribute is read up front although each branch uses only some of them;
        // user-defined-name matters only to the user-defined-name branch.
        String paramIndex = element.getAttribute("param-index");
        String operation = element.getAttribute("operation");
        String operationConfig = element.getAttribute("operation-config");
        String userDefinedName = element.getAttribute("user-defined-name");
        MethodInvocationDataGathererConfig gathererConfig = new MethodInvocationDataGathererConfig();
        ObjectDataTransformer transformer = new ObjectDataTransformer();
        // The transformer is attached before it is configured; each branch below sets fields on
        // this same object.
        gathererConfig.setObjectDataTransformer(transformer);
        // These comparisons are exact and case-sensitive, so a type of Instance falls through to
        // the position gatherer branch.
        if (gathererType.equals("instance")) {
            // instance gathers from the invoked object
            gathererConfig.setGathererType("INVOKED_OBJECT_GATHERER_TYPE");

            /*
            getter-chain uses GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE, field-name uses FIELD_NAME_OBJECT_DATA_TRANSFORMER_TYPE
            */
            if (operation.equals("getter-chain")) {
                transformer.setTransformerType("GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE");
                // A dot after the first character marks a chain: for getOrder.getId indexOf gives
                // 8, so the string is split on the dot into the array setter; a dot at index 0, or
                // no dot, keeps the whole string as a single getter entry.
                if (operationConfig.indexOf(".") > 0) {
                    String arr[] = StringOperations.parseSeparatedStringToArray(operationConfig, ".");
                    transformer.setObjectStateGetterMethodsArr(arr);
                } else {
                    transformer.setObjectStateGetterMethods(operationConfig);
                }
            } else if (operation.equals("field-name")) {
                // An operation other than getter-chain or field-name matches neither branch,
                // leaving the transformer type unset while the gatherer type is still assigned.
                transformer.setTransformerType("FIELD_NAME_OBJECT_DATA_TRANSFORMER_TYPE");
                transformer.setFieldName(operationConfig);
            }
        } else if (gathererType.equals("return-type")) {
            // return-type gathers from the return value, RETURN_VALUE_GATHERER_TYPE
            gathererConfig.setGathererType("RETURN_VALUE_GATHERER_TYPE");

            /*
            getter-chain uses GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE, field-name uses FIELD_NAME_OBJECT_DATA_TRANSFORMER_TYPE
            */
            if (operation.equals("getter-chain")) {
                transformer.setTransformerType("GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE");
                if (operationConfig.indexOf(".") > 0) {
                    String arr[] = StringOperations.parseSeparatedStringToArray(operationConfig, ".");
                    transformer.setObjectStateGetterMethodsArr(arr);
                } else {
                    transformer.setObjectStateGetterMethods(operationConfig);
                }
            } else if (operation.equals("field-name")) {
                transformer.setTransformerType("FIELD_NAME_OBJECT_DATA_TRANSFORMER_TYPE");
                transformer.setFieldName(operationConfig);
            }
        } else if (gathererType.equals("user-defined-name")) {
            // user-defined-name gatherer, USER_DEFINED_NAME_TYPE
            gathererConfig.setGathererType("USER_DEFINED_NAME_TYPE");
            // This branch ignores param-index, operation and operation-config, keeping only the
            // user-defined name on the transformer.
            transformer.setTransformerType("USER_DEFINED_NAME_OBJECT_DATA_TRANSFORMER_TYPE");
            transformer.setUserDefinedName(userDefinedName);

        } else {  //use position gatherer
            /*
            The position gatherer always uses getter-chain with GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE
            */
            gathererConfig.setGathererType("POSITION_GATHERER_TYPE");
            transformer.setTransformerType("GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE");
            // Integer.parseInt throws NumberFormatException, a kind of IllegalArgumentException,
            // when param-index is not a decimal int, so a bad index fails the whole parse; the
            // operation attribute is never consulted here.
            gathererConfig.setPosition(Integer.parseInt(paramIndex));
            if (operationConfig.indexOf(".") > 0) {
                String arr[] = StringOperations.parseSeparatedStringToArray(operationConfig, ".");
                transformer.setObjectStateGetterMethodsArr(arr);
            } else {
                transformer.setObjectStateGetterMethods(operationConfig);
            }
        }
        return gathererConfig;
    }
}
