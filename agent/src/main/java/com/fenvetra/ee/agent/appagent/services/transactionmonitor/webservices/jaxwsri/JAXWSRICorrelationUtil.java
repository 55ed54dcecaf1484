package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JAXWSRICorrelationUtil {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.SoapCorrelation.JAXWSRICorrelationUtil");

	@Inject
	public JAXWSRICorrelationUtil() {
		//do nothing
	}

	/**
	 * Reads a header value from the header list of a JAX-WS RI message context.
	 *
	 * @param messageContext the message context, may be null
	 * @param header the local name of the header to look for
	 * @return the header's string content, or null if it cannot be read
	 */
	public String readHeaderValueFromMessageContext(Object messageContext, String header) {

		if (null == messageContext) {
			logger.debug("JAXWSRI Message context is null, therefore cannot read the header");
			return null;
		}
		try {
			// retrieve the header list from the message context
			Object headerList = ReflectionUtility.invokeMethod(messageContext, JAXWSRIConstants.GET_HEADER_LIST);
			if (null == headerList) {
				logger.debug("Header list for JAXWSRI message context is null, therefore cannot read header.");
				return null;
			}
			// The header list is assumed to be a java.util.List; any other type throws
			// ClassCastException, which the catch below does not handle.
			Iterator iterator = ((List) headerList).iterator();

			// iterate through the header list looking for the requested header
			while (iterator.hasNext()) {
				Object nextHeaderObject = iterator.next();
				// A header whose local part is null throws NullPointerException here, and the
				// catch below does not handle it.
				String localName = (String) ReflectionUtility.invokeMethod(nextHeaderObject, JAXWSRIConstants.GET_LOCAL_PART);
				// The first header with a matching local name wins; later duplicates are ignored.
				if (localName.equals(header)) {
				
					String value = (String) ReflectionUtility.invokeMethod(nextHeaderObject, JAXWSRIConstants.GET_STRING_CONTENT);
					logger.debugParams("Header value is {}.", new Object[]{value});
					return value;
				}
			}

			logger.debugParams("{} is not present in the header list of JAXWSRI message context", new Object[]{header});
		} catch (ReflectionException e) {
			// Only the first occurrence of a reflection failure is logged, so a failure that
			// repeats on every message does not flood the log.
			if (!e.isCached()) {
				logger.debug("Reflection exception when looking for required header from soap envelope", e);
			}
		}

		return null;
	}
}
