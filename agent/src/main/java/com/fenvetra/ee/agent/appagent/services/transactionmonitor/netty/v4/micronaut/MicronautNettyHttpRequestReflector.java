/*
 * Reads every header from a Micronaut request's Netty header object by reflection, for the Netty 4
 * request reflector it extends. populateHeaders calls getHeaders and lists names(). For each name
 * it then fetches getAll and stores the values joined into one comma-separated string.
 * Construction only hands the three dependencies to the parent.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MicronautNettyHttpRequestReflector extends NettyV4HttpRequestReflector {
    private static final IADLogger logger = 
	ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4.MicronautNettyHttpRequestReflector");

    @Inject
    public MicronautNettyHttpRequestReflector(TransactionMonitoringService tms,
	    					   NettyV4Utils nettyV4Utils,
	    					   NettyV4Version nettyV4Version) {
	super(tms, nettyV4Utils, nettyV4Version);
    }
    
    @Override
    protected void populateHeaders(Map<String, String> headerValuesMap, Object messageEvent) {
	
	try {
	    Object nettyHeaders = ReflectionUtility.invokeMethod(messageEvent, "getHeaders");
	    if (nettyHeaders == null) {
		logger.debugParams("Http headers are not present in request object {}", new Object[] {messageEvent});
		return;
	    }
	    Object headersObj = ReflectionUtility.invokeMethod(nettyHeaders, "names");
	    if (headersObj != null) {
		Set<String> headers = (Set<String>) headersObj;
		for (String header : headers) {
		    Object valuesObj = null;
		    // Caught for each header on its own, so one unreadable name skips only that entry. A
		    // null or failed getAll adds nothing for that name.
		    try {
			valuesObj = ReflectionUtility.invokeMethod(nettyHeaders, "getAll", new Class[] {CharSequence.class}, new Object[] {header});
		    } catch (ReflectionException e) {
			if (!e.isCached()) {
			    logger.debugParams("Could not retrieve header:{} from netty headers [{}]", new Object[] {header, e});
			}
		    }
		    
		    if (valuesObj != null) {
			List<String> values = (List<String>) valuesObj;
			String commaSepValues = StringOperations.convertToCommaSeparateString(values);
			// put replaces any value the caller's map already held under the same name.
			headerValuesMap.put(header, commaSepValues);
		    }
		}
	    }
	} catch (ReflectionException e) {
	    if (!e.isCached()) {
   	        logger.debugParams("Could not retrieve netty http headers from the request object {}", new Object[] {messageEvent});
	    }
	}
    }
}
