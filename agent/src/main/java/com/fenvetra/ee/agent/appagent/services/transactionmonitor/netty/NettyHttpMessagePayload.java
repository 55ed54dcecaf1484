package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

/**
 * <p>
 * Wrapper object for Netty HTTP Message. Interface to several utility functions.
 */
public class NettyHttpMessagePayload extends ServletRequest {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http..NettyHttpMessagePayload");
	private Map<String, String> headers;
	private ANettyHttpRequestReflector nettyRequestReflector = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest#init(java.lang.Object,
	 * java.lang.Object, java.lang.String, IHttpRequestReflector, IHttpResponseReflector)
	 */
	@Override
	public ServletRequest init(Object request, Object context, String contextPath, IHttpRequestReflector requestReflector, IHttpResponseReflector responseReflector) {
		ServletRequest servletRequest = super.init(request, context, contextPath, requestReflector, responseReflector);
		// The cast assumes every reflector passed to this payload is an
		// ANettyHttpRequestReflector. Any other type throws ClassCastException.
		nettyRequestReflector = (ANettyHttpRequestReflector) requestReflector;
		return servletRequest;
	}
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest#reset()
	 */
	@Override
	public void reset() {
		// Clears the cached header map but keeps the map instance, so getHeaders reloads it on the
		// next request.
		if (this.headers != null) {
			this.headers.clear();
		}
		
		super.reset();
	}
	
	/*
         * (non-Javadoc)
         * 
         * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest#getUri()
         */
        @Override
        public String getUri() {
		// Netty includes the query string in the URI, so it is stripped here.
        	int index = -1;
        	// The URI is cached after the first lookup and reused until reset. For example,
        	// "/a/b?x=1" is stored as "/a/b".
        	if (this.uri == null) {
        		uri = nettyRequestReflector.getURI(requestObject);
        		if(uri != null && (index = uri.indexOf("?")) != -1){
        			uri = uri.substring(0, index);
        		}
        	}
        	return this.uri;
        }

	/**
	 * <p>
	 * Get a http header by name.
	 * 
	 * @param key
	 *            key to get value for
	 * @return value
	 */
	@Override
	public String getHeader(String key) {
		// Lookups use the key as given, so case sensitivity depends on the map the reflector
		// returns.
		return getHeaders().get(key);
	}
	
	private Map<String, String> getHeaders() {
		// An empty map is treated the same as not loaded. A request with no headers therefore
		// reloads them through the reflector on every call.
		if (this.headers == null || this.headers.isEmpty()) {
			this.headers = nettyRequestReflector.getHeaderMap(logger, requestObject);
		}

		return this.headers;
	}
}
