/*
 * Reads the name of an operation object that callers hold only as a plain Object. If the object
 * implements IAxisOperation, the name comes from a direct interface call; otherwise getName is
 * looked up and invoked by reflection through BaseAccessor. One shared instance is built lazily by
 * getInstance.
 */
package com.fenvetra.ee.util.accessors;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IAxisOperation;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

/**
 * Accessor for objects that has the getName() method
 *
 */
public class AxisOperationAccessor extends BaseAccessor<IAxisOperation>  {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AxisServiceAccessor");
    public static final String OPERATION_GET_NAME = "getName";

    /**
     * Singleton instance
     */
    private static AxisOperationAccessor instance;

    /**
     * Singleton access method (public, no synchronization
     *
     * @return an instance of this Singleton
     */
    public static AxisOperationAccessor getInstance() {
        if (instance == null) {
            // The synchronized helper checks instance again under the class lock, so callers
            // racing on first use end up with one object. Its return value is ignored because the
            // field is read below.
            getInstanceSync();
        }
        return instance;
    }

    /**
     * Singleton access method (private, synchronized)
     *
     * @return an instance of this Singleton
     */
    private synchronized static AxisOperationAccessor getInstanceSync() {
        if (instance == null) {
            instance = new AxisOperationAccessor();
        }
        return instance;
    }

    private AxisOperationAccessor() {
        super(IAxisOperation.class);
    }

    public Object getOperationName(Object axisOperation) {
        try {
            // doesImplement calls getClass on the argument, so a null axisOperation throws
            // NullPointerException here, and the catch below does not handle it.
            if (doesImplement(axisOperation)) {
                Object getNameObject = ((IAxisOperation)axisOperation).getName();
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("axisOperation %s is an IAxisOperation.  Returning getName() value %s",
                            axisOperation, getNameObject));
                }
                return getNameObject;
            }
            else {
                return invokeMethodWithReflection(axisOperation, OPERATION_GET_NAME);
            }
        }
        catch(ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("error getting operation name" + e.getMessage(), e);
            }
        }
        // Reached only after a ReflectionException, for example when no getName method exists. A
        // getName that returns null still yields null, not this empty string.
        return "";
    }

}
