/*
 * Holds, per thread, a cookie map keyed by cookie name and a header map, which the
 * response-reflector callbacks fill before they are written to a real response. addCookie,
 * addHeader and deleteCookie do nothing until the matching map has been initialized or set.
 * cleanup clears both maps, so the next initialize call on that thread starts from a fresh map.
 * Subclasses supply the code that copies the collected maps into a concrete response object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashMap;
import java.util.Map;

public abstract class AAsyncCustomHttpResponseReflector implements IHttpResponseReflector{
    
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.AAsyncCustomHttpResponseReflector");

	public static final String ADRUM_BT = "ADRUM_BT";
    public static final String SET_COOKIE = "Set-Cookie";

    /**
     * Each request thread sees only the maps it set or initialized itself.
     */
    private ClearableThreadLocal<Map<String, RequestCookie>> cookies = new ClearableThreadLocal<Map<String, RequestCookie>>();
	private ClearableThreadLocal<Map<String, String>> headers = new ClearableThreadLocal<Map<String, String>>();

    public void setCookies(Map<String, RequestCookie> cookiesMap) {
        this.cookies.set(cookiesMap);
    }

    public Map<String, RequestCookie> getCookies() {
        return cookies.get();
    }

    public boolean isCookiesMapInitialized() {
        return getCookies() != null; 
    }
	
	public void cleanup() {
		cookies.remove();
		headers.remove();
	}

	public void initializeCookieAndHeaderMap() {
		initializeCookieMap();
		initializeHeaderMap();
	}

	public void initializeCookieMap() {
		// An existing map is kept, so calling this twice does not discard cookies already added.
		if(!isCookiesMapInitialized()) {
			logger.debug("Cookies Map getting initialized");
			setCookies(new HashMap<>());
		}
	}
	
	@Override
	public void deleteCookie(Object message, RequestCookie cookie) {
		// Only marks an already collected cookie, by setting its max age to zero. A cookie absent
		// from the map is ignored rather than added for deletion.
		if (isCookiesMapInitialized()
				&& getCookies().get(cookie.getName()) != null) {
			logger.debugParams("Marking for deletion Cookie = {}", new Object[]{cookie.getName()});
			getCookies().get(cookie.getName()).setMaxAge(0);			
		}
	}

	@Override
	public void addCookie(Object response, RequestCookie cookie) {
		if (isCookiesMapInitialized()) {
			// A later cookie with the same name replaces the earlier entry.
			getCookies().put(cookie.getName(), cookie);
			logger.debugParams("Added Cookie = {}", new Object[]{getCookies().get(cookie.getName())});			
		}
	}

	public void initializeHeaderMap() {
        if(!isHeadersInitialized()) {
            logger.debug("Header Map getting initialized");
			setHeaders(new HashMap<>());
        }
    }

	public boolean isHeadersInitialized() {
    	return getHeaders() != null;
    }

	public Map<String, String> getHeaders() {
		return this.headers.get();
	}

	public void setHeaders(Map<String, String> headerMap) {
		headers.set(headerMap);
	}
	
	@Override
	public void addHeader(Object response, String key, String value) {
		if(isHeadersInitialized()) {
			// Without an initialized map the header is silently dropped, and the same key
			// overwrites its previous value.
			getHeaders().put(key, value);
		}
	}

    @Override
    public int getNumberOfEumCookies(Object response) {
        if(isCookiesMapInitialized()) {
            Map<String,RequestCookie> cookieMap = getCookies();
            int count = 0;
            // Null names are skipped. For keys "ADRUM_BT1", "ADRUM_BT2" and "JSESSIONID" the count
            // is 2, and with no map the result is 0.
            for(String cookieName : cookieMap.keySet()){
                if(cookieName != null && cookieName.startsWith(ADRUM_BT)){
                    count++;
                }
            }
            return count;
        }
        
        return 0;
    }

    protected abstract void addCookiesToResponse(Map<String, RequestCookie> cookiesToAdd, Object response);

	protected abstract void addHeadersToResponse(Map<String, String> headersToAdd, Object response);

	
}
