/*
 * Names a Spring bean call by the bean ID that BeanResolveInterceptor holds for the invoked
 * object's runtime class name. It returns null when there is no invoked object or no ID is known.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.BeanResolveInterceptor;

import java.util.Map;

public class BeanIDNamingScheme extends ASpringBeanNamingScheme{
    @Override
    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
        BasicMatchPointPayload payload = (BasicMatchPointPayload)matchPointPayload;
        MethodExecutionEnvironment methodEnv = payload.getMethodEnv();

        if (methodEnv.getInvokedObject() != null){
          return getBeanID(methodEnv.getInvokedObject());
        }

        return null;
    }

    /**
     * The lookup key is the runtime class name, so a subclass or proxy class resolves under its
     * own name rather than its parent's.
     */
    private String getBeanID(Object springBean){
        String className = springBean.getClass().getName();

        return BeanResolveInterceptor.getBeanID(className);


    }
}
