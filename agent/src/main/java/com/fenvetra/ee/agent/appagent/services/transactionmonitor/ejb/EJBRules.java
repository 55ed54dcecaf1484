/*
 * Holds the fully qualified names that the EJB matcher and the WebLogic reflector compare against:
 * bean annotations, legacy bean interfaces, annotation element names, and container and support
 * class names from WebLogic, WebSphere and Spring.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

public interface EJBRules {

    /**
     * The four annotation names that follow are gathered into the matcher's annotation set, which
     * is used both for EJB 3.0 type checks and for bean-name lookup.
     */
    static final String STATELESS_BEAN_ANNOTATION = "javax.ejb.Stateless";

    static final String STATEFUL_BEAN_ANNOTATION = "javax.ejb.Stateful";

    static final String MESSAGE_DRIVEN_BEAN_ANNOTATION = "javax.ejb.MessageDriven";

    static final String ENTITY_BEAN_ANNOTATION = "javax.ejb.Entity";

    /**
     * These interfaces are checked when a rule asks for a bean type and no matching annotation is
     * found.
     */
    static final String SESSION_BEAN_INTERFACE = "javax.ejb.SessionBean";

    static final String ENTITY_BEAN_INTERFACE = "javax.ejb.EntityBean";

    static final String MESSAGE_DRIVEN_BEAN_INTERFACE = "javax.ejb.MessageDrivenBean";

    static final String EJB_ANNOTATION_NAME_ELEMENT = "name";

    static final String EJB_ANNOTATION_MAPPED_NAME_ELEMENT = "mappedName";

    static final String WLS_EJB_SERVER_REF = "weblogic.rmi.internal.BasicServerRef";

    static final String WLS_EJB_ACTIVABLE_SERVER_REF = "weblogic.rmi.internal.activation.ActivatableServerRef";
    
    static final String SPRING_SLSB_SUPPORT_CLASS =
        "org.springframework.ejb.support.AbstractStatelessSessionBean";

    static final String SPRING_SFSB_SUPPORT_CLASS =
        "org.springframework.ejb.support.AbstractStatefulSessionBean";
    
    public static final String WLENTERPRISEBEAN_CLASSNAME ="weblogic.ejb20.interfaces.WLEnterpriseBean";
    
    public static final String WS_EJS_WRAPPER = "com.ibm.ejs.container.EJSWrapper";
    public static final String WS_EJS_HOME = "com.ibm.ejs.container.EJSHome";
}
