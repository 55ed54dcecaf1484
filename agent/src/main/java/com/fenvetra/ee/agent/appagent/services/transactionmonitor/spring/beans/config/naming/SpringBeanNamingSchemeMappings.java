/*
 * Maps each Spring bean naming scheme type to one shared scheme instance. The table is filled
 * once, when the class is first loaded, and is read by type name through getNamingScheme.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans.SpringBeanNamingSchemeType;

import java.util.HashMap;
import java.util.Map;

public class  SpringBeanNamingSchemeMappings {

    /**
     * The capacity of seven matches the entries added by addMapping.
     */
    static Map<SpringBeanNamingSchemeType, INamingScheme> namingSchemeMappings = new HashMap<SpringBeanNamingSchemeType, INamingScheme>(7);

    static{
        addMapping();
    }

    public static void addMapping(){

               // The bean-ID-and-method scheme comes from the Dagger component. If
               // LifeCycleManager has no injector yet at class load, that type gets no entry, and
               // lookups for it return null.
               ServiceComponent dagger = LifeCycleManager.getInjector();
         // Each put replaces any earlier entry, so calling addMapping again swaps in new scheme
         // instances.
         namingSchemeMappings.put(SpringBeanNamingSchemeType.BEAN_ID , new BeanIDNamingScheme() );
         namingSchemeMappings.put(SpringBeanNamingSchemeType.SIMPLE_CLASS_NAME, new SimpleClassNameNamingScheme() );
         namingSchemeMappings.put(SpringBeanNamingSchemeType.BUSINESS_INTERFACE_NAME, new BeanBusinessIntfNamingScheme() );
         if (dagger != null ){
         namingSchemeMappings.put(SpringBeanNamingSchemeType.BEAN_ID_AND_METHOD_NAME, dagger.beanAndMethodNameNamingScheme() );
         }
         namingSchemeMappings.put(SpringBeanNamingSchemeType.CLASS_AND_METHOD_NAME, new SpringBeanClassMethodNamingScheme() );
         namingSchemeMappings.put(SpringBeanNamingSchemeType.BEAN_METHOD_NAME, new BeanMethodNameNamingScheme() );
         namingSchemeMappings.put(SpringBeanNamingSchemeType.FULLY_QUALIFIED_CLASS_NAME, new FQClassNameNamingScheme() );
    }

    /**
     * The string is first turned into its enum type; a type with no entry in the map gives null.
     */
    public static INamingScheme getNamingScheme (String schemeName){
        return namingSchemeMappings.get(SpringBeanNamingSchemeType.getEnumValue(schemeName));
    }
}
