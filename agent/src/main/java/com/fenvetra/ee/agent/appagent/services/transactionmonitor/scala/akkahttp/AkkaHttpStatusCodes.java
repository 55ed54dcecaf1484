package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Reads Akka HTTP status codes through reflection instead of resolved classes.
 */
public class AkkaHttpStatusCodes {
    private static final String ERROR_CLASS = "akka.http.scaladsl.model.StatusCodes";
    /**
     * Sentinel for "no code found"; any caller must check for it before treating the result as an
     * HTTP status.
     */
    protected static final int UNSET_ERROR_CODE = -1;

    /**
     * Retrieve the error code from the passed potentialErrorObject, checking the expected class
     *
     * @param logger logger used for diagnostics
     * @param potentialErrorObject The object that is believed to carry an Akka HTTP status code
     * @return the status code, or {@link #UNSET_ERROR_CODE} if none could be read
     */
    public static int safeGetErrorCode(IADLogger logger, Object potentialErrorObject) {
        if (potentialErrorObject == null) {
            logger.debug("potentialErrorObject is null");
            return UNSET_ERROR_CODE;
        }

        Object errorObject = null;

        // The classes below are all anonymous, however their class names indicate their intent
        if (potentialErrorObject.getClass().getName().contains("ToResponseMarshallable$$anon$")) {
            errorObject = ReflectionUtility.getField(logger, potentialErrorObject, "_value$1");

            if (errorObject != null) {
                // For a tuple, the first element is taken as the status; for an HttpResponse, its
                // status is read instead.
                if (errorObject.getClass().getName().contains("Tuple")) {
                    errorObject = ReflectionUtility.call(logger, errorObject, "_1");
                } else if (errorObject.getClass().getName().contains("HttpResponse")) {
                    errorObject = ReflectionUtility.call(logger, errorObject, "status");
                }
            }
        }


        // Any other shape, including a failed field read, falls through to UNSET_ERROR_CODE.
        if (errorObject != null && errorObject.getClass().getName().contains(ERROR_CLASS)) {
            int errorCode = UNSET_ERROR_CODE;
            try {
                errorCode = getErrorCode(logger, errorObject);
            } catch (ReflectionException e) {
                // Cached reflection failures are not logged again, which keeps repeated errors on
                // every call out of the log.
                if (!e.isCached()) {
                    logger.error("Error occurred in fetching HTTP error code", e);
                }
            }

            return errorCode;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Argument is not of expected type: " + ERROR_CLASS);
            }
            return UNSET_ERROR_CODE;
        }
    }

    private static int getErrorCode(IADLogger logger, Object potentialServerError) throws ReflectionException {
        // A null from the reflective call means the code could not be read, and it is mapped to
        // UNSET_ERROR_CODE.
        final Integer errorCode = (Integer) ReflectionUtility.call(logger, potentialServerError, "intValue");


        if (errorCode == null) {
            logger.debug("errorCode is null");
            return UNSET_ERROR_CODE;
        } else {
            return errorCode;
        }
    }
}
