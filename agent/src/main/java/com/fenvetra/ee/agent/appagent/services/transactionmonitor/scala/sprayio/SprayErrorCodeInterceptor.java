/*
 * Reports HTTP error status codes seen by an intercepted Spray method to the error monitor's HTTP
 * error-code helper. At method begin it examines the first argument; when a status code is found,
 * it reports that code together with the invoked object and a Spray URI extractor. At method end
 * it closes the error report. Begin always returns null, so no state passes from begin to end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SprayErrorCodeInterceptor extends AFastTrackedMethodInterceptor
{

    private static final String INTERCEPTOR = "SprayErrorcodeInterceptor";
    /**
     * The logger, name and description are all built from INTERCEPTOR.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);
    private static final String NAME = "com.fenvetra.scala." + INTERCEPTOR;
    private static final String DESCRIPTION = "diag.tx.scala.spray." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.SprayErrorCodeInterceptor.ordinal();
    /**
     * One shared extractor instance; the uriExtractor field of each interceptor refers to it.
     */
    public static final SprayURIExtractor SPRAY_URI_EXTRACTOR = new SprayURIExtractor();
    private final URIExtractor uriExtractor = SPRAY_URI_EXTRACTOR;

    private final ErrorMonitor errorMonitor;

    @Inject
    public SprayErrorCodeInterceptor(final ErrorMonitor errorMonitor)
    {
        this.errorMonitor = errorMonitor;
    }


    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // Null or empty parameter arrays are logged at debug level and skipped without reporting.
        if (paramValues == null)
        {
            logger.debug("paramValues is null");
            return null;
        }

        if (paramValues.length == 0)
        {
            logger.debug("paramValues.length == 0");
            return null;
        }

        Object potentialErrorObject = paramValues[0];
        // A result of -1 means no error code was found in the first argument, and nothing is
        // reported.
        int errorCode = StatusCodesUtil.safeGetErrorCode(logger, potentialErrorObject);

        if (errorCode == -1)
        {
            logger.debug("No error code detected");
            return null;
        }


        this.getErrorCodeInterceptorHelper().reportHTTPErrorCode(errorCode, invokedObject, uriExtractor);

        return null;
    }


    /**
     * Runs after every intercepted call, including calls where begin returned early without
     * reporting.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        this.getErrorCodeInterceptorHelper().closeErrorReport();
    }

    /**
     * Fetches the helper from the error monitor on every call instead of caching it.
     */
    public HTTPErrorCodeReporter getErrorCodeInterceptorHelper()
    {
        return this.errorMonitor.getErrorCodeInterceptorHelper();
    }

    /**
     * Must stay true because method begin reads paramValues[0].
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    /**
     * Must stay true so that the error report is closed at method end.
     */
    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }


    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }
}
