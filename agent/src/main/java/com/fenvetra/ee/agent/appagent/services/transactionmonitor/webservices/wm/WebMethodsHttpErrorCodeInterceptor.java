/*
 * Provides the webMethods-specific steps for the shared HTTP error-code interceptor base class.
 * The status code is read by reflection from the first intercepted argument. The request object is
 * extracted through the injected WebMethodsUtils. The URI extractor and error-code reporter are
 * handed unchanged to the base constructor. The interceptor id, name and description key are fixed
 * constants resolved when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebMethodsHttpErrorCodeInterceptor extends AHttpErrorCodeInterceptor {
	private static final String INTERCEPTOR = "WebMethodsHttpErrorCodeInterceptor";
    /** The global interceptor id. */
    private static final int ID = FastInterceptorClassRegistry.Id.WebMethodsHttpErrorCodeInterceptor.ordinal();

    /** Our name. */
    private static final String NAME = "com.fenvetra.WebMethodsHttpErrorCodeInterceptor";

    /** Our description key. */
    private static final String DESC = "diag.tx." + INTERCEPTOR;

    /** Our logger. */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm." + INTERCEPTOR);
    /**
     * Helper used only by getRequest to pull the HTTP request out of the intercepted arguments.
     */
    private final WebMethodsUtils reflectorUtils;

    @Inject
	public WebMethodsHttpErrorCodeInterceptor(WebMethodsHttpURIExtractor uriExtractor, HTTPErrorCodeReporter httpErrorCodeReporter,
			WebMethodsUtils reflectorUtils) {
		super(uriExtractor, httpErrorCodeReporter);
		this.reflectorUtils = reflectorUtils;
	}

    @Override
	protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        // Walks the property path gResponse.response.stat on the first argument, so paramValues
        // must hold at least one element.
        Object code = ReflectionUtility.invokeSimpleGetterRecursiveWithString(paramValues[0], "gResponse.response.stat");
        if(code == null) {
        	logger.debug("Status code is null in response");
        	// -1 stands for "no status available" when the lookup yields null.
        	return -1;
        }
        // The value is expected to be an Integer; any other type would throw ClassCastException
        // here.
        return ((Integer)code).intValue();
	}

	@Override
	protected Object getRequest(Object invokedObject, Object[] paramValues) {
		return reflectorUtils.getHttpRequest(logger, paramValues);
	}

	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESC;
	}
}
