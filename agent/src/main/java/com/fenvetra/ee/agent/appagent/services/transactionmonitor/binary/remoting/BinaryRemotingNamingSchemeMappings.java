/*
 * Maps binary-remoting naming-scheme names to naming-scheme objects. The static initializer fills
 * the map with its single entry, simple class name and method name, and lookups convert the name
 * to the enum first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.naming.SimpleClassNameAndMethodNameNamingScheme;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.binary.remoting.BinaryRemotingNamingSchemeType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.binary.remoting.BinaryRemotingNamingSchemeTypeHelper;

import java.util.HashMap;
import java.util.Map;

public class BinaryRemotingNamingSchemeMappings {

    /**
     * A package-visible static map that the static block fills once, so every caller receives the
     * same scheme instance for a given type.
     */
    static Map<BinaryRemotingNamingSchemeType, INamingScheme> namingSchemeMappings;
    static {
        namingSchemeMappings = new HashMap<BinaryRemotingNamingSchemeType, INamingScheme>();
        addMapping();
    }

    /**
     * This method is public and can be called again; a repeat call replaces the entry with a new
     * scheme object, because put overwrites the same key.
     */
    public static void addMapping() {
        namingSchemeMappings.put(
                BinaryRemotingNamingSchemeType.SIMPLE_CLASS_NAME_AND_METHOD_NAME,
                new SimpleClassNameAndMethodNameNamingScheme()
        );
    }

    /**
     * The name is converted through the enum helper and then looked up. Names with no map entry
     * give null, and any exception thrown during conversion or lookup is caught, so the caller
     * also gets null in that case.
     */
    public static INamingScheme getNamingScheme(String schemeName) {
        INamingScheme result = null;
        try {
            result = namingSchemeMappings.get(
                    BinaryRemotingNamingSchemeTypeHelper.getEnumValue(schemeName)
            );
        } catch (Exception e) { }
        return result;
    }
}
