/*
 * Maps .NET Remoting naming-scheme names to scheme objects through a static map that is filled
 * once by the static initializer. Lookups convert the string to DotNetRemotingNamingSchemeType
 * before reading the map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.naming.SimpleClassNameAndMethodNameNamingScheme;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.remoting.DotNetRemotingNamingSchemeType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.remoting.DotNetRemotingNamingSchemeTypeHelper;

import java.util.HashMap;
import java.util.Map;

public class DotNetRemotingNamingSchemeMappings {
    /**
     * Shared across all callers and holds one entry, the simple class-and-method-name scheme.
     */
    static Map<DotNetRemotingNamingSchemeType, INamingScheme> namingSchemeMappings = new HashMap<>();

    static{
        addMapping();
    }

    /**
     * This method is public, so a repeat call replaces that entry with a fresh instance.
     */
    public static void addMapping() {
        namingSchemeMappings.put(DotNetRemotingNamingSchemeType.SIMPLE_CLASS_NAME_AND_METHOD_NAME, new SimpleClassNameAndMethodNameNamingScheme());

    }

    public static INamingScheme getNamingScheme(String namingSchemeType) {
        // If the conversion throws, for example on an unknown name, the method returns null, and a
        // type with no entry also yields null.
        try{
            return namingSchemeMappings.get(DotNetRemotingNamingSchemeTypeHelper.getEnumValue(namingSchemeType));
        } catch (Exception e) {
            return null;
        }
    }
}
