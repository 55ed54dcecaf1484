/*
 * A method filter that accepts EJB methods as business methods unless they are excluded. A method
 * is rejected when its name starts with "__WL_", when its name is in a fixed list of object and
 * container lifecycle method names, or when it carries one of the listed lifecycle callback
 * annotations. Every other method is accepted. The exclusion sets are static and are filled once
 * at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.DefaultMappings;

import java.util.HashSet;
import java.util.Set;

public class EJBBusinessMethodFilter extends AMethodFilter {
    /**
     * Names are matched exactly, so every overload of a listed name is excluded regardless of its
     * parameters.
     */
    private static Set<String> avoidMethodList = new HashSet<String>();
    /**
     * Holds type descriptors rather than dotted class names, because these entries are compared
     * with AnnotationInfo.getDesc().
     */
    private static Set<String> avoidMethodsWithAnnotationsList = new HashSet<String>();

    static {

        // This is the constructor's name, so constructors are never accepted as business methods.
        avoidMethodList.add("<init>");
        avoidMethodList.add("clone");
        avoidMethodList.add("toString");
        avoidMethodList.add("finalize");
        avoidMethodList.add("hashCode");
        avoidMethodList.add("equals");

        // These are EJB 2.x container callbacks, which the container invokes rather than clients.
        avoidMethodList.add("setSessionContext");
        avoidMethodList.add("setEntityContext");
        avoidMethodList.add("unsetEntityContext");
        avoidMethodList.add("ejbPassivate");
        avoidMethodList.add("ejbActivate");
        avoidMethodList.add("ejbCreate");
        avoidMethodList.add("ejbPostCreate");
        avoidMethodList.add("ejbRemove");
        avoidMethodList.add("ejbLoad");
        avoidMethodList.add("ejbStore");
        avoidMethodList.add("destroy");

        // PostConstruct during inject / ctor
        avoidMethodsWithAnnotationsList.add(DefaultMappings.convertToTypeDescriptor("javax.ejb.PostConstruct"));
        avoidMethodsWithAnnotationsList.add(DefaultMappings.convertToTypeDescriptor("javax.annotation.PostConstruct"));

        // PreDestroy before remove
        avoidMethodsWithAnnotationsList.add(DefaultMappings.convertToTypeDescriptor("javax.ejb.PreDestroy"));
        avoidMethodsWithAnnotationsList.add(DefaultMappings.convertToTypeDescriptor("javax.annotation.PreDestroy"));


        // PostActivate after the bean is deserialized
        avoidMethodsWithAnnotationsList.add(DefaultMappings.convertToTypeDescriptor("javax.ejb.PostActivate"));
        // PrePassivate before the bean is serialized
        avoidMethodsWithAnnotationsList.add(DefaultMappings.convertToTypeDescriptor("javax.ejb.PrePassivate"));
        avoidMethodsWithAnnotationsList.add(DefaultMappings.convertToTypeDescriptor("javax.ejb.PostPersist"));
        // PreRemove before the bean is removed
        avoidMethodsWithAnnotationsList.add(DefaultMappings.convertToTypeDescriptor("javax.ejb.PreRemove"));
        // PostRemove after the bean has been removed
        avoidMethodsWithAnnotationsList.add(DefaultMappings.convertToTypeDescriptor("javax.ejb.PostRemove"));
        // PreUpdate before the database update operation
        avoidMethodsWithAnnotationsList.add(DefaultMappings.convertToTypeDescriptor("javax.ejb.PreUpdate"));
        // PostLoad after the bean is called to load the data from the database
        avoidMethodsWithAnnotationsList.add(DefaultMappings.convertToTypeDescriptor("javax.ejb.PostLoad"));
    }

    public boolean matchMethod(MethodInfo aMethodInfo) {

        // Any name with this prefix is rejected before the set lookups below are tried.
        if (aMethodInfo.getName().startsWith("__WL_")) {
            return false;
        }

        // Lifecycle methods are rejected by name here, even without an annotation.
        if (avoidMethodList.contains(aMethodInfo.getName())) {
            return false;
        }

        // skip methods carrying a lifecycle callback annotation
        for (AnnotationInfo anAnnotationInfo : aMethodInfo.getAnnotations()) {
            if (avoidMethodsWithAnnotationsList.contains(anAnnotationInfo.getDesc())) {
                return false;
            }
        }

        return true;
    }

    /**
     * All instances compare equal, which is consistent with hashCode returning the same static
     * set's hash for every instance.
     */
    public boolean equals(Object obj) {
        return (obj != null && obj instanceof EJBBusinessMethodFilter);
    }

    public int hashCode() {
        return avoidMethodList.hashCode();
    }


    /**
     * Forces MethodInfo and AnnotationInfo to load, and throws ClassNotFoundException if either
     * cannot be found.
     */
    public void preLoadReferencedClasses() throws ClassNotFoundException {
        Class.forName(MethodInfo.class.getName());
        Class.forName(AnnotationInfo.class.getName());
    }
    
}
