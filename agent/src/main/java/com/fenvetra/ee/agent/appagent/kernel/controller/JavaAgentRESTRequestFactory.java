/*
 * Builds a controller request object for each call type and wraps HTTP responses back into those
 * same request classes. Most binary responses go through getResponseObj, which builds the class
 * reflectively while the agent's class loader is the thread context loader, restores the previous
 * loader, and passes any piggyback object to every registered handler. There, failures are logged
 * and yield null instead of throwing. ResponseReadException warnings are capped at five until a
 * response is read successfully. Configuration requests advertise two features set in the
 * constructor, and the multi-app calls throw UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRESTRequestFactory;
import com.fenvetra.ee.agent.commonservices.IResponsePiggyBackObjectHandler;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.AppAgentConfigurationBinaryRequest;
import com.fenvetra.ee.rest.controller.request.AppAgentNodeNameRequest;
import com.fenvetra.ee.rest.controller.request.BTRegistrationBinaryRequest;
import com.fenvetra.ee.rest.controller.request.EventDataRequest;
import com.fenvetra.ee.rest.controller.request.FileUploadRequest;
import com.fenvetra.ee.rest.controller.request.MarkNodeHistoricalRequest;
import com.fenvetra.ee.rest.controller.request.MetricDataBinaryRequest;
import com.fenvetra.ee.rest.controller.request.MetricRegistrationRequest;
import com.fenvetra.ee.rest.controller.request.SnapshotDataBinaryRequest;
import com.fenvetra.ee.rest.controller.request.SystemAgentRegistrationRequest;
import com.fenvetra.ee.rest.controller.request.SystemAgentReregistrationRequest;
import com.fenvetra.ee.rest.controller.request.TopSummaryStatsBinaryRequest;
import com.fenvetra.ee.rest.controller.request.TransientEventDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.IAgentRequest;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentNodeNameRequest;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.rest.controller.request.spi.IEventDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.IFileUploadRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMetricDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMetricRegistrationRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMultiAppAppWideConfigurationRequest;
import com.fenvetra.ee.rest.controller.request.spi.ISnapshotDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.ISystemAgentRegistrationRequest;
import com.fenvetra.ee.rest.controller.request.spi.ISystemAgentReregistrationRequest;
import com.fenvetra.ee.rest.controller.request.spi.ITransientEventDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.controller.ITopSummaryStatsControllerRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class JavaAgentRESTRequestFactory implements IAgentRESTRequestFactory {

	/**
	 * A concurrent queue lets handlers register while another thread iterates in
	 * handlePiggyBackObject; its iterator is weakly consistent and never throws
	 * ConcurrentModificationException.
	 */
	private ConcurrentLinkedQueue<IResponsePiggyBackObjectHandler> piggyBackObjectHandlers = new ConcurrentLinkedQueue<IResponsePiggyBackObjectHandler>();

	private static final int BAD_RESPONSE_MAX_WARNINGS = 5;
	/**
	 * Counts ResponseReadExceptions since the last successfully read response; only the first five
	 * in that run are logged as warnings.
	 */
	private int numBadResponseWarningsIssued = 0;

	/**
	 * Filled only here; the same map instance is handed to every configuration request built by
	 * getAppAgentConfigurationRequest.
	 */
	private final Map<String, Boolean> agentSupportedFeatures = new HashMap<String, Boolean>();

	public JavaAgentRESTRequestFactory(){
		agentSupportedFeatures.put("backend-config-v2", Boolean.TRUE);
		agentSupportedFeatures.put("transaction-match-point-config-v2", Boolean.TRUE);
	}
	
	// create request objects

	@Override
	public IAppAgentNodeNameRequest getAppAgentNodeNameRequest(String controllerHost, int port, String machineId, ILogger logger) {
		return new AppAgentNodeNameRequest(logger, controllerHost, port, machineId);
	}
    
    @Override
    public IAppAgentNodeNameRequest getAppAgentNodeNameResponse(IHttpExecutionResponse response, ILogger iLogger) {
        // Wrapped directly, so neither the class-loader swap nor piggyback dispatch in
        // getResponseObj applies to node-name responses.
        return new AppAgentNodeNameRequest(response, iLogger);
    }

	@Override
	public IAppAgentConfigurationRequest getAppAgentConfigurationRequest(String controllerHost, int port, String machineId, ILogger logger) {
		AppAgentConfigurationBinaryRequest configRequest = new AppAgentConfigurationBinaryRequest(logger, controllerHost, port, machineId);
		// The agent type comes from the AgentProperties singleton on each call, not from a value
		// cached in this factory.
		configRequest.setAgentType(AgentProperties.getInstance().getAgentType());
        configRequest.addOrUpdateSupportedFeatures(agentSupportedFeatures);
        return configRequest;
	}
	
	@Override
	public IMetricRegistrationRequest getMetricRegistrationRequest(String controllerHost, int port, String machineId, ILogger logger) {
		return new MetricRegistrationRequest(logger, controllerHost, port, machineId);
	}

	@Override
	public IMetricDataRequest getMetricDataRequest(String controllerHost, int port, String machineId, ILogger logger) {
		return new MetricDataBinaryRequest(controllerHost, port, machineId, logger);
	}

	@Override
	public IBTRegistrationRequest getBTRegistrationRequest(String controllerHost, int port, String machineId, ILogger logger) {
		return new BTRegistrationBinaryRequest(logger, controllerHost, port, machineId);
	}

	@Override
	public ISnapshotDataRequest getSnapshotDataRequest(String controllerHost, int port, String machineId, ILogger logger) {
		return new SnapshotDataBinaryRequest(logger, controllerHost, port, machineId);
	}

	@Override
	public IEventDataRequest getEventDataRequest(String controllerHost, int port, String machineId, ILogger logger) {
		return new EventDataRequest(controllerHost, port, machineId, logger);
	}

    @Override
    public ITransientEventDataRequest getTransientEventDataRequest(String controllerHost, int port, String machineId, ILogger logger) {
        return new TransientEventDataRequest(controllerHost, port, machineId, logger);
    }

	@Override
	public ISystemAgentRegistrationRequest getSystemAgentRegistrationRequest(String controllerHost, int port, ILogger logger) {
		return new SystemAgentRegistrationRequest(controllerHost, port, logger);
	}

	@Override
	public ISystemAgentReregistrationRequest getSystemAgentReregistrationRequest(String controllerHost, int port, String machineId, ILogger logger) {
		return new SystemAgentReregistrationRequest(controllerHost, port, machineId, logger);
	}
    
    @Override
    public ISystemAgentReregistrationRequest getSystemAgentReregistrationRequest(String controllerHost, int port, String machineId, String agentId, ILogger logger) {
        return new SystemAgentReregistrationRequest(controllerHost, port, machineId, agentId, logger);
    }

	// create reponse objects

	@Override
	public IAppAgentConfigurationRequest getAppAgentConfigurationResponse(IHttpExecutionResponse response, ILogger logger)
			throws ResponseReadException {

		// Yields null when the response cannot be read, because getResponseObj logs and swallows
		// every failure rather than throwing.
		return (IAppAgentConfigurationRequest) getResponseObj(AppAgentConfigurationBinaryRequest.class, response, logger);
	}

	@Override
	public IMetricRegistrationRequest getMetricRegistrationResponse(String responseBody, ILogger logger)
			throws ResponseReadException {

		// Parsed straight from the body text without getResponseObj, so no piggyback handlers run
		// and any exception from the constructor reaches the caller.
		return new MetricRegistrationRequest(responseBody, logger);

	}

	@Override
	public IMetricDataRequest getMetricDataResponse(IHttpExecutionResponse response, ILogger logger)
			throws ResponseReadException {

		return (IMetricDataRequest) getResponseObj(MetricDataBinaryRequest.class, response, logger);
	}

	@Override
	public IBTRegistrationRequest getBTRegistrationResponse(IHttpExecutionResponse response, ILogger logger)
			throws ResponseReadException {

		return (IBTRegistrationRequest) getResponseObj(BTRegistrationBinaryRequest.class, response, logger);
	}

	@Override
	public ISnapshotDataRequest getSnapshotDataResponse(IHttpExecutionResponse response, ILogger logger)
			throws ResponseReadException {

		return (ISnapshotDataRequest) getResponseObj(SnapshotDataBinaryRequest.class, response, logger);
	}

	@Override
	public IEventDataRequest getEventDataResponse(IHttpExecutionResponse response, ILogger logger)
			throws ResponseReadException {

		return (IEventDataRequest) getResponseObj(EventDataRequest.class, response, logger);
	}

    @Override
    public ITransientEventDataRequest getTransientEventDataResponse(IHttpExecutionResponse response, ILogger logger)
            throws ResponseReadException {

        // Also built directly, bypassing the reflective path and its piggyback dispatch.
        return new TransientEventDataRequest(response, logger);
    }


	@Override
	public ISystemAgentRegistrationRequest getSystemAgentRegistrationResponse(IHttpExecutionResponse response, ILogger logger)
			throws ResponseReadException {

		// Only the body string is passed on; no other part of the HTTP response reaches the
		// registration result.
		return new SystemAgentRegistrationRequest(response.getResponseBody(), logger);
	}

	@Override
	public ISystemAgentReregistrationRequest getSystemAgentReregistrationResponse(IHttpExecutionResponse response, ILogger logger)
			throws ResponseReadException {

		return new SystemAgentReregistrationRequest(response.getResponseBody(), logger);
	}

    @Override
    public IFileUploadRequest getFileUploadRequest(String controllerHost, int port, String machineId, ILogger logger, List<NameValuePair> paramsList) {
        return new FileUploadRequest(controllerHost, port, machineId, logger, paramsList);
    }

	@Override
	public ITopSummaryStatsControllerRequest getTopSummaryStatsControllerRequest(ILogger logger, String controllerHost, int port,
			String machineId) {
		return new TopSummaryStatsBinaryRequest(logger, controllerHost, port, machineId);
	}

	@Override
	public ITopSummaryStatsControllerRequest getTopSummaryStatsControllerResponse(IHttpExecutionResponse response, ILogger logger)
			throws ResponseReadException {
		return new TopSummaryStatsBinaryRequest(response, logger);
	}

	@Override
	public void registerResponsePiggyBackObjectHandler(IResponsePiggyBackObjectHandler piggyBackObjectHandler) {
		// Handlers are called in registration order for every later piggyback object; registering
		// the same handler twice makes it run twice.
		piggyBackObjectHandlers.add(piggyBackObjectHandler);
	}

	/**
	 * The class needs a public (IHttpExecutionResponse, ILogger) constructor and must implement
	 * IAgentRequest. Otherwise NoSuchMethodException or ClassCastException lands in the Throwable
	 * catch, is logged, and null is returned.
	 */
	private Object getResponseObj(Class responseClz, IHttpExecutionResponse response, ILogger logger) {
		// save the current Context Classloader, make sure to restore it in the finally
		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
	    // The loader that loaded this factory, taken as the agent's loader.
	    ClassLoader agentClassLoader = JavaAgentRESTRequestFactory.class.getClassLoader();
		// set the Context Class loader to this classloader (the agent class loader).
		logger.debug("Setting AgentClassLoader as Context ClassLoader");
		// Set before construction so any class lookup through the thread context loader inside the
		// response constructor resolves against the agent's classes.
		Thread.currentThread().setContextClassLoader(agentClassLoader);
		try {
			Constructor ctor = responseClz.getConstructor(new Class[] { IHttpExecutionResponse.class, ILogger.class });
			// Exceptions thrown by the constructor itself arrive wrapped in
			// InvocationTargetException and are unwrapped below.
			Object responseObj = ctor.newInstance(response, logger);
			// A response was read successfully, so reset the bad response warning counter.
			this.numBadResponseWarningsIssued = 0;
			ResponsePiggyBackObject responsePiggyBackObject = ((IAgentRequest) responseObj).getPiggyBackObject();
			if (null != responsePiggyBackObject) {
                if (logger.isDebugEnabled()){
                    logger.debug("received piggyback from ["+responseClz+"]");
                }
				// Handlers run on the calling thread, before the response is returned, while the
				// agent loader is still the context loader.
				handlePiggyBackObject(responsePiggyBackObject);
			}
			return responseObj;
		} catch (InvocationTargetException ite) {
			Throwable t = ite.getCause();
			// The post-increment compares the old value: with counts 0 to 4 the warning is logged,
			// so the sixth consecutive failure (count 5) is silent. The counter keeps rising until
			// a successful read resets it.
			if (t instanceof com.fenvetra.ee.rest.ResponseReadException) {
				// Only flag the Warning a number of
				// BAD_RESPONSE_MAX_WARNINGS times,
				// in order to prevent log file DoS.
				if (this.numBadResponseWarningsIssued++ < BAD_RESPONSE_MAX_WARNINGS) {
					logger.warn("ResponseReadException creating Response Wrapper [" + responseClz.getSimpleName() + "], : "
							+ t.toString());
				}
                if (logger.isDebugEnabled()){
                    logger.debug(t.toString(), t);
                }
			} else {
				// Other causes are logged as errors every time, with no cap and no change to the
				// counter.
				logger.error("Error creating Response Wrapper [" + responseClz.getSimpleName() + "], : ", ite);
			}
		} catch (Throwable e) {
			// Also catches Errors, and any exception a piggyback handler throws, so one failing
			// handler discards an otherwise valid response.
			logger.error("Error creating Response Wrapper [" + responseClz.getSimpleName() + "], : ", e);
		} finally {
			if (logger.isDebugEnabled()){
				logger.debug("Restoring Context ClassLoader to " + originalClassLoader);
			}
			// Runs on success and failure alike so the caller's thread gets its own loader back.
			Thread.currentThread().setContextClassLoader(originalClassLoader);
		}
		// Reached only after one of the catch blocks has logged the failure.
		return null;
	}
	
	private void handlePiggyBackObject(ResponsePiggyBackObject responsePiggyBackObject) {
		// A handler that throws stops the remaining handlers for this object; the exception is
		// then caught in getResponseObj.
		for (Iterator<IResponsePiggyBackObjectHandler> it = piggyBackObjectHandlers.iterator(); it.hasNext();) {
			it.next().handleResponsePiggyBackObject(responsePiggyBackObject);
		}
	}

	// MA Factory API not supported
	@Override
	public IMultiAppAppWideConfigurationRequest getMultiAppAppWideConfigurationRequest(String controllerHost, int controllerPort,
			String machineId, ILogger logger) {
		// Callers must not route multi-app configuration through this factory; both multi-app
		// calls fail immediately.
		throw new UnsupportedOperationException("Java agent does not support getMultiAppAppWideConfigurationRequest");
	}

	// MA Factory API not supported
	@Override
	public IMultiAppAppWideConfigurationRequest getMultiAppAppWideConfigurationResponse(IHttpExecutionResponse response, ILogger logger) {
		throw new UnsupportedOperationException("Java agent does not support getMultiAppAppWideConfigurationResponse");
	}
	
	@Override
	public MarkNodeHistoricalRequest getMarkNodeHistoricalRequest(String controllerHost, int controllerPort,
				String machineId, String nodeIdString, ILogger logger) {
		// The constructor takes the logger before the node ID, unlike the parameter order of this
		// method.
		return new MarkNodeHistoricalRequest(controllerHost, controllerPort, machineId, logger, nodeIdString);
	}
}
