/*
 * Maps POCO naming-scheme names to naming-scheme objects through a static map that the static
 * initializer fills once, and looks a string up by first converting it to a POCONamingSchemeType.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.poco;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.naming.SimpleClassNameAndMethodNameNamingScheme;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.poco.POCONamingSchemeType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.poco.POCONamingSchemeTypeHelper;

import java.util.HashMap;
import java.util.Map;

public class POCONamingSchemeMappings {
    /**
     * Shared by every caller; it holds one entry unless addMapping is called again.
     */
    static Map<POCONamingSchemeType, INamingScheme> namingSchemeMappings = new HashMap<>();

    static{
        addMapping();
    }

    /**
     * This method is public, so calling it again puts a new scheme instance in place of the old
     * one for the same key.
     */
    public static void addMapping() {
        namingSchemeMappings.put(POCONamingSchemeType.SIMPLE_CLASS_NAME_AND_METHOD_NAME, new SimpleClassNameAndMethodNameNamingScheme());
    }

    public static INamingScheme getNamingScheme(String namingSchemeType) {
        // Any exception from the conversion, such as an unrecognised name, is caught and gives
        // null; a converted type with no entry also gives null.
        try{
            return namingSchemeMappings.get(POCONamingSchemeTypeHelper.getEnumValue(namingSchemeType));
        } catch (Exception e) {
            return null;
        }
    }
}
