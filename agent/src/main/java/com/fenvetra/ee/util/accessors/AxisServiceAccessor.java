/*
 * Reads a service's name as a String from an object passed as Object. Objects implementing
 * IAxisService are called directly; any other object has getName invoked by reflection. Failures
 * produce an empty string. The accessor is a lazily created shared instance.
 */
package com.fenvetra.ee.util.accessors;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IAxisService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

public class AxisServiceAccessor extends BaseAccessor<IAxisService> {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AxisServiceAccessor");
    public static final String SERVICE_GET_NAME = "getName";
    /**
     * Singleton instance
     */
    private static AxisServiceAccessor instance;

    /**
     * Singleton access method (public, no synchronization
     *
     * @return an instance of this Singleton
     */
    public static AxisServiceAccessor getInstance() {
        if (instance == null) {
            // Creation happens only in the synchronized helper, which checks the field again so
            // concurrent first calls do not construct two accessors.
            getInstanceSync();
        }
        return instance;
    }

    /**
     * Singleton access method (private, synchronized)
     *
     * @return an instance of this Singleton
     */
    private synchronized static AxisServiceAccessor getInstanceSync() {
        if (instance == null) {
            instance = new AxisServiceAccessor();
        }
        return instance;
    }

    private AxisServiceAccessor() {
        super(IAxisService.class);
    }

    public String getWebServiceName(Object axisService) {
        try {
            // A null axisService fails with NullPointerException inside doesImplement, outside the
            // ReflectionException handler.
            if (doesImplement(axisService)) {
                String getNameObject = ((IAxisService)axisService).getName();
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("axisService %s is an IAxisService.  Returning getName() value %s",
                            axisService, getNameObject));
                }
                return getNameObject;
            }
            else {
                // T is inferred as String here, so a reflected getName that returns another type
                // fails with ClassCastException at this return, which the catch does not cover.
                return invokeMethodWithReflection(axisService, SERVICE_GET_NAME);
            }
        }
        catch(ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("error getting operation name" + e.getMessage(), e);
            }
        }
        return "";
    }

}
