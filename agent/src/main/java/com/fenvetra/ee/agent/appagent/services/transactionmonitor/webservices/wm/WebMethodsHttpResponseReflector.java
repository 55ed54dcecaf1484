/*
 * Writes to and inspects a webMethods HTTP response object through reflection. addCookie encodes
 * the cookie and passes it to addHeader, which adds a field to the response's header object.
 * getNumberOfEumCookies scans the raw header list and counts Set-Cookie entries whose value starts
 * with "ADRUM". Reflection failures are logged at debug level only when the exception is not
 * marked cached, and no method throws them on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebMethodsHttpResponseReflector extends ResponseReflector {
	/** Our logger. */
    private final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.tm.ws.http.WebMethodsHttpResponseReflector");

	@Inject
	public WebMethodsHttpResponseReflector() {

	}

	@Override
	public void addCookie(Object response, RequestCookie cookie) {
		String cookieString = CookieUtility.encode(cookie);
		// Shares addHeader's failure handling, so a cookie can be dropped silently with only a
		// debug log.
		addHeader(response, "Set-Cookie", cookieString);

	}

	@Override
	public int getNumberOfEumCookies(Object response) {
		// Follows getHeader, then attrs, then list; each element is read below through its attr
		// and val fields.
		Object[] headerList = (Object[]) ReflectionUtility.invokeSimpleGetterRecursiveWithString(
				response, "getHeader.attrs.list");

		if (headerList == null) {
			logger.debug("Unable to retrieve header list from response");
			// Zero is returned when the list cannot be read, indistinguishable from a response
			// with no matching cookies.
			return 0;
		}
		int numOfEumCookies = 0;

		for (Object header : headerList) {

			if (header == null)
				continue;
			String key = null;
			try {
				key = (String) ReflectionUtility.getField(header, "attr");
			} catch (ReflectionException e) {
				if (!e.isCached()) {
					logger.debug("Error in fetching key from header", e);
				}
			}
			// Only entries whose attr field matches "Set-Cookie" have their value inspected.
			if (StringOperations.eqOrNull(key, "Set-Cookie")) {
				String val = null;

				try {
					val = (String) ReflectionUtility.getField(header, "val");
				} catch (ReflectionException e) {
					if (!e.isCached()) {
						logger.debug("Error in fetching value from header", e);
					}

				}

				// For example, a header "Set-Cookie: ADRUM_BT=..." is counted, but
				// "JSESSIONID=..." is not.
				if (StringOperations.startsWith(val, "ADRUM")) {
					numOfEumCookies++;

				}
			}
		}
		return numOfEumCookies;
	}

	@Override
	public void addHeader(Object response, String name, String value) {
		Object httpHeader = null;
		
		try {
			// A failed fetch leaves httpHeader null, which the check below treats the same as a
			// null result.
			httpHeader = ReflectionUtility.invokeSimpleGetter(response, "getHeader");
		} catch (ReflectionException e) {
			if (!e.isCached()) {
                logger.debug("Error in fetching http header from response", e);
            }
		}
		if(httpHeader == null) {
			logger.debug("Http header is null");
			return;		
		}
		
		try {
			// Calls addField(String, String) on the header object; an error is logged and the
			// field is not added.
			ReflectionUtility.invokeMethod(httpHeader, "addField", Types.STRING_STRING_CLASS_ARRAY, new Object[]{name, value});
		} catch (ReflectionException e) {
			if (!e.isCached()) {
                logger.debug("Error in adding new field to http header", e);
            }
		}	
	}
}
