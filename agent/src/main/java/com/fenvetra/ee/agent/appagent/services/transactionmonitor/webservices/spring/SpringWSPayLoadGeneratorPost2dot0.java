package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * This class implements the interface to initialize the class responsible for extracting the class and operation name.
 * Request object differs for Spring REST services and method services.  
 * SpringWSRequestReflectorPost2dot0 extracts the service name and operation name.
 *
 */
public class SpringWSPayLoadGeneratorPost2dot0 implements ISOAPPayloadGenerator {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringWSPayLoadGeneratorPost2dot0");
	
	/* Class handling Spring REST requests */
	public static final String SPRING_WS_REST_SERVER_CLASS = "org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter";
	/**
	 * Returns null for missing arguments, and also for a REST call with fewer than three
	 * arguments. Otherwise it returns a reflector, even when extraction failed and its names are
	 * still null.
	 */
	@Override
	public IEndPointReflector getReflector(Object invokedObject,
			String className, String methodName, Object[] paramValues) {
		//Should not happen, but guarding anyway to be safe
		if (paramValues == null || paramValues.length == 0) {
			logger.debug("Error in retrieving the parameter values.");
		    return null;
	    }
		
		//If REST server then the third parameter is the handler object
		if (SPRING_WS_REST_SERVER_CLASS.equals(className)) {
			//If third parameter is missing then it should not happen anyway
			if (paramValues.length < 3) {
				logger.debug("Error in retrieving the parameter values.");
			    return null;
			}
			// For RequestMappingHandlerAdapter calls, the third argument holds the handler whose
			// method names the endpoint.
			Object handlerObject = paramValues[2];
			SpringWSRequestReflectorPost2dot0 reflector = new SpringWSRequestReflectorPost2dot0();
			reflector.extractRESTEndPointDetails(handlerObject);
			return reflector;	
		}
		//Otherwise the first parameter is the request object
		else {	
			Object requestObject = paramValues[0];
			SpringWSRequestReflectorPost2dot0 reflector = new SpringWSRequestReflectorPost2dot0();
			reflector.extractMethodEndPointDetails(requestObject);
			return reflector;
		}
	}
}
