package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Reads HTTP status codes from spray objects by reflection; failures give UNSET_ERROR_CODE instead
 * of an exception.
 */
public class StatusCodesUtil {

    private final static String ERROR_CLASS = "spray.http.StatusCodes";

    public static final int UNSET_ERROR_CODE = -1;

    /**
     * Attempts to extract the HTTP status code from a marshallable or response object
     *
     * @param logger the logger instance
     * @param potentialErrorObject the instance which might carry an ERROR_CLASS status
     * @return an integer which represents the error code, or UNSET_ERROR_CODE
     */
    public static int safeGetErrorCode(IADLogger logger, Object potentialErrorObject){
        if (potentialErrorObject == null) {
            logger.debug("potentialErrorObject is null");
            return UNSET_ERROR_CODE;
        }

        Object errorObject = null;

        // For an anonymous ToResponseMarshallable, the captured value field "value$1" is read;
        // when it is a tuple, its first element is taken as the status.
        if (potentialErrorObject.getClass().getName().contains("ToResponseMarshallable$$anon$")){
                errorObject = ReflectionUtility.getField(logger, potentialErrorObject, "value$1");
                if (errorObject != null && errorObject.getClass().getName().contains("Tuple")){
                    errorObject = ReflectionUtility.call(logger, errorObject, "_1");
                }
        }else if (potentialErrorObject.getClass().getName().contains("HttpResponse")){
            // Any class whose name contains HttpResponse is read through its status() accessor.
            errorObject = ReflectionUtility.call(logger, potentialErrorObject, "status");
        }

        // Only objects whose class name contains spray.http.StatusCodes are read; anything else,
        // including null, gives -1.
        if(errorObject != null && errorObject.getClass().getName().contains(ERROR_CLASS)){
            int errorCode = UNSET_ERROR_CODE;
            try{
                errorCode = getErrorCode(logger, errorObject);
            }catch(ReflectionException e){
                // A cached reflection failure is not logged again, which keeps repeated failures
                // from flooding the log.
                if(!e.isCached()){
                    logger.error("Error occurred in fetching HTTP error code", e);
                }
            }
            return errorCode;
        }else{
            if(logger.isDebugEnabled()){
                logger.debug("Argument is not of expected type: " + ERROR_CLASS);
            }
            return UNSET_ERROR_CODE;
        }
    }

    /**
     * Reads the int value of the supplied status code object via reflection
     */
    private static int getErrorCode(IADLogger logger, Object potentialServerError) throws ReflectionException {
        // intValue is called by reflection and cast to Integer; a null result maps to -1.
        Integer errorCode = (Integer) ReflectionUtility.call(logger, potentialServerError, "intValue");
        if(errorCode == null) {
            logger.debug("errorCode is null");
            return UNSET_ERROR_CODE;
        }
        return errorCode;
    }
}
