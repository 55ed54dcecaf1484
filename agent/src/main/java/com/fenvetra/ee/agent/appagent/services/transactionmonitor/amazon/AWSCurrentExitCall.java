/*
 * Records one AWS client call for the shared exit-call machinery. The interceptor stores the
 * invoked client object, and the endpoint and service name are read from it by reflection on first
 * use and then cached. Backend identity resolution and the cache key both read these values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class AWSCurrentExitCall extends AGenericTypeCurrentExitCall {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.amazon.aws.AWSCurrentExitCall");

    private static final String AMAZON = "Amazon";
    private static final String SERVICE_NAME = "getServiceName";
    private static final String ENDPOINT = "endpoint";

    /**
     * Must be set through setClient before getEndpoint or getService runs; a null client makes
     * client.getClass() throw NullPointerException.
     */
    private Object client;
    private String serviceName;
    private String endpoint;

    public AWSCurrentExitCall(AFastTransactionExitPointInterceptor exitInterceptor) {
        super(exitInterceptor);
    }

    @Override
    public String getOldFashionedCacheKey(Object invokedObject) {
        return getEndpoint() + '.' + getService();
    }

    public void setClient(Object client) {
        this.client = client;
    }

    public String getEndpoint() {

        // A ReflectionException leaves endpoint null, so the next call tries the reflective read
        // again.
        if (endpoint == null) {
            try {
                endpoint = ReflectionUtility.getFieldFromSpecifiedClass(client.getClass(), client, ENDPOINT, true).toString();
            } catch (ReflectionException e) {
                if (logger.isDebugEnabled())
                    logger.debug("Could not extract endpoint URL", e);
            }
        }

        return endpoint;
    }

    public String getService() {
        if (serviceName == null) {
            try {
                // Calls the client's getServiceName getter; the result is cached only when the
                // call succeeds.
                serviceName = ReflectionUtility.invokeSimpleGetter(client, SERVICE_NAME).toString();
            } catch (ReflectionException e) {
                if (logger.isDebugEnabled())
                    logger.debug("Could not extract service name", e);
            }
        }
        return serviceName;
    }

    public String getVendor() {
        return AMAZON;
    }
}
