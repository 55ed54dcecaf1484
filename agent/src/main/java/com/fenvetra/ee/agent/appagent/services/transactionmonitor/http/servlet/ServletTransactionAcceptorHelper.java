/*
 * Static helpers that recognise Spring MVC controller payloads and look up their bean ID through
 * BeanResolveInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.BeanResolveInterceptor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

class ServletTransactionAcceptorHelper
{
    /**
     * Checks run in order and stop at the first true result: the environment class name equals
     * AbstractController, then the invoked class implements the Controller interface, then it
     * carries a direct Controller annotation. getEnvClassName must be non-null, because equals is
     * called on it.
     */
    static boolean isSpringMvcController(ServletRequest servletRequest) {
        return servletRequest.getEnvClassName().equals("org.springframework.web.servlet.mvc.AbstractController") ||
                AgentReflectionUtility.implementsInterface(servletRequest.getInvokedObjectClass(), "org.springframework.web.servlet.mvc.Controller") ||
                ReflectionUtility.hasDirectAnnotation(servletRequest.getInvokedObjectClass(),
                        "org.springframework.stereotype.Controller");
    }
    /**
     * The debug flag keeps the log message from being built when debug is off; when it is on,
     * getBeanID is called twice for the same class name.
     */
    static String getSpringMvcBeanId(ServletRequest servletRequest, IADLogger logger, boolean debug) {

        if (debug) {
            logger.debug("Spring MVC payload [" + servletRequest.getInvokedObjectClassName() + "] , getting bean ID mappings ["
                    + BeanResolveInterceptor.getBeanID(servletRequest.getInvokedObjectClassName()));
        }
        return BeanResolveInterceptor.getBeanID(servletRequest.getInvokedObjectClassName());
    }
}
