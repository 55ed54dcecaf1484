/*
 * Decorates calls of the Apache commons HTTP client. It gives the base decorator an
 * ApacheHTTPReflector for writing headers, a new TransactionCorrelatorInstance, and the host
 * details of the outgoing call. Host, port and scheme are read by reflection from the invoked
 * object's host configuration. Path and query come from the first argument, which
 * getHttpRequestObjectToDecorate also returns as the object to decorate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApacheHTTPTransactionDecorator extends AApacheHTTPTransactionDecorator
{
	/**
	 * One logger, shared by this class and the reflector it creates.
	 */
	private static final IADLogger	logger						= ADLoggerFactory
																		.getLogger("com.fenvetra.tm.ws.http.ApacheHTTPTransactionDecorator");
	private static final int		ID							= FastInterceptorClassRegistry.Id.ApacheHTTPTransactionDecorator
																		.ordinal();
	private static final String		NAME						= "com.fenvetra.ApacheHTTPTransactionDecorator";
	private static final String		DESCRIPTION					= "exit.http.ApacheHTTP";

	@Inject
	public ApacheHTTPTransactionDecorator(SensitiveDataScrubber sensitiveDataScrubber)
	{
		// The reflector and correlator are built here, one pair per decorator; only the scrubber
		// comes from injection.
		super(new ApacheHTTPReflector(logger), new TransactionCorrelatorInstance(), sensitiveDataScrubber);
	}

	@Override
	protected IADLogger getLogger()
	{
		return logger;
	}

	protected Object getHttpRequestObjectToDecorate(Object[] paramValues)
	{
		// Requires at least one parameter value; the first one is taken as the request.
		return paramValues[0];
	}

	@Override
	protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName,
			Object[] paramValues)
	{
		HTTPHost hostNPort = null;
		try
		{
			// get the url using method invocations
			// if they throw exceptions, the url would be null
			Object httpMethodDirector = invokedObject;
			Object hostConfiguration = ReflectionUtility.invokeSimpleGetter(httpMethodDirector,
					"getHostConfiguration");
			Object protocol = null;
			// Protocol and scheme are optional: a missing host configuration or protocol leaves
			// scheme null instead of ending the extraction.
			if (hostConfiguration != null)
			{
				protocol = ReflectionUtility.invokeSimpleGetter(hostConfiguration, "getProtocol");
			}
			String scheme = null;
			if (protocol != null)
			{
				scheme = (String) ReflectionUtility.invokeSimpleGetter(protocol, "getScheme");
			}
			String host = (String) ReflectionUtility.invokeSimpleGetter(hostConfiguration, "getHost");
			// The port getter's result is turned into text and parsed back, so a boxed Integer
			// 8080 becomes "8080" and then 8080.
			int port = Integer.parseInt(String.valueOf((Object) ReflectionUtility.invokeSimpleGetter(hostConfiguration,
					"getPort")));
			// Path and query are read from the first argument, the same object that
			// getHttpRequestObjectToDecorate returns.
			Object httpMethod = paramValues[0];
			String urlPath = (String) ReflectionUtility.invokeSimpleGetter(httpMethod, "getPath");
			String query = (String) ReflectionUtility.invokeSimpleGetter(httpMethod, "getQueryString");

			hostNPort = new HTTPHost(scheme, host, port, urlPath, query);
		}
		catch (ReflectionException e)
		{
			// Logged unless isCached() is true; either way hostNPort stays null and null is
			// returned.
			if (!e.isCached())
			{
				logger.error("Error in extracting host and port info for Apache commons http client", e);
			}
		}
		return hostNPort;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public String getDescription()
	{
		return DESCRIPTION;
	}

	@Override
	public int getInterceptorId()
	{
		return ID;
	}
}
