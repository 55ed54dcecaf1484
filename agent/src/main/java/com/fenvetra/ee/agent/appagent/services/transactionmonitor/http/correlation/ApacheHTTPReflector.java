/*
 * Writes correlation and trace-context headers onto an HTTP request object by reflection. It calls
 * the object's removeRequestHeader(String) and addRequestHeader(String, String) methods by name,
 * so the target needs both methods. Each public setter first removes the header and then adds the
 * new value. A null target is only logged at debug level, and a ReflectionException from either
 * step is caught rather than passed to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class ApacheHTTPReflector implements IApacheHTTPReflector
{
	private final IADLogger	logger;

	private static final String	REMOVE_REQUEST_HEADER_METHOD_NAME	= "removeRequestHeader";
	/**
	 * Parameter types passed with the method name so the reflective lookup finds the single-String
	 * overload.
	 */
	private static final Class[]	REMOVE_REQUEST_HEADER_PARAMS	= new Class[] { String.class };

	private static final String	ADD_REQUEST_HEADER_METHOD_NAME		= "addRequestHeader";
	private static final Class[]	ADD_REQUEST_HEADER_PARAMS		= new Class[] { String.class, String.class };

	public ApacheHTTPReflector(IADLogger logger)
	{
		this.logger = logger;
	}

	/**
	 * The remove step runs before the add so that a request already carrying the header ends up
	 * with the new value rather than two copies, provided the target's remove drops the existing
	 * one.
	 */
	public void setCorrelationHeader(Object httpObjectToDecorate, String correlationHeader)
	{
		// remove the existing header, if any
		removeExistingCorrelationHeader(httpObjectToDecorate);

		// add the correlation header
		addCorrelationHeader(httpObjectToDecorate, correlationHeader);
	}

	public void setTraceparentHeader(Object httpObjectToDecorate, String traceparentHeader)
	{
		// remove the existing header, if any
		removeExistingTraceparentHeader(httpObjectToDecorate);

		// add the traceparent header
		addTraceparentHeader(httpObjectToDecorate, traceparentHeader);
	}

	public void setTracestateHeader(Object httpObjectToDecorate, String tracestateHeader)
	{
		// remove the existing header, if any
		removeExistingTracestateHeader(httpObjectToDecorate);

		// add the tracestate header
		addTracestateHeader(httpObjectToDecorate, tracestateHeader);
	}

	private void removeExistingCorrelationHeader(Object httpEntity)
	{
		// The header to remove comes from CorrelationHeader, while addCorrelationHeader uses a
		// literal name; both must name the same header for the replace to work.
		removeExistingHeader(httpEntity, CorrelationHeader.getCorrelationHeaderObjectArray());
	}

	private void removeExistingTraceparentHeader(Object httpEntity)
	{
		removeExistingHeader(httpEntity, TraceContext.TRACEPARENT_HEADER_OBJECT_ARRAY);
	}

	private void removeExistingTracestateHeader(Object httpEntity)
	{
		removeExistingHeader(httpEntity, TraceContext.TRACESTATE_HEADER_OBJECT_ARRAY);
	}


    /**
     * Shared by the three remove paths. headerObjectArray becomes the argument array of
     * removeRequestHeader, so it must hold exactly one String.
     */
    private void removeExistingHeader(Object httpEntity, Object[] headerObjectArray)
    {
        if (httpEntity == null)
        {
            logger.debug("HttpMethod is null!");
            return;
        }

        try
		{
			ReflectionUtility.invokeMethod(httpEntity, REMOVE_REQUEST_HEADER_METHOD_NAME, REMOVE_REQUEST_HEADER_PARAMS,
                    headerObjectArray);
		}
		catch (ReflectionException e)
		{
			// Only exceptions whose isCached() is false are logged. In both cases the exception is
			// swallowed, and the caller's add step still runs.
			if (!e.isCached())
			{
				logger.warn("Error removing existing HTTP header " + e.getMessage(), e.getCause());
			}
		}
    }

	private void addCorrelationHeader(Object httpEntity, String correlationHeader)
	{
       // This literal must match the name held in CorrelationHeader's array, or the old header
       // survives the remove step.
       addHeader(httpEntity, "singularityheader", correlationHeader);
    }

    private void addTraceparentHeader(Object httpEntity, String traceparentHeader)
    {
       addHeader(httpEntity, "traceparent", traceparentHeader);
    }

    private void addTracestateHeader(Object httpEntity, String tracestateHeader)
    {
       addHeader(httpEntity, "tracestate", tracestateHeader);
    }


	/**
	 * A null target is logged at debug level and skipped. With a non-null target, headerName and
	 * header become the two String arguments of addRequestHeader, in that order.
	 */
	private void addHeader(Object httpEntity, String headerName, String header)
	{
		if (httpEntity == null)
		{
			logger.debug("HttpMethod is null!");
			return;
		}

		try
		{
			ReflectionUtility.invokeMethod(httpEntity, ADD_REQUEST_HEADER_METHOD_NAME, ADD_REQUEST_HEADER_PARAMS,
					new Object[] { headerName, header });
		}
		catch (ReflectionException e)
		{
			if (!e.isCached())
			{
				logger.warn("Error adding HTTP header with name [" + headerName + "]" + e.getMessage(), e.getCause());
			}
		}
	}
}
