/*
 * Maps each EJBNamingSchemeType to one naming-scheme instance, built once in a static initializer.
 * A scheme name is resolved by converting it to the enum and looking up that single shared
 * instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb.EJBNamingSchemeType;

import java.util.HashMap;
import java.util.Map;

/**
 * class that maps the string values to actual naming scheme.
 */
public class EJBNamingSchemeMappings {

    /**
     * The scheme objects are shared across every lookup, so their getName methods must not keep
     * per-call state in fields.
     */
    static Map<EJBNamingSchemeType, Object> namingSchemeMappings = new HashMap<EJBNamingSchemeType, Object>(6);

    static
    {
        addMapping();
    }

    public static void addMapping()
    {
        namingSchemeMappings.put(EJBNamingSchemeType.EJB_NAME, new EJBNameNamingScheme());
        namingSchemeMappings.put(EJBNamingSchemeType.SIMPLE_CLASS_NAME, new SimpleClassNameNamingScheme());
        namingSchemeMappings.put(EJBNamingSchemeType.BUSINESS_INTERFACE_NAME,new EJBBusinessIntfNamingScheme());
        namingSchemeMappings.put(EJBNamingSchemeType.EJB_NAME_AND_METHOD_NAME, new EJBAndMethodNameNamingScheme());
        namingSchemeMappings.put(EJBNamingSchemeType.EJB_METHOD_NAME, new EJBMethodNameNamingScheme());
        namingSchemeMappings.put(EJBNamingSchemeType.FULLY_QUALIFIED_CLASS_NAME,new FQClassNameNamingScheme());
    }    

    public static INamingScheme getNamingScheme(String schemeName)
    {
       // A type with no entry in the map yields null, which callers receive unchanged.
       return (INamingScheme)namingSchemeMappings.get(EJBNamingSchemeType.getEnumValue(schemeName));
    }
}
