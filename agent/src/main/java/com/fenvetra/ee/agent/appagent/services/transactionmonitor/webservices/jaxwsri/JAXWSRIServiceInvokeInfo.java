/*
 * Reads the service name, operation name and endpoint URL of a JAX-WS RI call by reflection. The
 * invoked object is treated as the stub, and the second argument is an object whose getName gives
 * the operation. Method handles are cached in static volatile fields shared by all instances. A
 * static flag per value switches that lookup off for every instance after its first failure.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.lang.reflect.Method;

public class JAXWSRIServiceInvokeInfo extends AWebServiceInvokeInfo {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JAXWSRIServiceInvokeInfo");
    /**
     * The single argument passed to the request context's get method: the standard JAX-WS key for
     * the endpoint address.
     */
    private static final Object[] GET_REQUEST_CONTEXT_PARAM = new Object[]{"javax.xml.ws.service.endpoint.address"};

    private Object method = null;
    private Object stub = null;

    private static volatile boolean serviceName = true;
    private static volatile boolean operationName = true;
    private static volatile boolean serviceUrl = true;

    private static volatile Method getServiceName;
    private static volatile Method getRequestContext;
    private static volatile Method get;

    protected JAXWSRIServiceInvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        super(invokedObject, className, methodName, paramValues);

        // The constructor requires at least two arguments; index 1 is kept as the operation source
        // and the invoked object as the stub.
        method = paramValues[1];
        stub = invokedObject;

        // Debug logging calls all three getters at construction, so a failure there already
        // disables that lookup for later instances.
        if (logger.isDebugEnabled()) {
            logger.debug("JAX WS RI ::  Service Name :" + getWebServiceName() + ": Operation Name :" + getOperationName() + ": Service URL :" + getServiceURL());
        }
    }

    @Override
    public String getWebServiceName() {
        if (serviceName) {
            try {
                // The handle is found on the first stub's superclass and then reused for every
                // later stub. If two threads race, both look it up and store an equivalent Method.
                if (getServiceName == null) {
                    Method m = stub.getClass().getSuperclass().getDeclaredMethod("getServiceName", Types.EMPTY_CLASS_ARRAY);
                    m.setAccessible(true);
                    getServiceName = m;
                }

                // The returned service QName is turned into a plain name string by QNameUtil.
                return QNameUtil.getName(getServiceName.invoke(stub, Types.EMPTY_OBJECT_ARRAY));

            } catch (Throwable e) {
                logger.error("Error in getting service name from " + stub.getClass(), e);
                // Any Throwable clears the shared flag, so later calls on all instances return
                // null without retrying or logging again.
                serviceName = false;
                return null;
            }

        }
        return null;
    }

    @Override
    public String getServiceURL() {
        if (serviceUrl) {
            try {
                if (getRequestContext == null) {
                    Method m = stub.getClass().getSuperclass().getDeclaredMethod("getRequestContext", Types.EMPTY_CLASS_ARRAY);
                    m.setAccessible(true);
                    getRequestContext = m;
                }

                // The request context is fetched fresh on each call; only the Method handles are
                // cached.
                Object reqContextMapView = getRequestContext.invoke(stub, Types.EMPTY_OBJECT_ARRAY);

                if (get == null) {
                    // The get method is looked up as declared on the map view's runtime class,
                    // with a single Object parameter.
                    Method m = reqContextMapView.getClass().getDeclaredMethod("get", Types.OBJECT_CLASS_ARRAY);
                    m.setAccessible(true);
                    get = m;
                }

                // A non-String value makes the cast throw; that is caught below and disables URL
                // lookups.
                return (String) get.invoke(reqContextMapView, GET_REQUEST_CONTEXT_PARAM);


            } catch (Throwable e) {
                logger.error("Error in getting service url " + stub.getClass(), e);
                serviceUrl = false;
                return null;
            }
        }
        return null;

    }

    @Override
    public String getOperationName() {
        if (operationName) {
            try {
                return (String) ReflectionUtility.invokeSimpleGetter(method, "getName");
            } catch (ReflectionException e) {

                // Exceptions flagged as cached are not logged again, but the operation lookup is
                // still switched off.
                if (!e.isCached()) {
                    logger.error("Error in getting operation name " + stub.getClass(), e);
                }
                operationName = false;
                return null;
            }
        }
        return null;
    }
}
