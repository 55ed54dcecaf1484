/*
 * Names a Spring bean call as bean ID, a dot and the method name, taking the ID from the
 * BeanIDNamingScheme parent. Payloads that are annotated controller calls are handed to
 * AnnotatedControllerNamingHelper instead. Anonymous beans yield null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc.AnnotatedControllerPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BeanAndMethodNameNamingScheme extends BeanIDNamingScheme{
    private static IADLogger    logger                      = ADLoggerFactory.getLogger("com.fenvetra.BeanAndMethodNameNamingScheme");
    private static final String ANONYMOUS_BEANS_CHARACTER_HASH = "#";

    /**
     * Dagger builds this class through BeanAndMethodNameNamingScheme_Factory.
     */
    @Inject
    public BeanAndMethodNameNamingScheme() {
    }

    public static final String DOT_SEPARATOR = ".";

    @Override
    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
        // The payload must be a BasicMatchPointPayload; any other type throws ClassCastException.
        BasicMatchPointPayload payload = (BasicMatchPointPayload)matchPointPayload;
        MethodExecutionEnvironment methodEnv = payload.getMethodEnv();
        // The helper's result, even when it is null, is returned as is, so a controller call never
        // falls back to the bean ID naming below.
        if (payload instanceof AnnotatedControllerPayload){
            return AnnotatedControllerNamingHelper.getDiscoveredName(methodEnv);
        }
        StringBuilder sb = new StringBuilder();
        String beanID = super.getName(matchPointPayload, properties);

        // null the name , to allow other schemes to be used.

        if (beanID == null || beanID.contains(ANONYMOUS_BEANS_CHARACTER_HASH)){
            return null;
        }

        // For example, bean orderService and method placeOrder give "orderService.placeOrder".
        sb.append(beanID);
        sb.append(DOT_SEPARATOR);
        sb.append(methodEnv.getMethodName());

        if (logger.isDebugEnabled()){
            logger.debug("Name generated from bean and method name naming scheme ["+sb.toString()+"]");
        }
        if (sb.length() > 0){
            return sb.toString();
        }

        return null;

    }

}
