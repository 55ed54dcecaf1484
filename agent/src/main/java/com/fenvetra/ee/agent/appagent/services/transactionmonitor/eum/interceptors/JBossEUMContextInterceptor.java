/*
 * Finds the servlet request and response for EUM context setup from the first intercepted
 * argument. It reflectively reads that argument's attachments map and looks for the entry whose
 * key resolves, through a getter chain, to the Undertow ServletRequestContext class name. It then
 * reads the request and response from that entry's value. It overrides the base class's
 * getRequestAndResponse, and the other members give the registry id, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Initializes the EUM context from the Undertow servlet request context found in the exchange attachments
 */
@Singleton
public class JBossEUMContextInterceptor extends AEUMContextInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.eum.JBossEUMContextInterceptor");
    private static final String SERVLET_REQUEST_CONTEXT = "io.undertow.servlet.handlers.ServletRequestContext";
    private static final String ATTACHMENT = "attachments";
    /**
     * These are getter-chain expressions passed to the reflection utility and resolved against
     * attachment keys and values, not method names called directly.
     */
    private static final String VALUE_CLASS = "valueClass.getName()";
    private static final String REQUEST_METHOD = "getServletRequest()";
    private static final String RESPONSE_METHOD = "getServletResponse()";



    private static final String DESCRIPTION = "data.eum.CommonInitContext";
    private static final String NAME = "com.fenvetra.JBossEUMContextInterceptor";

    private static final int ID = FastInterceptorClassRegistry.Id.JBossEUMContextInitInterceptor.ordinal();


    @Inject
    public JBossEUMContextInterceptor(AsyncPayloadContextMap asyncPayloadContextMap)
    {
        super(asyncPayloadContextMap);
    }



    @Override
    protected Object[] getRequestAndResponse(Object[] interceptedMethodParams)
    {

        // Slot 0 holds the request and slot 1 the response. Either slot stays null when it is not
        // found, and the array is returned anyway.
        Object[] requestResponseObjects = new Object[2];

        Map<Object, Object> attachments = (Map)ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(interceptedMethodParams[0], ATTACHMENT);

        if (attachments != null && attachments.size()>0) {

            // The loop stops at the first matching key. Every non-matching entry before it writes
            // one debug line.
            for(Map.Entry entry: attachments.entrySet()){

                String keyValue = (String) ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(entry.getKey(), VALUE_CLASS);

                // A key whose chain cannot be resolved yields null, and the constant-first equals
                // then fails instead of throwing.
                if (SERVLET_REQUEST_CONTEXT.equals(keyValue)) {

                    requestResponseObjects[0] = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(entry.getValue(), REQUEST_METHOD);
                    requestResponseObjects[1] = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(entry.getValue(), RESPONSE_METHOD);
                    break;

                }
                else {
                    logger.debug("unable to get the " +SERVLET_REQUEST_CONTEXT);
                }
            }
        }
        else {
            logger.debug("unable to get the attachments from params ");
        }


        // This only logs, so the caller can receive an array with one or both entries null.
        if ((requestResponseObjects[0] == null ) || (requestResponseObjects[1] == null ))
            logger.debug("Unable to get request or response object ");


        return requestResponseObjects;
    }




    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription(){
        return DESCRIPTION;
    }
}
