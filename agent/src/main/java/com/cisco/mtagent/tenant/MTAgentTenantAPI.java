package com.cisco.mtagent.tenant;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;
import com.cisco.mtagent.boot.instrumentation.SpecializedInstrumentationHelper;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionChainUtils;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;
import com.cisco.mtagent.boot.registry.TenantRegistry;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.boot.utils.EncodeUtils;
import com.cisco.mtagent.boot.utils.EncryptUtils;
import com.cisco.mtagent.boot.utils.JMXUtils;
import com.cisco.mtagent.config.AgentConfiguration;
import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.exit.AgentShutdown;
import com.cisco.mtagent.instrumentation.InstrumentationBootstrap;
import com.cisco.mtagent.instrumentation.InstrumentationTransforms;
import com.cisco.mtagent.instrumentation.SpecializedInstrumentation;
import com.cisco.mtagent.jmx.AgentMBean;
import com.cisco.mtagent.otel.SendLogEvents;
import com.cisco.mtagent.otel.TraceHistory;
import com.cisco.mtagent.otel.TraceTracking;
import com.cisco.mtagent.server.DiagnosticsServer;
import com.cisco.mtagent.utils.ClassUtils;
import com.cisco.mtagent.utils.DiagnosticUtils;
import com.cisco.mtagent.utils.GeneralUtils;
import com.cisco.mtagent.utils.HTMLUtils;
import com.cisco.mtagent.utils.MatchUtils;
import com.cisco.mtagent.utils.NetworkUtils;
import com.cisco.mtagent.utils.YAMLUtils;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;

import lombok.Getter;

/*
 * Interface from tenants to the Multi Tenant Agent.  Each method forwards to the
 * corresponding component within the Multi Tenant Agent.
 */
public class MTAgentTenantAPI {
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
		
	private final EncodeUtils encodeUtils = AgentPicoContainer.getInstance(EncodeUtils.class);
	private final GeneralUtils generalUtils = AgentPicoContainer.getInstance(GeneralUtils.class);
	private final YAMLUtils yamlUtils = AgentPicoContainer.getInstance(YAMLUtils.class);
	private final HTMLUtils htmlUtils = AgentPicoContainer.getInstance(HTMLUtils.class);	
	private final NetworkUtils networkUtils = AgentPicoContainer.getInstance(NetworkUtils.class);	
	private final MatchUtils matchUtils = AgentPicoContainer.getInstance(MatchUtils.class);	
	private final EncryptUtils encryptUtils = AgentPicoContainer.getInstance(EncryptUtils.class);	
	private final ReflectionUtils reflectionUtils = AgentPicoContainer.getInstance(ReflectionUtils.class);
	private final ReflectionChainUtils reflectionChainUtils = AgentPicoContainer.getInstance(ReflectionChainUtils.class);	
	private final TenantRegistry tenantRegistry = AgentPicoContainer.getInstance(TenantRegistry.class);
	private final DiagnosticsServer diagnosticsServer = AgentPicoContainer.getInstance(DiagnosticsServer.class);
	private final DiagnosticUtils diagnosticUtils = AgentPicoContainer.getInstance(DiagnosticUtils.class);	
	private final BootUtils bootUtils = AgentPicoContainer.getInstance(BootUtils.class);
	private final ClassUtils classUtils = AgentPicoContainer.getInstance(ClassUtils.class);
	private final Controller controller = AgentPicoContainer.getInstance(Controller.class);
	private final Logger logger = AgentPicoContainer.getInstance(Logger.class);	
	private final MethodEntryAndExit methodEntryAndExit = AgentPicoContainer.getInstance(MethodEntryAndExit.class);	
	private final MethodHandlerRegistry methodHandlerRegistry = AgentPicoContainer.getInstance(MethodHandlerRegistry.class);
	private final AgentConfiguration agentConfiguration = AgentPicoContainer.getInstance(AgentConfiguration.class);
	private final AgentShutdown agentShutdown = AgentPicoContainer.getInstance(AgentShutdown.class);
	private final InstrumentationBootstrap instrumentationBootstrap = AgentPicoContainer.getInstance(InstrumentationBootstrap.class);
	private final InstrumentationTransforms instrumentationTransforms = AgentPicoContainer.getInstance(InstrumentationTransforms.class);
	private final SpecializedInstrumentationHelper specializedInstrumentationHelper = AgentPicoContainer.getInstance(SpecializedInstrumentationHelper.class);	
	private final SpecializedInstrumentation specializedInstrumentation = AgentPicoContainer.getInstance(SpecializedInstrumentation.class);	
	private final TraceTracking traceTracking = AgentPicoContainer.getInstance(TraceTracking.class);
	private final TraceHistory traceHistory = AgentPicoContainer.getInstance(TraceHistory.class);

	private int serverPort;
	
	/*
	 * API is singleton so that tenants can access it from any class included in the tenants
	 * class instrumentation handler and classloader. 
	 */
	private static MTAgentTenantAPI instance;
	
	public static final String OTEL_NOT_EXIST = "N/A";

	public MTAgentTenantAPI() {
		// Only the first constructed instance becomes the shared singleton; later instances still
		// work through their own fields but getAPIInstance keeps returning the first.
		if (instance == null) {
			instance = this;
		}
	}

	/**
	 * getter for API instance
	 * 
	 * @return API instance
	 */
	public static MTAgentTenantAPI getAPIInstance() {
		// Null until some caller has constructed an instance; tenants calling this earlier must
		// handle null.
		return instance;
	}
	
	/**
	 *  Get the java method value using this tenant's loaders.  This is especially
	 *  useful for getting values from fields returned from getter methods in 
	 *  typically not accessible objects.
	 *  
	 * @param name - name of the method to run
	 * @param cl - class of the method to run
	 * @param inst - object to run the instance method on
	 * @param argTypes - types of any arguments
	 * @param argValues - values of any arguments
	 * 
	 * @return returned object from running the method or null for ANY exceptions
	 */
	public Object getMethodValueNoException(String name, Class cl, Object inst, Class[] argTypes, Object[] argValues) {
	    try {
	    	return executeMethod(name, cl, inst, argTypes, argValues);
	    }
		catch(Exception e) {
			logger.logError(false, "Exception with Method reflection for method " + name + " , ERROR: " + getRealExceptionString(e));
			return null;
		}
	}
	
	/**
	 *  Same as getMethodValueNoException but for a method with no args
	 * @param name
	 * @param cl
	 * @param inst
	 * @return
	 */
	public Object getMethodValueNoException(String name, Class cl, Object inst) {
	    try {
	    	return executeMethod(name, cl, inst);
	    }
		catch(Exception e) {
			logger.logError(false, "Exception with Method reflection for method " + name + " , ERROR: " + getRealExceptionString(e));
			return null;
		}
	}
	
	/**
	 * Similar to getMethodValueNoException but purely from the instance of the object
	 * 
	 * @param name - name of the method
	 * @param inst - object instance
	 * @return - returned value
	 */
	public Object getMethodValueNoException(String name, Object inst) {
	    try {
	    	// inst must be non-null; a null instance throws inside the try and is logged,
	    	// returning null.
	    	return executeMethod(name, inst.getClass(), inst);
	    }
		catch(Exception e) {
			logger.logError(false, "Exception with Method reflection for method " + name + " , ERROR: " + getRealExceptionString(e));
			return null;
		}
	}
	
	/*
	 * Get a more sensible exception message if possible (from the exception thrown by the target method)
	 */
	private String getRealExceptionString(Exception e) {
		// Reflective calls wrap the target's exception, so the cause usually names the real
		// failure rather than the wrapper.
		if (e.getCause() != null) {
			return e.getCause().toString();
		}
		return e.toString();
	}

	/*
	 * Put a value in the MTAgent's tracking object storage (to be read most likely
	 * by the Multi-Tenant Agent at a later time).
	 * 
	 * @param key
	 * @param value
	 */
	public static void putMTAgentStorage(String key, Object value) {
		BootUtils.putGeneralBootStorage(key, value);
	}
	
	/*
	 * Get a value from the MTAgent's tracking storage placed there by
	 * the tenant.
	 * 
	 * @param key
	 * @return - value associated with the key, null if it doesn't exist
	 */
	public static Object getMTAgentStorage(String key) {
		return BootUtils.getGeneralBootStorage(key);
	}
	
	/**
	 * determine whether fake log events (sent through the original adapters' instrumentation)
	 * should be sent to the send pipeline
	 * 
	 * **** NOTE: This must be enabled/disabled in SendLogEvents also ****
	 * 
	 * @return true if fake log events are sent
	 */

	public boolean isDoSendFakeLogEvents() {
		// Unlike the plain isDoSendFakeLogEvents getter used elsewhere, this call goes through
		// setAndGet on the bootstrap.
		return(instrumentationBootstrap.setAndGetDoSendFakeLogEvents());
	}
	
	/**
	 * check if we are enabled for OTEL
	 * 
	 * @return
	 */
	public boolean isOtel() {
		return controller.isOtel();
	}
	
	public boolean isSplunkOtelAgent() {
		return controller.isSplunkOtelAgent();
	}
	
	/**
	 * check if this tenant should be doing OTEL instrumentation
	 * 
	 * @return
	 */
	public boolean isOtelInstrumentationEnabled() {
		// Tracks only the global OTEL switch, so every tenant sees the same answer.
		return controller.isOtel();
	}
	
	/**
	 * check if we should send using Http over OTEL client and csaas as the receiver
	 * 
	 * @return
	 */
	public boolean isOtelSendCSaasEnabled() {
		return traceTracking.isOtelSendCsaasEnabled();
	}
	
	/**
	 * Check if we should send csaas spans under the following conditions:
	 * 1) we are NOT doing OTEL
	 * 2) We are doing OTEL and doing 'otelSendCSaas'
	 * @return
	 */
	public boolean isSendCSaasEnabled() {
		// True when OTEL is off, or when OTEL is on and also sending to csaas; the complement of
		// isOtelStandaloneEnabled.
		return(!isOtel() || isOtelSendCSaasEnabled());
	}

	/**
	 * are we just doing OTEL without also doing otel CSaas
	 * 
	 * @return
	 */
	public boolean isOtelStandaloneEnabled() {
		return(isOtel() && !isOtelSendCSaasEnabled());
	}

	/**
	 * if the tracking is detecting, injecting ,etc to support allowing the pipeline to output child events
	 * 
	 * @return
	 */
	public boolean isOtelSendPipelineEnabled() {
		return traceTracking.isOtelSendPipelineEnabled();
	}

	/**
	 * get the number of OTEL implementations being instrumented
	 * 
	 * @return
	 */
	public int getOtelImplementations() {
		return traceTracking.getOtelImplementations();
	}
	
	/**
	 * get the number of OTEL spans started
	 * 
	 * @return
	 */
	public long getOtelStartSpans() {
		return traceTracking.getOtelStartSpans();
	}

	/**
	 * get the number of OTEL spans stopped
	 * 
	 * @return
	 */
	public long getOtelEndSpans() {
		return traceTracking.getOtelEndSpans();
	}
	
	/**
	 * get the current trace traceId if any
	 * 
	 * @return
	 */
	public String getTraceId() {
		// Callers always get a string; "N/A" stands for both OTEL off and no trace on this thread.
		if (!isOtelInstrumentationEnabled()) {
			return(OTEL_NOT_EXIST);
		}
		
		final String traceId = traceTracking.getTraceIdForThread();
		if (traceId == null) {
			return(OTEL_NOT_EXIST);
		}
		return(traceId);
	}
	 
	/**
	 * get the current trace spanId if any
	 * 
	 * @return
	 */
	public String getSpanId() {
		if (!isOtelInstrumentationEnabled()) {
			return(OTEL_NOT_EXIST);
		}
		
		// Same rule as getTraceId: disabled OTEL and a missing span both give OTEL_NOT_EXIST,
		// never null.
		final String spanId = traceTracking.getSpanIdForThread();
		if (spanId == null) {
			return(OTEL_NOT_EXIST);
		}
		return(spanId);
	}
	
	/**
	 * add a fake OTEL style LogEvent to the pipeline to POST to the standalone otel endpoint
	 * 
	 * **** NOTE: This must be enabled/disabled in SendLogEvents also ****
	 * 
	 *  @param msg - message 
	 *  @param severity - severity
	 *  @param traceId - trace ID if any (optional)
	 *  @param spanId - span ID if any (optional)
	 */
	public boolean addOTELFakeStandaloneEventToPipeline(String msg, String severity, String eventName, String traceId, String spanId) {
		// The caller-side check duplicates the one in addOTELStandaloneEventToPipeline; both must
		// agree for a fake event to be sent.
		if (instrumentationBootstrap.isDoSendFakeLogEvents()) {
			return(addOTELStandaloneEventToPipeline(true, msg, severity, eventName, traceId, spanId));
		}
		return false;
	}
	/**
	 * add an OTEL style LogEvent to the pipeline to POST to the standalone otel endpoint
	 * 
	 * **** NOTE: This must be enabled/disabled in SendLogEvents also ****
	 * 
	 *  @param isFake - true if this is sent as a fake adapter event (using the original instrumentation call)
	 *  @param msg - message 
	 *  @param severity - severity
	 *  @param traceId - trace ID if any (optional)
	 *  @param spanId - span ID if any (optional)
	 */
	public boolean addOTELStandaloneEventToPipeline(boolean isFake, String msg, String severity, String eventName, String traceId, String spanId) {		
		if (!isOtelSendPipelineEnabled()) {
			return false;
		}
		// Real and fake events are gated by separate switches, so each kind can be turned off
		// independently while the pipeline stays enabled.
		if (!isFake && !instrumentationBootstrap.isDoSendLogEvents()) {
			return false;
		}
		if (isFake && !instrumentationBootstrap.isDoSendFakeLogEvents()) {
			return false;
		}
		return(SendLogEvents.getInstance().sendLogEvent(isFake, msg, severity, eventName, traceId, spanId));
	}
	
	/*
	 * add span event to OpenTelemetry when just using the OpenTelemetry pipeline
	 */
	public boolean addOTELSpanEventToPipeline(String msg) {
		if (!isOtelSendPipelineEnabled()) {
			return false;
		}
		return(traceTracking.addOTELSpanEventToPipeline(msg));
	}
	
	/*
	 * add span exception with pipeline
	 */
	public boolean addOTELSpanExceptionToPipeline(Throwable t, Map<String, String> attributesMap) {
		if (!isOtelSendPipelineEnabled()) {
			return false;
		}
		return(traceTracking.addOTELSpanExceptionToPipeline(t, attributesMap));
	}
	
	/*
	 * add span attribute with pipeline
	 */
	public boolean addOTELSpanAttributeToPipeline(String key, String value) {
		if (!isOtelSendPipelineEnabled()) {
			return false;
		}
		return(traceTracking.addOTELSpanAttributeToPipeline(key, value));
	}
	
	/**
	 * Add a ReflectionChain script for this tenant
	 * 
	 * @param name - chain name
	 * @param script - scripts to run
	 */
	public void addReflectionChainScript(String name, String script) {
		try {
			reflectionChainUtils.addScript(name, script);
		}
		catch(Exception e) {
			logger.logError(false, "Exception adding reflectionChain script: " + e);
		}
	}
	
	/**
	 * get the java "Attributes" class from OTEL
	 * 
	 * @return Attributes class object
	 */
	public Class getAttributesClass() {
		try {
			// Loaded through the OSS agent's loader because the Attributes class lives in that
			// agent's shaded package, not on the tenant's classpath.
			final Class cl = Class.forName("io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.Attributes", true,
				Controller.getController().getOssAgentClassLoader());
			return(cl);
		}
		catch(Throwable t) {
			logWarning("Could not create get attributes class: " + t);
			return(null);
		}
	}

	/**
	 * create OTEL compatible Attribute from the map
	 * 
	 * @param map - attribute keys and values
	 * @return - Attributes object or null if none
	 */
	public Object addAttributes(Map<String, String> map) {
		try {
			final Class cl = getAttributesClass();
			// The static builder is invoked with a null instance; if the class cannot be found cl
			// is null and the resulting failures end in the catch below and a null result.
			final Object builder = getMethodValueNoException("builder", cl, null);
			for (String key : map.keySet()) {
				// Each put result is ignored; a failed put is logged and skipped, so the built
				// attributes may lack some keys.
				getMethodValueNoException("put", builder.getClass(), builder, new Class[] {String.class, String.class}, new Object[] {key, 
					map.get(key)});
			}
			return(getMethodValueNoException("build", builder.getClass(), builder));
		}
		catch(Throwable t) {
			logWarning("Could not create OTEL attributes: " + t);
			return(null);
		}
	}

	/**
	 * Remove the ReflectionChain script
	 * 
	 * @param name - script name to remove
	 */
	public void removeScript(String name) {
		reflectionChainUtils.removeScript(name);
	}

	/**
	 * Execute the reflection chain script
	 * 
	 * @param name - name of script to run
	 * @return - any returned value
	 */
	public Object executeReflectionChain(String name, StringBuilder errorBuffer) {
		return(reflectionChainUtils.executeScriptByName(name, errorBuffer));
	}

	/**
	 * Execute the reflection chain script using a specific Classloader for the scripts to run under.
	 * This is useful so that we can be sure to use the Tenant Classloader
	 * 
	 * @param name - name of script to run
	 * @param errorBuffer - return of execution errors
	 * @param loader - classloader to execute under
	 * @return - any returned value
	 */
	public Object executeReflectionChain(String name, StringBuilder errorBuffer, ClassLoader loader) {
		return(reflectionChainUtils.executeScriptByName(name, errorBuffer, loader));
	}

	/**
	 * execute the reflection method
	 * 
	 * @param name - method name
	 * @param cl - object class
	 * @param inst - object instance
	 * @param argTypes - method arg types
	 * @param argValues - method arg values
	 * @return - any returned values if any
	 */
	public Object executeMethod(String name, Class cl, Object inst, Class[] argTypes, Object[] argValues) throws Exception {
		return(reflectionUtils.executeMethod(name, cl, inst, argTypes, argValues));
	}
	
	/**
	 * execute the reflection method
	 * 
	 * @param name - method name
	 * @param inst - object instance
	 * @param argTypes - method arg types
	 * @param argValues - method arg values
	 * @return - any returned values if any
	 */
	public Object executeMethod(String name, Object inst, Class[] argTypes, Object[] argValues) throws Exception {
		return(reflectionUtils.executeMethod(name, inst, argTypes, argValues));
	}
	
	/**
	 * execute the reflection method
	 * 
	 * @param name - method name
	 * @param cl - object class
	 * @param inst - object instance
	 * @return - any returned values if any
	 */
	public Object executeMethod(String name, Class cl, Object inst) throws Exception {
		return(reflectionUtils.executeMethod(name, cl, inst));
	}
	
	/**
	 * execute the reflection method
	 * 
	 * @param name - method name
	 * @param inst - object instance
	 * @return - any returned values if any
	 */
	public Object executeMethod(String name, Object inst) throws Exception {
		return(reflectionUtils.executeMethod(name, inst));
	}
	
	/**
	 * get a field from an object
	 * 
	 * @param name - field name
	 * @param inst - object instance
	 * @return - returned object from the field
	 */
	public Object getFieldValue(String name, Object inst) throws Exception {
		return(reflectionUtils.getFieldValue(name, inst));
	}
	
	/**
	 * get a field from an object
	 * @param name - field name
	 * @param cl - object class
	 * @return - returned object from the field
	 * @throws Exception
	 */
	public Object getFieldValue(String name, Class cl) throws Exception {
		return(reflectionUtils.getFieldValue(name, cl));
	}
	
	/**
	 * set a field value in an object instance
	 * 
	 * @param name - field name
	 * @param inst - instance
	 * @param value - value to set to
	 */
	public void setFieldValue(String name, Object inst, Object value) throws Exception {
		reflectionUtils.setFieldValue(name, inst.getClass(), inst, value);
	}
	
	/**
	 * set a field value in an object instance
	 * 
	 * @param name - field name
	 * @param cl - object class
	 * @param inst - instance
	 * @param value - value to set to
	 */
	public void setFieldValue(String name, Class cl, Object inst, Object value) throws Exception {
		reflectionUtils.setFieldValue(name, cl, inst, value);
	}
	
	/**
	 * set the CA truststore to use for verifying the server when calling out over https
	 * 
	 * @param truststore
	 */
	public void setAppdCustomTruststore(KeyStore truststore) {
		networkUtils.setAppdCustomTruststore(truststore);		
	}
	
	/**
	 * set the name of the application for the logger
	 * 
	 * @param applicationName
	 */
	public void setLoggerApplicationName(String applicationName) {
		logger.setLoggerApplicationName(applicationName);
	}
	
	/**
	 * self monitoring thread latency threshold before declaring the agent stopped
	 * 
	 * @return
	 */
	public long getSelfMonitoringLatencyThresholdNano() {
		return(controller.getSelfMonitoringLatencyThresholdNano());
	}
	
	/**
	 * allow more overall logging
	 * 
	 * @return
	 */
	public boolean isAllowDetailedLogging() {
		return controller.isAllowDetailedLogging();
	}

	/**
	 * log without any masking
	 * 
	 * @param msg
	 **/
	public void logNoMasking(String msg) {
		logger.logNoMasking(msg);
	}
	
	/**
	 * log a non error message
	 * 
	 * @param msg
	 */
	public void log(String msg) {
		logger.log(false, msg);
	}
	
	/**
	 * log a non error message optionally with printing to out
	 * 
	 * @param writeStdout = true if this should output as write out also
	 * @param msg
	 */
	public void log(boolean writeStdout, String msg) {
		logger.log(writeStdout, msg);
	}

	/**
	 * log a debug message
	 * 
	 * @param msg
	 */
	public void logDebug(String msg) {
		// Messages from tenants are HTML-escaped before logging, as log output can be shown in the
		// diagnostics pages; log and logNoMasking are not escaped.
		logger.logDebug(false, htmlUtils.escapeHTML(msg));
	}
	
	/**
	 * log an error message
	 * 
	 * @param msg - message
	 */
	public void logError(String msg) {
		logger.logError(false, htmlUtils.escapeHTML(msg));
	}

	/**
	 * log a warning message
	 * 
	 * @param msg - message
	 */
	public void logWarning(String msg) {
		logger.logWarning(false, htmlUtils.escapeHTML(msg));
	}
	
	/**
	 * log a warning message without doing any masking
	 * 
	 * @param msg - message
	 */
	public void logNoMaskingWarning(String msg) {
		logger.logNoMaskingWarning(false, htmlUtils.escapeHTML(msg));
	}

	/**
	 * get configured platform type
	 * @return
	 */
	public String getAgentPlatformType() {
		return controller.getAgentPlatformType();
	}

	/**
	 * check if Argento is to set up using configuration from 
	 * AppDynamics agent
	 * 
	 * @return
	 */
	public boolean isDoConfigFromAPM() {
		return controller.isDoConfigFromAPM();
	}

	/**
	 * return the command line that started the java
	 * 
	 * @return
	 */
	public String getCommandLine() {
		final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		final List<String> aList = runtimeMXBean.getInputArguments();
		String commandLine = "";
		// Each argument is preceded by a space, so the result starts with a space and is empty
		// when there are no JVM arguments.
		for (int i = 0; i < aList.size(); i++) {
			commandLine += " " + aList.get(i);
		}
		return(commandLine);
	}

	/**
	 * get the number of log errors (usually things that REALLY shouldn't occur)
	 * @return
	 */
	public long getLogErrors() {
		final Logger logger = Logger.getLogger();
		return(logger.getLogErrors());
	}

	/**
	 * check if we are running in a docker container
	 * @return
	 */
	public boolean isDocker() {
		return controller.isDocker();
	}

	/**
	 * clear the log errors
	 */
	public void clearLogErrors() {
		final Logger logger = Logger.getLogger();
		logger.clearLogErrors();
	}

	/**
	 * get the Jar location from the passed class
	 * 
	 * @param clazz
	 * @return
	 */
	public String getJarLocationFromClass(Class clazz) {
		return(bootUtils.getJarLocationFromClass(clazz));
	}

	/**
	 * get the Argento instrumentation version
	 * 
	 * @return
	 */
	public String getVersion() {
		return(agentConfiguration.getVersion());
	}

	/**
	 * generate default html page output to print things easily in columns
	 * 
	 * @param title
	 * @param sbuf
	 * @param columns
	 */
	public void addHTMLTable(String title, StringBuilder sbuf, String[] columns) {
		htmlUtils.addHTMLTable(title, sbuf, columns);
	}

	/**
	 * check if an html row matches the filter
	 * 
	 * @param filter
	 * @param row
	 * @return
	 */
	public boolean matchFilter(String filter, Object[] row) {
		return(htmlUtils.matchFilter(filter, row));
	}

	/**
	 * get the index of an html column
	 * 
	 * @param sort
	 * @param columns
	 * @return
	 */
	public int getColumnIndex(String sort, String[] columns) {
		return(htmlUtils.getColumnIndex(sort, columns));
	}

	/**
	 * prepare html output rows
	 * 
	 * @param sbuf
	 * @param rowList
	 * @param sortCol
	 * @param reverse
	 */
	public void cookRows(StringBuilder sbuf, List<Object[]> rowList, int sortCol, boolean reverse) {
		htmlUtils.cookRows(sbuf, rowList, sortCol, reverse);
	}

	/**
	 * basic match using the filterList and basic extension matching to
	 * an item (ie like *.gif for example)
	 * 
	 * @param item
	 * @param compareFilters
	 * @return
	 */
	public boolean doesMatchBasic(String item, String[] compareFilters) {
		return matchUtils.doesMatchBasic(item, compareFilters);
	}

	/**
	 * get current time for consistent time stamps
	 * 
	 * @return
	 */
	public String getFileTimeStamp() {
		return controller.getFileTimeStamp();
	}

	/**
	 * get the runtime property directory
	 * 
	 * @return
	 */
	public String getMtAgentRuntimePropertyDir() {
		return controller.getMtAgentRuntimePropertyDir();
	}

	/**
	 * check if we do upper conversion on the matched input
	 * 
	 * @return
	 */
	public boolean isDoUpperCaseMatch() {
		return controller.isDoUpperCaseMatch();
	}

	/**
	 * check if we should do more debugging
	 * 
	 * @return
	 */
	public boolean isDebug() {
		return controller.isDebug();
	}

	/**
	 * is this a demonstration environment
	 * 
	 * @return
	 */
	public boolean isDemo() {
		return controller.isDemo();
	}

	/**
	 * check if we are on premise and not just on a cloud for demo
	 * 
	 * @return
	 */
	public boolean isOnPrem() {
		return controller.isOnPrem();
	}

	/**
	 * check if we are instrumenting from an AppDynamics Java agent
	 * @return
	 */
	public boolean isAPMAgent() {
		return controller.isAPMAgent();
	}

	/**
	 * check if we are in production mode
	 * @return
	 */
	public boolean isProduction() {
		return controller.isProductionMode();
	}
		
	/**
	 * check if we are doing timing
	 * 
	 * @return
	 */
	public boolean doTiming() {
		return controller.doTiming();
	}
	
	/**
	 * check if doing REGRESSION testing
	 * 
	 * @return
	 */
	public boolean isRegressionTesting() {
		return controller.isRegressionTesting();
	}
	
	/**
	 * check if we are unit testing
	 * 
	 * @return
	 */
	public boolean isUnitTesting() {
		return controller.isUnitTesting();
	}

	/**
	 * check if the agent has started
	 * @return
	 */
	public boolean isAgentStarted() {
		return controller.isAgentStarted();
	}
	
	/**
	 * check if the agent has been bootstrapped
	 * @return
	 */
	public boolean isAgentBootstrapped() {
		return AgentPicoContainer.isAgentBootstrapped();
	}
	
	/**
	 * check if we are a replicator copy
	 * @return
	 */
	public boolean isReplicator() {
		return(controller.isReplicator());
	}
	
	public boolean isShowDecryptedFiles() {
		return controller.isShowDecryptedFiles();
	}

	public void setAgentStarted(boolean started, String reason) {
		controller.setAgentStarted(started, reason);
	}


	/**
	 * Is this tenant enabled
	 * 
	 * @return true = this tenant is enabled
	 */
	public boolean isAgentEnabled() {
		return agentShutdown.isAgentEnabled();
	}

	/**
	 * set a tenant (all instrumentation for it) as enabled/disabled.
	 * 
	 * @param enabled
	 * @param reason
	 */
	public void setAgentEnabled(boolean enabled, String reason) {
		// Requests matching the current state return early so no log line or repeated enable or
		// disable happens.
		if (isAgentEnabled() == enabled) {
			return;
		}
		
		logger.log("Agent is being " + (enabled? "Enabled" : "Disabled"));
		if (enabled) {
			agentShutdown.enableAgentInstrumentation();
		}
		else {
			agentShutdown.disableAgentInstrumentation(true);
		}
	}
	
	/*
	 * finds loaded Classes that have one of the passed match criteria 
	 */
	public List<Class> findLoadedClasses(String[] matches) {
		final List<Class> matchList = new ArrayList<Class>();
		for (Class clazz : controller.getInstrumentationHandle().getAllLoadedClasses()) {
			if (doesMatchBasic(clazz.getName(), matches)) {
				matchList.add(clazz);
			}
		}
		return(matchList);
	}

	/**
	 * get an AppDynamics.com configuration setting that may or may not
	 * exist
	 * 
	 * @param propName
	 * @param envName
	 * @param xmlTag
	 * @return
	 */
	public String getAppdConfigSetting(String propName, String envName, String xmlTag) {
		return getAppdConfigSetting(propName, envName, xmlTag, true);
	}
	
	/**
	 * get an AppDynamics.com configuration setting that may or may not
	 * exist
	 * 
	 * @param propName
	 * @param envName
	 * @param xmlTag
	 * @param errorNotSet - log an error if this property is not set
	 * @return
	 */
	public String getAppdConfigSetting(String propName, String envName, String xmlTag, boolean errorNotSet) {
		// The errorNotSet flag only controls the logging below; true is always passed through to
		// the controller.
		final String setting = controller.getAppdConfigSetting(propName, envName, xmlTag, true);
		// The undefined-setting error is suppressed in OTEL standalone mode, where these settings
		// are not needed; setting must be non-null or equalsIgnoreCase throws.
		if (!isOtelStandaloneEnabled() && errorNotSet && setting.equalsIgnoreCase("undefined")) {
			logger.logError(false, "AppDynamics setting " + propName + " is currently undefined - this will keep Argento from registering...");
		}
		return(setting);
	}

	/*
	 * add shutdown hook to correctly close out things
	 * 
	 * @param runnable
	 */
	public void addShutdownHookExt(Runnable runnable) {
		controller.addShutdownHookExt(runnable);
	}
	
	/**
     * suspend calling thread until the agent has started
     * 
     * @param fromWhere 
	 */
	public void waitOnAgentStart(String fromWhere) {
		controller.waitOnAgentStart(fromWhere);
	}

	/**
	 * suspend calling thread until the agent has started
	 * 
	 * @param targetThread
	 * @param fromWhere
	 */
	public void waitOnAgentStartBeforeStartingThread(Thread targetThread, String fromWhere) {
		controller.waitOnAgentStartBeforeStartingThread(targetThread, fromWhere);
	}
	
	/**
	 * suspend calling thread until the agent is enabled
	 * 
	 * @param fromWhere
	 * @return true if active
	 */
	public boolean waitOnAgentEnabled(String fromWhere) {
		return controller.waitOnAgentEnabled(fromWhere);
	}

	/**
	 * get the time since Argento Agent startup
	 * 
	 * @return 
	 */
	public long getTimeSinceStartup() {	
		return controller.getTimeSinceStartup();
	}

	/**
	 * get the instance directory as an absolute file path
	 * @return
	 */
	public String getInstanceDir() {
		return controller.getInstanceDir();
	}
	
	/**
	 * get the logs directory for the instance
	 * @return
	 */
	public String getLogsDir() {
		return logger.getLogsDir();
	}

	private String instanceDirUpperCaseMatch = null;
	
	/**
	 * get the run uppercase matching directory instance anchor for the agent
	 * @return
	 */
	public String getInstanceDirUpperCaseMatch() {
		// Computed lazily on first call and kept; the field is not synchronized, so concurrent
		// first calls may each compute it, which yields the same string.
		if (instanceDirUpperCaseMatch == null) {
			instanceDirUpperCaseMatch = controller.getInstanceDir();
			if (isDoUpperCaseMatch()) {
				instanceDirUpperCaseMatch = instanceDirUpperCaseMatch.toUpperCase();
			}
		}
		return(instanceDirUpperCaseMatch);
	}

	/**
	 * get an instance of a Class from the controller's PicoContainer
	 * 
	 * @param agentClass
	 * @return
	 */
	public Object getAgentInstance(Class agentClass) {
		return(AgentPicoContainer.getInstance(agentClass));
	}

	/**
	 * get a current instance ID
	 * 
	 * @return
	 */
	public String getInstance() {
		return controller.getInstance();
	}

	/**
	 * clear any ThreadLocals that a tenant might have set
	 */
	public void clearThreadContext() {
		bootUtils.clearThreadLocal();
	}

	/**
	 * Set a ThreadLocal variable for this thread for the tenant caller.
	 * 
	 * @param name
	 * @param value
	 */
	public void setThreadContext(String name, Object value) {
		bootUtils.setThreadObject(name, value);
	}

	/**
	 * Get a ThreadLocal variable for this thread for the tenant caller.
	 * 
	 * @param name
	 */
	public Object getThreadContext(String name) {
		return(bootUtils.getThreadObject(name, false));
	}

	/**
	 * Get a ThreadLocal variable for this thread for the tenant caller.
	 * 
	 * @param name
	 * @param doClear - true if the var should be cleared
	 */
	public Object getThreadContext(String name, boolean doClear) {
		return(bootUtils.getThreadObject(name, doClear));
	}
	
	/**
	 * Get the Thread context storage Map for this thread.
	 * 
	 * @return
	 */
	public Map<String, Object> getThreadContextMap() {
		return(bootUtils.getThreadMap());
	}
	
	/*
	 * get the agent home location
	 */
	public String getAgentHome() {
		return controller.getAgentHome();
	}

	/*
	 * get the agent home location in upper case (when possible to get faster agent matching)
	 */
	public String getAgentHomeUpperCase() {
		return controller.getAgentHomeUpperCase();
	}

	/*
	 * format a thread local string to print
	 */
	public String getThreadLocalInfo(Map<Object, Object> threadLocalMap) {
		return(diagnosticUtils.showThreadLocal(threadLocalMap));		
	}

	/**
	 * get current thread prefix for all Argento agent threads
	 * 
	 * @return
	 */
	public String getMtAgentThreadPrefix() {
		return("Cisco-Multi-Tenant-Agent");
	}

	/*
	 * check if this is a Multi-Tenant ClassLoader
	 */
	public boolean isMTAgentLoader(ClassLoader loader) {
		return(controller.getMTAgentLoader() == loader);
	}
	
	/**
	 * get a tenant object from its name
	 * @param name - tenant name
	 * 
	 * @return - agent tenant object
	 */
	public TenantRegistry.AgentTenant getTenant(String name) {
		return tenantRegistry.getTenant(name);
	}
	
	/**
	 * get a tenant ConfigFile from its name
	 * @param name - tenant name
	 * 
	 * @return - configuration file name for the tenant
	 */
	public String getTenantConfigFile(String name) {
		// Throws NullPointerException if no tenant has this name; the same holds for the other
		// tenant lookups below.
		return getTenant(name).getConfigFile();
	}
	
	/**
	 * get the configuration directory for this tenant
	 * @param name - tenant name
	 * 
	 * @return - config dir for the tenant
	 */
	public String getTenantConfigDir(String name) {
		return getTenant(name).getConfigDir();
	}

	/**
	 * get a tenant ClassLoader
	 * @param name - name of the tenant to get the loader for
	 * 
	 * @return - ClassLoader for this tenant
	 */
	public URLClassLoader getTenantLoader(String name) {
		return getTenant(name).getLoader();
	}
	
	/**
	 * get a tenant Home
	 * @param name - name of the tenant to get the home for
	 * 
	 * @return - home for this tenant
	 */
	public String getTenantHome(String name) {
		return getTenant(name).getTenantHome();
	}

	/*
	 * check if this is a tenant ClassLoader
	 */
	public boolean isTenantLoader(ClassLoader loader) {
		return loader instanceof Controller.TenantClassLoader;
	}

	/**
	 * get the tenant name from the object
	 * @param instance 
	 * 
	 * @return - name of the tenant whose ClassLoader loaded this object's class
	 */
	public String getTenantNameFromObject(Object instance) {
		// Only valid for objects whose class was loaded by a tenant class loader; anything else
		// throws ClassCastException.
		return(((Controller.TenantClassLoader) instance.getClass().getClassLoader()).getAgentTenant().getName());
	}

	/**
	 * get the tenant from the object
	 * @param instance 
	 * 
	 * @return - Agent Tenant for this object
	 */
	public TenantRegistry.AgentTenant getTenantFromObject(Object instance) {
		return(((Controller.TenantClassLoader) instance.getClass().getClassLoader()).getAgentTenant());
	}
	
	/*
	 * get standard instrumentation call that all Argento code should include
	 */
	public String getStandardInstrumentationCall() {
		return("$STANDARD$");
	}
	
	/**
	 * check if this is running under the OSGI proxy
	 * 
	 * @return - true if a OSGI proxy is involved
	 */
	public boolean isOSGIProxy() {
		return generalUtils.isOSGIProxy();
	}
	    
    /**
     * returns class as bytes
     * 
     * @param className - fully qualified class name
     */
    public byte[] getClassBytes(String className) throws Exception {
    	return classUtils.getClassBytes(className);
    }

	/**
	 * redefine the class using the bytes provided.
	 * 
	 * @param className - class to redefine
	 * @param bytes - bytes to redefine it to.
	 */
	public void redefineClass(String className, byte[] bytes) throws Exception {
		classUtils.redefineClass(className, bytes);
	}

    /**
     * Simple call to instrument before or after a method.
     * 
     * @param before - insert before or after method call
     * @param code - code to run while before method for the HandlerFunction
     * @param className - class to instrument
     * @param classLoader - ClassLoader of the class to instrument
     * @param method - methodName + ' ' + signature of the method to instrument
     */
    public void easyInstrument(boolean before, String code, String className, ClassLoader classLoader, String method) throws Exception {
    	specializedInstrumentation.easyInstrument(before, code, className, classLoader, method);
    }

    /**
     * register a callback that occurs from the injected body of a catch block 
     * that is inserted in the method for which this is called
     * 
     * @param exceptionCallback - callback to register
     * @param name - name of the callback registration
     * @param exceptionIncludeFilter - match exceptions that should call back
     * @param callStackFilter - Stack entries that must be matched before the callback can happen
     */
    public void registerExceptionCallback(TenantExceptionCallback exceptionCallback, String name, String[] exceptionIncludeFilter, String[] callStackFilter) {
    	specializedInstrumentation.registerExceptionCallback(exceptionCallback, name, exceptionIncludeFilter, callStackFilter);
	}

	/*
	 * add and instrument a method of a class with some dynamic code instead of having to modify
	 * the instrumentation configuration.  This code will be added to
	 * the rule being used for this method.
	 */
	public void instrumentWithDynamicCode(Object customObj, String ruleId, String className, String method, String signature, String handlerName, boolean immediate, String code, Object tenantInstance) throws Exception {
		/*
		 * add the rule so it will get instrumented
		 */
		addInstrumentationRule(ruleId, getTenantFromObject(tenantInstance), className, null, method,
				signature, new String[] {handlerName}, null, null, true, null, false, false,
				false, false, true, false, immediate, code, null, customObj);

		/*
		 * add/instrument this rule right away
		 */
		instrumentationTransforms.retransformMatchingClass(className);
	}
	
	/**
	 * remove rule and uninstrument the method
	 * 
	 * @param ruleId
	 * @param className
	 */
	public void unInstrumentWithDynamicCode(String ruleId, String className) {
		/*
		 * reset this class/rule
		 */
		agentConfiguration.removeInstrumentationRule(ruleId);
		// Retransforming after the rule is removed restores the class without the dynamic code.
		instrumentationTransforms.retransformMatchingClass(className);
	}
	
	/*
	 * in an OR compare, check if this is already set to true, if NOT, set it and return the ORed
	 * true value.  If set, just return the already set true value.  In effect, if a value is set true
	 * at ANY point when doing an OR, it stays true
	 */
	public boolean isOrCondition(String condition) {
		return(agentConfiguration.isOrCondition(condition));
	}

	/*
	 * in an AND compare, check if this is already set to false, if NOT, set it and return the ANDed
	 * false value.  If set false, just return the already set false value.  In effect, if a value is set false
	 * at ANY point when doing an AND, it stays false
	 */
	public boolean isAndCondition(String condition) {
		return(agentConfiguration.isAndCondition(condition));
	}


	/*
	 * is a method with possible transform instrumented
	 */
	public boolean isMethodInstrumented(String className, ClassLoader loader, String methodName, String signature) {
		return(methodEntryAndExit.isMethodInstrumented(className, loader, methodName, signature));
	}

	/*
	 * is a class Instrumented
	 */
	public boolean isClassInstrumented(String className, ClassLoader loader) {
		return(methodEntryAndExit.isClassInstrumented(className, loader));
	}

	/*
	 * create a method callback object that this tenant can insert into an instrumented method context 
	 */
	public void setReturnBackOverrideObject(String name, Object value) {
		MethodEntryAndExit.setReturnBackOverrideObject(name, value);
	}
	
	/*
	 * create a method callback object that this tenant can have called after the entry call
	 */
	public static void setMethodCallbackObject(String name, Method method) {
		MethodEntryAndExit.setMethodCallbackObject(name, method);
	}

	/**
	 * add custom instrumentation handler override
	 * 
	 * @param customMethodHandlerInstanceBuilderClass - class to create
	 * @throws Exception
	 */
	public void addCustomMethodHandlerInstanceBuilder(String customMethodHandlerInstanceBuilderClass, TenantRegistry.AgentTenant agentTenant) throws Exception {
		methodHandlerRegistry.addCustomMethodHandlerInstanceBuilder(customMethodHandlerInstanceBuilderClass, agentTenant);
	}

	/**
	 * get instrumentation handler
	 * 
	 * @param name
	 * @return
	 */
	public MethodHandlerRegistry.MethodHandler getMethodHandler(String name) {
		return(methodHandlerRegistry.getMethodHandler(name));
	}

	/*
	 * get own ClassLoader (a controller is a tenant)
	 */
	public ClassLoader getMTAgentLoader() {
		return controller.getMTAgentLoader();
	}

	/*
	 * add a diagnostics server link
	 */
	public void makeLink(StringBuilder sbuf, String link, String description) {
		diagnosticsServer.makeLink(sbuf, link, description);
	}

	/*
	 * get the SSL protocol being used (TLS1.1,TLS1.2)
	 */
	public String getSSLProtocol() {
		return agentConfiguration.getSslProtocol();
	}
	
	/**
	 * add a custom instrumentation rule
	 * 
	 * @param id - rule id
	 * @param agentTenant - tenant owning the rule
	 * @param className - class to instrument
	 * @param excludeClassNames - excluded class names, null means include all
	 * @param methodName - method to instrument
	 * @param signature - method signature
	 * @param handlerNames - callback method handler implementation names to use
	 * @param orCondition - or condition for the rule
	 * @param andCondition - and condition for the rule
	 * @param load - if the className is being loaded at runtime
	 * @param loadJar - where to find the jar for the class to load
	 * @param isInterface - className is an interface
	 * @param isProxy - className is a proxy
	 * @param isDelegate - className is a delegate
	 * @param addCatch - add a catch handler
	 * @param addEntry - add an entry handler
	 * @param addExit - add an exit handler
	 * @param instrument - instrument immediately
	 * @param customMethodEntryHandler - custom method handler code run at method entry (optional)
	 * @param customMethodExitHandler - custom method handler code run at method exit (optional)
	 * @param customObj - User, Agent defined object used for creating special handler objects
	 * 
	 * @return object that represents the instrument rule
	 */
	public Object addInstrumentationRule(String id, TenantRegistry.AgentTenant agentTenant, String className, String excludeClassNames, String methodName, String signature, String[] handlerNames,
			String orCondition, String andCondition, 
			boolean load, String loadJar, 
			boolean isInterface, boolean isProxy, boolean isDelegate, 
			boolean addCatch, boolean addEntry, boolean addExit, boolean instrument, String customMethodEntryHandler, String customMethodExitHandler, Object customObj) throws Exception {
		return(agentConfiguration.addInstrumentationRule(id, agentTenant, className, excludeClassNames, methodName, signature, handlerNames, orCondition, andCondition, load, loadJar, 
				isInterface, isProxy, isDelegate, addCatch, addEntry, addExit, 
				instrument, customMethodEntryHandler, customMethodExitHandler, customObj));
	}

	/*
	 * is the diagnostics server running in SSL mode
	 */
	public boolean doesDiagnosticsServerUseSSL() {
		return(diagnosticsServer.isCurrentUseSSL());
	}

	/*
	 * process an incoming command
	 */
	public String processCommand(boolean isLocal, InetSocketAddress address, String context, Map<String, String> params, HttpExchange he) {
		return(diagnosticsServer.processCommand(isLocal, address, context, params, he));
	}
	
	/**
	 * check if the diagnostics server is running
	 * 
	 * @return
	 */
	public boolean isDiagnosticsServerActive() {
		return(diagnosticsServer.isActive());
	}

	/*
	 * get a logging-safe containing string print of the object 
	 */
	public String getObjectString(Object obj) {
		return controller.getObjectString(obj);
	}
	
	/**
	 * get toString of a loader without causing any ClassLoader cycles
	 * 
	 * @param obj
	 * @return
	 */
	public String getLoaderObjectString(Object obj) {
		return controller.getLoaderObjectString(obj);
	}

	/*
	 * get a stack trace from an exception
	 */
	public String getStackTrace(Throwable t) {
		return(logger.getStackTrace(t));
	}

	/*
	 * get a stack trace from current position skipping back this many levels
	 * @param skip -  number of levels to skip from this caller
	 */
	public String getStackTrace(int skip) {
		return(bootUtils.getStackTrace(skip));
	}
	
	/**
	 * get current stack Trace for the logger
	 */
	public String getStackTrace() {
		return(bootUtils.getStackTrace());
	}
	
	/*
	 * get a stack trace using the passed stack trace elements
	 */
	public String getStackTrace(StackTraceElement[] stackTraceElements) {
		return(bootUtils.getStackTrace(stackTraceElements));
	}
	
	/*
	 * erase stack trace info from an object
	 */
	public void eraseStackTrace(Throwable throwable) {
		generalUtils.eraseStackTrace(throwable);
	}
	
	/**
	 * print stack trace for the method handler stack
	 * 
	 * @param onExit = this is being called on exit of a method 
	 */
	public String stackTraceToStringMethodHandler(boolean onExit) {
		return(generalUtils.stackTraceToStringMethodHandler(onExit));
	}
	
	/**
	 * print stack trace for the method handler stack
	 * 
	 * @param elements
	 * @param onExit = this is being called on exit of a method 
	 */
	public String stackTraceToStringMethodHandler(StackTraceElement[] elements, boolean onExit) {
		return(generalUtils.stackTraceToStringMethodHandler(elements, onExit));
	}
	
	/**
	 * convert stack trace elements to a string
	 * 
	 * @param stackTraceElements
	 */
	public String stackTraceToString(StackTraceElement[] stackTraceElements) {
		return(generalUtils.stackTraceToString(stackTraceElements));
	}	
	
	/*
	 * convert the current stack trace to a string for the class and method
	 */
	public String stackTraceToString(String className, String methodName) {
		return(generalUtils.stackTraceToString(className, methodName));
	}

	/*
	 * convert the passed stack trace to a string for the class and method
	 */
	public String stackTraceToString(StackTraceElement[] stackTraceElements, String className, String methodName) {
		return(generalUtils.stackTraceToString(stackTraceElements, className, methodName));
	}
	
	/**
	 * get pii masked string using the logger.
	 * 
	 * @param toMask - string to escape/mask from output	
	 */
	public String getMaskReplacement(String toMask) {
		return(logger.getMaskReplacement(toMask));
	}
	
	/*
	 * remove any specific PII masking for tenant
	 */
	public void removeTenantMasking(String tenant) {
		logger.removeTenantMasking(tenant);
	}
	
	/**
	 * get number of active masking groups
	 * @return count
	 */
	public int getTenantMaskingGroupCount() {
		return logger.getTenantMaskingGroupCount();
	}

	/*
	 * check if default Agent Masking is enabled.  This will exists as long as this specific Tenant has enabled default Masking
	 * and the overall Agent has also enabled default Masking (if off here it cannot get turned on since global was turned off)
	 */
	public boolean isDefaultAgentMaskingEnabled() {
		return logger.isDefaultAgentMaskingEnabled();
	}

	/*
	 * check if Tenant specific masking is enabled.  This really enables tenant default masking and 
	 * tenant specific masking groups
	 */
	public boolean isTenantMaskingEnabled() {
		return logger.isTenantMaskingEnabled();
	}

	/*
	 * set with tenant starts up is using default masking or not
	 */
	public void setEnableDefaultAgentMaskingFromTenant(boolean isEnableDefaultAgentMaskingFromTenant) {
		logger.setEnableDefaultAgentMaskingFromTenant(isEnableDefaultAgentMaskingFromTenant);
	}

	/*
	 * add a masking pattern to the tenant default masking group
	 */
	public void addMaskingPIIPatternToTenantDefaultMaskingGroup(String tenant, String source, String content, boolean isDefaultAgentMasking) {
		logger.addMaskingPIIPatternToTenantDefaultMaskingGroup(tenant, source, content, isDefaultAgentMasking);
	}

	/*
	 * add a masking pattern to the tenant default masking group
	 */
	public void addMaskingPIIPatternToTenantDefaultMaskingGroup(String tenant, String source, String content, boolean isDefaultAgentMasking, String containsString) {		
		logger.addMaskingPIIPatternToTenantDefaultMaskingGroup(tenant, source, content, isDefaultAgentMasking, containsString);
	}

	/*
	 * add a masking pattern to the tenant specific masking groups
	 */
	public void addMaskingPIIPatternToTenantSpecificMaskingGroup(String tenant, String source, String content, boolean isDefaultAgentMasking, String containsString) {
		logger.addMaskingPIIPatternToSpecificMaskingGroups(tenant, source, content, isDefaultAgentMasking, containsString);
	}

	/*
	 * mask PII fields in this string using default masking way
	 */
	public String maskPIIInKeyValuePairsUsingDefaultMasking(String key, String value) {
		return(logger.maskPIIInKeyValuePairsUsingDefaultMasking(key, value));
	}
	
	/*
	 * return passed message PII (using just specific masking group)
	 */
	public String maskPIIForTenant(String tenant, String maskingGroup, String message) {
		return(logger.maskPIIUsingThisMaskingGroup(tenant, maskingGroup, message));
	}
	
	/*
	 * return passed message PII (using default masking groups)
	 */
	public String maskPIIForDefault(String message) {
		return(logger.maskPIIUsingDefaultMaskingGroups(message));
	}
	
	/*
	 * get the port this agent dianostics server is running on
	 */
	public int getServerPort() {
		return(serverPort);
	}

	/*
	 * add a new handler for this service
	 */
	public void createHandlerService(String name, TenantDiagnosticsServerInterface instance) {
		final DiagnosticsServer server = DiagnosticsServer.getDiagnosticsServerInstance(getAgentHome());
		if (server != null) {
			server.addHandlerService(name, instance);
			// The port is only known after a handler is added; getServerPort returns 0 until then
			// or if no server exists.
			this.serverPort = server.getPort();
		}
	}

	/**
	 * check if the agent has been initted
	 * 
	 * @return boolean showing if the agent has been initted
	 */
	public boolean isAgentInitted() {
		return controller.isAgentInitted();
	}

	/*
	 * get the Java Instrumentation handle.
	 */
	public Instrumentation getInstrumentationHandle() {
		return controller.getInstrumentationHandle();
	}

	/**
	 * convert a stream to a byte array to make it simpler and more reliable to
	 * work with stream of unknown length.
	 * 
	 * @param stream - stream to convert
	 * @return byte array with read stream
	 * 
	 * @throws IOException - on read error
	 */
	public byte[] streamToByteArray(InputStream stream) throws IOException {
		return(bootUtils.streamToByteArray(stream));
	}

	/**
	 * use this method call for Files.get to just make it a little more
	 * platform independent with how to handle windows relative paths.  Only
	 * use this if you could passing in windows and non-windows filenames!
	 * 
	 * @param fileName - file name
	 * 
	 * @return Path for this file
	 */
	public Path pathsGetMethodWithWindowsCheck(String fileName) {
		return generalUtils.pathsGetMethodWithWindowsCheck(fileName);
	}
	
	/*
	 * parse a yaml file
	 */
	public Object parseYamlFile(String filename, StringBuilder decryptedBuffer) throws Exception {
		return(yamlUtils.parseYamlFile(filename, decryptedBuffer));
	}

	/*
	 * parse a yaml string
	 */
	public Object parseYamlString(String filename, StringBuilder decryptedBuffer) throws Exception {
		return(yamlUtils.parseYamlString(filename, decryptedBuffer));
	}

	/*
	 * parse a yaml file
	 */
	public Object parseYamlFile(String filename) throws Exception {
		return(yamlUtils.parseYamlFile(filename));
	}

	/**
	 * parse a yaml string
	 * 
	 * @param filename
	 */
	public Object parseYamlString(String filename) throws Exception {
		return(yamlUtils.parseYamlString(filename));
	}

	/**
	 * get a yaml file entry reference
	 * 
	 * @param mapObject - typically root node through which to traverse to get to desired node
	 * @param path - path of nodes
	 * @return - object for entry or null if not found
	 */
	public Object getPolicySection(Object mapObject, String[] path) throws Exception {		
		return(yamlUtils.getYamlEntry(mapObject, path));
	}

	/*
	 * Set logging of missing values setting
	 */
	public void logMissing(boolean logMissing) {
		yamlUtils.logMissing(logMissing);
	}
	
	/**
	 * get a yaml file entry reference
	 * 
	 * @param mapObject - typically root node through which to traverse to get to desired node
	 * @param path - path of nodes
	 * @param mustFind - path is existing and must be found or throw an exception
	 * @return - object for entry or null if not found
	 */
	public Object getPolicySection(Object mapObject, String[] path, boolean mustFind) throws Exception {		
		return(yamlUtils.getYamlEntry(mapObject, path, mustFind));
	}

	/**
	 * get a boolean Map value with a specified default value
	 * 
	 * @param map - yaml map object
	 * @param name - key to get
	 * @param def - default value return if not yet defined in map
	 * @return - defined or default value
	 * 
	 * @throws Exception on missing value
	 */
	public boolean getMapValueBool(Map<String, ?> map, String name, boolean def) throws Exception {
		return(yamlUtils.getMapValueBool(map, name, def));
	}

	/*
	 * get a boolean Map value
	 */
	public boolean getMapValueBool(Map<String, ?> map, String name) throws Exception {
		return(yamlUtils.getMapValueBool(map, name));
	}
	
	/**
	 * get a map value that is not null (error if this is null/yaml file exception/error) 
	 * 
	 * @param map
	 * @param name
	 * @return - map value
	 * @throws Exception - yaml notdefined exception
	 */
	public Object getMapValue(Map<String, ?> map, String name) throws Exception {
		return(yamlUtils.getMapValue(map, name));
	}
	
	/*
	 * get a map value
	 */
	public Object getMapValue(Map<String, ?> map, String name, boolean notNull) throws Exception {
		return(yamlUtils.getMapValue(map, name, notNull));
	}
	
	/*
	 * get a map value
	 */
	public Object getMapValue(Map<String, ?> map, String name, Object def) throws Exception {
		return(yamlUtils.getMapValue(map, name, def));
	}
	
	/*
	 * get a string map value with default return
	 */
	public String getMapValueString(Map<String, ?> map, String name, Object def) throws Exception {
		return((String) yamlUtils.getMapValue(map, name, def));
	}
	
	/*
	 * get a string map value
	 */
	public String getMapValueString(Map<String, ?> map, String name) throws Exception {
		return((String) yamlUtils.getMapValue(map, name));
	}
	
	/*
	 * get a delimited string map value with default as an array
	 */
	public String[] getMapValueStringArray(Map<String, ?> map, String name, Object def, String delimit) throws Exception {
		// The delimiter is a regular expression for String.split, and a null value or default
		// throws NullPointerException.
		return(((String) yamlUtils.getMapValue(map, name, def)).split(delimit));
	}
	
	/**
	 * Get a string array map value but from a list vs. a single string delimited value.  This is useful when the YAML 
	 * config values are provided as a list of entries and we just want to convert this to a StringArray to work with.  
	 * The returned array will be empty if the list does not exist or no entries.
	 * 
	 * @param map - map to get entry from
	 * @param name - name of entry to parse
	 * @return - String Array, empty if none exists
	 */
	public String[] getMapValueStringArrayFromList(Map<String, ?> map, String name) {
		// A missing key, a lookup exception, or a null value all give an empty array rather than
		// an exception; a non-list value still fails the cast outside the try.
		List<String> list = null;
		try {
			list = (List<String>) yamlUtils.getMapValue(map, name);
		}
		catch(Exception e) {
		}
		if (list == null) return(EMPTY_STRING_ARRAY);
		// Passing the shared zero-length array lets toArray allocate a correctly sized array, so
		// the constant itself is never written to.
		return(list.toArray(EMPTY_STRING_ARRAY));		
	}
	
	/*
	 * Common method to convert a Json string to a YAML string
	 */
	public String toYaml(String jsonString) throws Exception {
		return(yamlUtils.toYaml(jsonString));
	}
	
	/*
	 * Common method to convert a YAML string to a Json string
	 */
	public String toJson(String yamlString) throws Exception {
		return(yamlUtils.toJson(yamlString));
	}

	/**
	 * Get a new MatchObject array form the hashes match entries
	 * 
	 * @param map
	 * @param hashName
	 * @return - match object array
	 * @throws Exception
	 */
	public TenantPolicyMatchObjectWrapper[] getMapValueMatchObjectsFromList(Map<String, ?> map, String hashName) throws Exception {
		String[] compares = getMapValueStringArrayFromList(map, hashName);
		return(getMatchObjectsFromStringArray(compares, hashName));
	}
	
	/**
	 * get a new MatchObject array from the compare entries
	 * 
	 * @param compares
	 * @return - match object array
	 */
	public TenantPolicyMatchObjectWrapper[] getMatchObjectsFromStringArray(String[] compares) {
		return(getMatchObjectsFromStringArray(compares, null));
	}
	
	/**
	 * get a new MatchObject array
	 * 
	 * @param compares
	 * @param hashName
	 * @return - match object array
	 */
	public TenantPolicyMatchObjectWrapper[] getMatchObjectsFromStringArray(String[] compares, String hashName) {
		// Null or empty input returns an empty array so callers can iterate without null checks.
		if (compares == null || compares.length == 0) return(new TenantPolicyMatchObjectWrapper[] {});

		TenantPolicyMatchObjectWrapper[] matchObjects = new TenantPolicyMatchObjectWrapper[compares.length];
		for (int i = 0; i < matchObjects.length; i++) {
			matchObjects[i] = getMatchObjectWrapper(compares[i], hashName);
		}		
		return(matchObjects);		
	}
	
	/*
	 * Clear the Global Match Objects
	 */
	public void clearGlobalHashMatchObjects() {
		matchUtils.clearGlobalHashMatchObjects();
	}
	
	/**
	 * get a series of TenantPolicyMatchObjectWrapper from broken down list string entries.
	 * 
	 * @param matchCriteria - list of matches that we break into the appropriate match objects
	 * @return - array of matching objects
	 * 
	 * @throws Exception - on missing values /file not found
	 */
	public TenantPolicyMatchObjectWrapper[] getWrapper(String[] matchCriteria) throws Exception {
		return(convertListToWrappers(Arrays.asList(matchCriteria), "testHash"));
	}
	
	/**
	 * get a series of TenantPolicyMatchObjectWrapper from broken down list string entries. 
	 * 
	 * @param matchCriteria - list of matches that we break into the appropriate match objects
	 * @return - array of matching objects
	 * 
	 * @throws Exception - on missing values /file not found
	 */
	public TenantPolicyMatchObjectWrapper[] getWrapper(String[] matchCriteria, String hashName) throws Exception {
		return(convertListToWrappers(Arrays.asList(matchCriteria), hashName));
	}

	/*
	 * get a yaml list as a typed list of strings.  This will return empty list if undefined
	 */
	public List<String> getMapValueList(Map<String, ?> map, String name) {
		// Same lenient lookup as the array version: any exception or null yields a new empty list
		// the caller may modify.
		List<String> list = null;
		try {
			list = (List<String>) yamlUtils.getMapValue(map, name);
		}
		catch(Exception e) {
		}
		if (list == null) return(new ArrayList<String>());
		return(list);
	}
	
	/*
	 * get a long map value with a default
	 */
	public long getMapValueLong(Map<String, ?> map, String name, Object def) throws Exception {
		// Numeric YAML values come back as Integer when they fit in 32 bits and as Long otherwise,
		// so both are accepted here and widened to long; e.g. 5 arrives as Integer 5 and returns
		// 5L, and 5000000000 arrives as Long.
		Long l = null;
		/*
		 * yaml parsing bug -- need to cast to integer when 32 bit and back to long 
		 */
		final Object obj = yamlUtils.getMapValue(map, name, def);
		if (obj instanceof Long) {
			l = (Long) yamlUtils.getMapValue(map, name, def);
		}
		else {
			// Any value that is neither Long nor Integer (for example a String or Double) fails
			// this cast with ClassCastException, and a null result fails on intValue.
			final Integer i = (Integer) yamlUtils.getMapValue(map, name, def);
			l = new Long(i.intValue());
		}		
		return(l);
	}
	
	/*
	 * get an int map value with a default
	 */
	public int getMapValueInteger(Map<String, ?> map, String name, Object def) throws Exception {
		// Unboxing a null value throws NullPointerException, and a Long value fails the cast, so
		// only Integer values that fit in 32 bits are supported.
		final Integer i = (Integer) yamlUtils.getMapValue(map, name, def);
		return(i);
	}
	
	/**
	 * read the whole file to a string
	 * 
	 * @param fileName
	 * 
	 * @return String containing the file
	 * @throws Exception
	 */
	public String readFromFile(String fileName) throws Exception {
		return(generalUtils.readFromFile(fileName));
	}

	/**
	 * read lines from a file as a list
	 * 
	 * @param filename
	 * @return
	 * 
	 * @throws Exception - if not found
	 */
	public List<String> readLinesFromFile(String filename) throws Exception {
		return(generalUtils.readLinesFromFile(filename));
	}
	
	/**
	 * convert a list to wrappers and add additional ones from files
	 * 
	 * @return
	 */
	public TenantPolicyMatchObjectWrapper[] convertListToWrappers(List<String> convertList) throws Exception {
		return(convertListToWrappers(convertList, null));
	}
	
	/**
	 * convert a list to wrappers and add additional ones from files
	 * 
	 * @return
	 */
	public TenantPolicyMatchObjectWrapper[] convertListToWrappers(List<String> convertList, String hashName) throws Exception {
		List<TenantPolicyMatchObjectWrapper> wrapperList = new ArrayList<TenantPolicyMatchObjectWrapper>();
		/*
		 * add any entries from the files
		 */
		if (convertList != null && convertList.size() > 0) {
			for (int m = 0; m < convertList.size(); m++) {
				addToWrapperList(convertList.get(m), hashName, wrapperList);
			}
		}
		// An empty or null input list gives a zero-length array, never null.
		return(wrapperList.toArray(new TenantPolicyMatchObjectWrapper[0]));
	}

	/*
	 * add a compare string to the TenantPolicyMatchObjectWrapper list
	 */
	private void addToWrapperList(String match, String hashName, List<TenantPolicyMatchObjectWrapper> wrapperList) throws Exception {
		// A leading "+" means the rest of the entry is a file name whose lines each become one
		// match object; e.g. "+/cfg/hosts.txt" with three lines adds three wrappers.
		if (match.startsWith("+")) {
			final List<String> matchLines = generalUtils.readLinesFromFile(match.substring(1));
			for (String matchLine : matchLines) {				
				wrapperList.add(getMatchObjectWrapper(matchLine, hashName));
			}
		}
		else if (match.startsWith("!")) {
			/*
			 * only add to the list when not using a hash matcher; otherwise just register it with the hash
			 */
			if (!matchUtils.isHashMatchObject(hashName)) wrapperList.add(getMatchObjectWrapper(match, hashName));
			else getMatchObjectWrapper(match, hashName);
		}
		else {			
			wrapperList.add(getMatchObjectWrapper(match, hashName));
		}
	}
	
	public TenantPolicyMatchObjectWrapper getMatchObjectWrapper(String compare, String hashName) {
		return(new TenantPolicyMatchObjectWrapper(matchUtils.getMatchObject(compare, hashName)));
	}
	
	/**
	 * does this match the TenantPolicyMatchObjectWrapper list (or contain the string)
	 * 
	 * @param policyMatchObjects - list of TenantPolicyMatchObjectWrapper to cycle through
	 * @param compare - string to compare for match or containment
	 * @return - true if matches any entry
	 */
	public boolean doesMatchObjectWrapper(TenantPolicyMatchObjectWrapper[] policyMatchObjects, String compare) {
		// A null compare string never matches; an empty filter array also returns false here,
		// unlike doesMatchObjectWrappers which returns isInclude.
		if (compare == null || policyMatchObjects.length == 0) return(false);
		
		for (TenantPolicyMatchObjectWrapper policyMatchObject : policyMatchObjects) {
			if (doesMatchObjectWrapper(policyMatchObject, compare)) return(true);
		}
		return false;
	}
	
	/**
	 * does this servlet request match the TenantPolicyMatchObjectWrapper list (or contain the string)
	 * 
	 * @param isInclude - true if an include filter, false if it is an exclude filter
	 * @param policyMatchObjects - list of TenantPolicyMatchObjectWrapper to cycle through
	 * @param request - servlet object to pull values from using reflection
	 * @param isHeader - match is a header that we should match again
	 * @return - true if matches any entry
	 */
	public boolean doesMatchObjectWrappersServletInfo(boolean isInclude, TenantPolicyMatchObjectWrapper[] policyMatchObjects, Object request, boolean isHeader) {
		// With no filters an include filter accepts everything and an exclude filter excludes
		// nothing, so the result is the isInclude flag itself.
		if (policyMatchObjects == null || policyMatchObjects.length == 0) return(isInclude);

		// Checked after the empty-filter case, so a null request still passes when there are no
		// filters.
		if (request == null) return(false);

		for (TenantPolicyMatchObjectWrapper policyMatchObjectWrapper : policyMatchObjects) {
			// Each wrapper's toString is used as the header or parameter name to look up on the
			// request; any match wins.
			if (isNetworkInfoMatch(isHeader ? "getHeader" : "getParameter", request, policyMatchObjectWrapper)) return(true);
		}		
		return(false);
	}

	private boolean isNetworkInfoMatch(String method, Object request, TenantPolicyMatchObjectWrapper policyMatchObjectWrapper) {		
		// Looked up by reflection so no servlet API dependency is needed; a missing method or
		// failed call logs an error and counts as no match.
		final String value = (String) getMethodValueNoException(method, request.getClass(), request, new Class[] {String.class}, new Object[] {policyMatchObjectWrapper.toString()});
		if (value == null) return(false);
		
		final String matchValue = policyMatchObjectWrapper.getValue();
		// A match object with no value only requires the header or parameter to be present.
		if (matchValue == null) return(true);
		
		// Matching is a plain substring test, case-sensitive.
		return(value.contains(matchValue));
	}

	/**
	 * does this match the TenantPolicyMatchObjectWrapper list (or contain the string)
	 * 
	 * @param isInclude - true if an include filter, false if it is an exclude filter
	 * @param policyMatchObjects - list of TenantPolicyMatchObjectWrapper to cycle through
	 * @param compare - string to compare for match or containment
	 * @return - true if matches any entry
	 */
	public boolean doesMatchObjectWrappers(boolean isInclude, TenantPolicyMatchObjectWrapper[] policyMatchObjects, String compare) {
		// A null compare with a non-empty filter array returns false through
		// doesMatchObjectWrapper.
		if (policyMatchObjects == null || policyMatchObjects.length == 0) return(isInclude);
		
		for (TenantPolicyMatchObjectWrapper policyMatchObjectWrapper : policyMatchObjects) {
			if (doesMatchObjectWrapper(policyMatchObjectWrapper, compare)) return(true);
		}		
		return(false);
	}
	
	/**
	 * does this MatchObject match the compare string
	 * 
	 * @param policyMatchObject - match object wrapper to check
	 * @param compare - string to compare for match or containment
	 * @return
	 */
	public boolean doesMatchObjectWrapper(TenantPolicyMatchObjectWrapper policyMatchObject, String compare) {
		if (compare == null) return(false);

		return(policyMatchObject.doesMatch(compare));
	}
	
	/**
	 * is the agent fully shutdown
	 * 
	 * @return
	 */
	public boolean isShutdown() {
		return controller.isShutdown();
	}
	
	/**
	 * full shutdown of agent
	 * 
	 * @param reason - reason for the shutdown
	 */
	public void fullShutdown(String reason) {
		controller.fullShutdown(reason);
	}

	/**
	 * check if this thread ID is already active with locking if not (for this context)
	 * 
	 * @param key - lock key
	 * @return - true if already set 
	 */
	public boolean isOrSetReentrant(String key) {
		return methodEntryAndExit.isOrSetReentrant(key);
	}

	/**
	 * unset lock
	 * 
	 * @param key- lock key to remove from reentrant lock storage
	 */
	public void clearReentrant(String key) {
		methodEntryAndExit.clearReentrant(key);
	}
	
	/*
	 * set a match object comparison callback instead of the default
	 */
	public void setTenantMatchObjectCallback(TenantMatchObjectCallback matchObjectCallback) {
		matchUtils.setMatchCallback(matchObjectCallback);
	}
	
	/*
	 * get the current match callback 
	 */
	public TenantMatchObjectCallback getTenantMatchObjectCallback() {
		return((TenantMatchObjectCallback) matchUtils.getMatchCallback());
	}
	
	/**
	 * Get all the files under the given directory
	 * 
	 * @param startDir - Directory to start walking
	 * @param recursive - under all sub-directories
	 * @return - Collection of files
	 */
	public Collection<File> getAllFiles(String startDir, boolean recursive) {
		return bootUtils.getAllFiles(startDir, recursive);
	}

	/**
	 * Get all the files under the given directory
	 * 
	 * @param startDir - Directory to start walking
	 * 
	 * @param matchExt - this must match for a file match 
	 * @param recursive - under all sub-directories
	 * @return - Collection of files
	 */
	public Collection<File> getAllFiles(String startDir, String matchExt, boolean recursive) {
		return(bootUtils.getAllFiles(startDir, matchExt, recursive));
	}

	/**
	 * get all directories under the currrent location
	 * 
	 * @param startDir
	 * @param recursive
	 * 
	 * @return list of directories
	 */
	public Collection<File> getAllDirs(String startDir, boolean recursive) {
		return(bootUtils.getAllDirs(startDir, recursive));
	}
	
	/**
	 * print the instrumentation options being used
	 */
	public String getRuntimeOptionsString() {
		return generalUtils.getRuntimeOptionsString();
	}
	
	/**
	 * encode to a string
	 * 
	 * @param bytes - bytes to encode
	 * @return
	 */
	public String encodeToString(byte[] bytes) {
		return encodeUtils.encodeToString(bytes);
	}
	
	/**
	 *  watch a file for when it has changed and callback
	 *
	 *  @param threadSuffix - unique thread suffix
	 *  @param thisFile - file to watch
	 *  @param intervalMS - interval to look for 
	 *  @param exists - true if this file must exist to start thread.  
	 *  @param callback - callback when file has been changed
	 */
	public void watchFile(String threadSuffix, File thisFile, long intervalMS, boolean exists, TenantFileWatchCallback callback) {
		generalUtils.watchFile(threadSuffix, thisFile, intervalMS, exists, callback);
	}
	
	/*
	 * convert Object to Json String
	 */
	public String toJson(Object object) throws Exception {
		return(yamlUtils.toJson(object));
	}
	
	/*
	 * convert a Json String to an object of the passed class
	 */
	public <T> T fromJson(String json, Class clazz) throws Exception {
		return(yamlUtils.fromJson(json, clazz));
	}

	/**
	 * encrypt a source file to a target file using a password
	 * 
	 * @param name - full path of file to encrypt
	 * @param password - password to use for encryption
	 * @param isOverwrite - true if the file is being overwritten
	 * @param keepDecrypted - don't remove unencrypted file and just fall back to that version if encrypted not found
	 * @throws Exception - on error
	 */
	public void encryptFile(String name, String password, boolean isOverwrite, boolean keepDecrypted) throws Exception {
		encryptUtils.encryptFile(name, password, isOverwrite, keepDecrypted);
	}

	/**
	 * encrypt a string using a password
	 * 
	 * @param content - string to encrypt
	 * @param password - password to use for encryption
	 * @return - encoded string
	 * @throws Exception - on error
	 */
	public String encryptString(String content, String password) throws Exception {
		return(encryptUtils.encryptString(content, password));
	}

	/**
	 * decrypt a string using a password
	 * 
	 * @param content - string to decrypt
	 * @param password - password to use for decryption
	 * @return - decoded string
	 * @throws Exception - on error
	 */
	public String decryptString(String content, String password) throws Exception {
		return(encryptUtils.decryptString(content, password));
	}

	/*
	 * get the current thread context ID that involves any arguments passed in and the current stack elements that
	 * occur after the skipTo class/method/sig is reached.
	 * 
	 * @param args - arguments passed in so that if the arguments differ, then we can tell the difference 
	 * @param skipTo - classname/methodname/methodSignature to skip the stack to 
	 * @param ses - Completed list of StackTraceElements
	 * @return - contextID
	 */
	public String getCurrentContextId(String[] args, String skipTo, StackTraceElement[] ses) {
		return(generalUtils.getCurrentContextId(args, skipTo, ses));
	}
	
	/*
	 * get the current thread context ID that involves any arguments passed in and the current stack elements.
	 * 
	 * @param args - arguments passed in
	 * @return - contextID
	 */
	public String getCurrentContextId(String[] args) {
		return(generalUtils.getCurrentContextId(args));
	}
	
	/**
	 * get the context ID for the passed arguments
	 * 
	 * @param args - arguments passed in so that if the arguments differ, then we can tell the difference 
	 * @return - contextID
	 */
	public String getArgsContextId(String[] args) {
		return(generalUtils.getArgsContextId(args));
	}
	
	/**
	 * get the current stack ID for the entire current stack trace, which computes the stackTrace
	 * and is expensive.
	 * 
	 * @return
	 */
	public String getCurrentStackId() {
		return(generalUtils.getCurrentStackId());
	}

	/*
	 * extract the stack ID value to check against
	 */
	public int getStackIdValue(String key, int index) {
		// Keys are colon-separated numeric fields; e.g. key "12:34" with index 1 returns 34. An
		// index past the last field or a non-numeric field throws.
		final String firstEntry = key.split(":")[index];
		return(Integer.parseInt(firstEntry));
	}

	/**
	 * calculate the sha1 hash
	 * 
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public String calculateSha1(String file) throws Exception {
		return(generalUtils.calculateSha1(file));
	}
	
	/**
	 * calculate the sha1 from a stream
	 *
	 * @param fis - stream
	 * @return - sha1
	 * @throws Exception
	 */
	public String calculateSha1(InputStream fis) throws Exception {
		return(generalUtils.calculateSha1(fis));
	}
	
	/*
	 * calculate the sha1 hash
	 */
	public String calculateSha1(File file) throws Exception {
		return(generalUtils.calculateSha1(file));
	}
	
	/*
	 * get the current agent/tenant version
	 */
	public String getAgentVersion() {
		return(controller.getAgentVersion());
	}
	
	/**
	 * get the stack ID for the passed stack elements.
	 * 
	 * @param skipTo - classname/methodname/methodSignature to references stack point to skip upto listing things before it 
	 * @param ses - Completed list of StackTraceElements
	 * @return - stack ID
	 */
	public String getStackId(String skipTo, StackTraceElement[] ses) {
		return(generalUtils.getStackId(skipTo, ses));
	}
		
	/**
	 * get current main Java version being used for this agent
	 * 
	 * @return
	 */
	public static int getJavaVersion() {
		return BootUtils.getVersion();
	}

	/*
	 *  check for a property or env setting
	 */
	public static String getPropertyOrEnv(String name) {
		return BootUtils.getPropertyOrEnv(name);
	}

	/*
	 *  check for a property or env setting with default
	 */
	public static String getPropertyOrEnv(String name, String def) {
		return BootUtils.getPropertyOrEnv(name, def);
	}
	
	/**
	 * check if this content needs to be decrypted
	 * 
	 * @param content - content to check
	 * @return 	true if this needs to be decrypted
	 */
	public boolean shouldDecrypt(String content) {
		return encryptUtils.shouldDecrypt(content);
	}

	/**
	 * check if file content needs to be decrypted and do so
	 *
	 * @param content - content to decrypt if necessary
	 * @param filename - name of the file the content is from
	 * @return - decrypted content from file
	 * @throws Exception - on error
	 */
	public String decryptConfigFile(String content, String filename) throws Exception {
		if (encryptUtils.shouldDecrypt(content)) {
			log("Decrypting configuration file " + filename);
			content = encryptUtils.decryptFileContent(content);
			// Decrypted contents are logged only when explicitly enabled, since they would
			// otherwise stay encrypted on disk.
			if (isShowDecryptedFiles()) {
				logger.log("Decrypted configuration file " + filename + "===> \n" + content);
			}
		}
		return(content);
	}
	
	/*
	 * read an RSA public key
	 */
	public RSAPublicKey readRSAPublicKey(String fileName) throws Exception {
		return(encryptUtils.readRSAPublicKey(fileName));
	}
	
	/*
	 * read an RSA private key
	 */
	public RSAPrivateKey readRSAPrivateKey(String fileName) throws Exception {
		return(encryptUtils.readRSAPrivateKey(fileName));
	}
	
	/**
	 * write public key
	 * 
	 * @param keyPair
	 * @param fileName
	 * @throws Exception
	 */
	public void writePublicKey(KeyPair keyPair, String fileName) throws Exception {
		encryptUtils.writePublicKey(keyPair, fileName);
	}
	
	/**
	 * read public key from file
	 * 
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public PublicKey readPublicKey(String fileName) throws Exception {
		return(encryptUtils.readPublicKey(fileName));
	}
	
	/**
	 * use the private key to create a signature on the string
	 * 
	 * @param toSign
	 * @param keyPair
	 * @return signature encode string
	 * @throws Exception
	 */
	public String signString(String toSign, KeyPair keyPair) throws Exception {
		return(encryptUtils.signString(toSign, keyPair));
	}
	
	/**
	 * get the current key pair
	 * 
	 * @return - current key pair
	 * @throws Exception - on key pair generation error
	 */
	public KeyPair getKeyPair() throws Exception {
		return(encryptUtils.getKeyPair());
	}
	
	/**
	 * validate that this string was signed for this public key
	 * 
	 * @param toVerify
	 * @param pubKey
	 * @param signature
	 * @return 
	 * @throws Exception
	 */
	public boolean verifyString(String toVerify, PublicKey pubKey, String signature) throws Exception {
		return(encryptUtils.verifyString(toVerify, pubKey, signature));
	}
	
	/**
	 * compress and encode a string
	 * 
	 * @param str - string to encode and compress
	 * @return - string in encoded format
	 * @throws Exception - on error
	 */
	public String compressAndEncode(String str) throws Exception {
		return(encryptUtils.compressAndEncode(str));
	}
	
	/**
	 * decode and uncompress input bytes to a string
	 * 
	 * @param bytes - bytes to decode and uncompress
	 * @return - decoded string
	 * @throws Exception - on error
	 */
	public String decodeAndDecompress(byte[] bytes) throws Exception {
		return(encryptUtils.decodeAndDecompress(bytes));
	}

	/*
	 * compress a string
	 */
	public byte[] compress(String str) throws Exception {
		return(encryptUtils.compress(str));
	}
	
	/*
	 * uncompress a byte array into a string
	 */
	public String decompress(byte[] compressed) throws Exception {
		return(encryptUtils.decompress(compressed));
	}

	/**
	 * check if a byte array has compression wrapper
	 * @param compressed
	 * @return
	 */
	public boolean isCompressed(byte[] compressed) {
		return(encryptUtils.isCompressed(compressed));
	}

	/**
	 * encrypt file content returning the content with the prefixEncrypted tag
	 * 
	 * @param content
	 * @return the content with the prefixEncrypted tag set
	 * @throws Exception - on encryption/encoding error
	 */
	public String encryptFileContent(String content) throws Exception {
		return(encryptUtils.encryptFileContent(content));
	}
	
	/*
	 * check and remove the ENCRYPTED tag prefix
	 */
	public String stripEncryptionTags(String content) {
		return(encryptUtils.stripEncryptionTags(content));
	}

	/* 
	 * get a new Argento JMX MBean
	 */
	public Object getTenantMBean() {
		return(new AgentMBean(reflectionUtils, logger));
	}
	
	/**
	 * add a new JMX attribute to the MBean
	 * 
	 * @param tenantMBean - AgentMBean that this should add to
	 * @param list - list of attributes to add to the MBean 
	 * @param name - custom tenant defined name
	 * @param description - description shown in Jconsole
	 * @param type - type of attribute
	 */
	public void addJMXAttribute(Object tenantMBean, List<MBeanAttributeInfo> list, String name, String description, String type) {
		((AgentMBean)tenantMBean).addAttribute(list, name, description, type);
	}

	/**
	 * add a new JMX operation to the MBean
	 * 
	 * @param tenantMBean
	 * @param list
	 * @param description
	 * @param clazz
	 * @param method
	 */
	public void addJMXOperation(Object tenantMBean, List<MBeanOperationInfo> list, String description, Class clazz, String method) {
		((AgentMBean)tenantMBean).addOperation(list, description, clazz, method);
	}

	/**
	 * register the attributes and operations of the MBean
	 * 
	 * @param tenantMBean
	 * @param isVerbose
	 * @param folder
	 * @param name
	 * @param inst
	 * @param mBeanInfos
	 * @param mBeanOps
	 * @param handlerCallback
	 */
	public void registerJMXAttributes(Object tenantMBean, boolean isVerbose, String folder, String name, Object inst, MBeanAttributeInfo[] mBeanInfos, MBeanOperationInfo[] mBeanOps, AgentMBean.AgentMBeanMetricCallback handlerCallback) {
		((AgentMBean)tenantMBean).init(isVerbose, folder, name, inst, mBeanInfos, mBeanOps, handlerCallback);
	}

	/**
	 * add a health snapshot registration
	 */
	public void addHealthSnapshotRegistration(TenantHealthSnapshotRegistration tenantHealthSnapshotRegistration) {
		instrumentationBootstrap.addHealthSnapshotRegistration(tenantHealthSnapshotRegistration);
	}

	/**
	 * create array of URLs from the applications class path property
	 * 
	 * @return
	 */
	public URL[] getAppClassLoaderURLsFromClassPathProperty() {	
		return(controller.getAppClassLoaderURLsFromClassPathProperty());
	}
	
	/*
	 * set the details or 'this' object to save/recover for an exception
	 */
	public void setAllowThisHandlerExceptionClassName(String className) {
		methodEntryAndExit.setAllowThisHandlerExceptionClassName(className);
	}
	
	/**
	 * getting the client handle
	 * 
	 * @param isSendUsingGZip
	 * @param useSelfSignedCert - accept self signed certs in https mode
	 * @param purpose - reason for using this handle, this will produce a different handle if changed from another use
	 * @param doSSL - true if we are using SSL
	 * @param target - of the connection
	 * @throws Exception - on error
	 * @return handle to be used for all communications
	 */
	public Object getClient(boolean isSendUsingGZip, boolean useSelfSignedCert, String purpose, boolean doSSL, String target) throws Exception {
		// The gzip suffix on purpose keeps gzip and non-gzip clients for the same purpose as
		// distinct cached handles.
		if (isSendUsingGZip) {
			purpose = purpose + "-gzip";
		}
		return(networkUtils.getClient(isSendUsingGZip, useSelfSignedCert, purpose, doSSL, target));
	}
	
	/**
	 * set default connection timeout
	 * 
	 * @param defaultTimeoutSec - default connection timeout for all rest calls
	 */
	public void setDefaultConnectTimeout(int defaultTimeoutSec) {
		networkUtils.setDefaultConnectTimeout(defaultTimeoutSec);
	}

	/**
	 * Set the URL for sending all Tenant Argento transmissions
	 * 
	 * @param reverseProxyURL
	 * 
	 * @throws Exception - on badly formed format
	 */
	public void setReverseProxyURL(String reverseProxyURL) throws Exception {
		networkUtils.setReverseProxyURL(reverseProxyURL);
	}

	/*
	 * check if we are running only when production mode is set
	 */
	public boolean enabledForProductionMode() {
		return(controller.enabledForProductionMode());
	}
	
	/*
	 * check if we are running only when production mode is NOT set
	 */
	public boolean disabledForProductionMode() {
		return(controller.disabledForProductionMode());
	}
	
	/**
	 * set the HTTP Proxy.  Set this to null to not use a proxy.
	 * 
	 * @param proxyHost
	 * @param proxyPort
	 * @param appDProxyUser
	 * @param appDProxyPassword
	 * @param preemptiveAuth
	 */
	public void setHttpProxy(String proxyHost, int proxyPort, String appDProxyUser, String appDProxyPassword, boolean preemptiveAuth) {
		networkUtils.setHttpProxy(proxyHost, proxyPort, appDProxyUser, appDProxyPassword, preemptiveAuth);
	}

	/**
	 * check if we are setup to use an HTTP proxy
	 * 
	 * @return
	 */
	public boolean isHttpProxy() {
		return(networkUtils.isProxy());
	}
	
	/*
	 * encode a user and password for basic authentication on a server
	 */
	public String createBasicAuthenticationHeaderValue(String user, String password) throws Exception {
		return(networkUtils.createBasicAuthenticationHeaderValue(user, password));
	}
	
	/*
	 * get an error message in the correct format
	 */
	public String createErrorMessage(Exception e, int code, String msg) {
		return(networkUtils.createErrorMessage(e, code, msg));
	}

	/**
	 * clear any cached, open connections
	 */
	public void clearClientConnectionCache() {
		networkUtils.clearClientConnectionCache();
	}

	/*
	 * header keys currently set to a null or undefined value
	 */
	private Set<String> headerStatusSet = new HashSet<String>();

	public static final String SERVICE_CHANGE_HOT_ENABLE = "ENABLED";
	public static final String SERVICE_CHANGE_HOT_DISABLED = "DISABLED";
	public static final String SERVICE_CHANGE_STOP = "STOP";
	
	/*
	 * warn once when a header becomes null or undefined and once when it is valid again
	 */
	public void checkHeaderValidity(String key, String value) {
		// The literal "undefined" counts the same as null, matching what unset configuration
		// settings come back as.
		if (value == null || value.equals("undefined")) {
			// The set makes each header warn once on becoming invalid and once on becoming valid
			// again instead of on every call; it is a plain HashSet with no synchronization.
			if (!headerStatusSet.contains(key)) {
				logWarning("Setting a null or undefined header for " + key + "=" + value);
				headerStatusSet.add(key);
			}
		}
		else {
			if (headerStatusSet.contains(key)) {
				logWarning("No longer Setting a null or undefined header for " + key);
				headerStatusSet.remove(key);
			}					
		}
	}
	
	/**
	 * get headers map from a request object
	 * 
	 * @param requestObject
	 * @return
	 */
	public Map<String, String> getHeaders(Object requestObject) {
		return(networkUtils.getHeaders(requestObject));
	}
	
	/**
	 * add a header to the request
	 * 
	 * @param builderObject
	 * @param key
	 * @param value
	 */
	public void addHeader(Object builderObject, String key, String value) {
		// Validity is checked and warned about but the header is still added even when null or
		// undefined.
		checkHeaderValidity(key, value);
		networkUtils.addHeader(builderObject, key, value);
	}
	
	/**
	 * get a Request Object
	 * 
	 * @param isUsingGzip
	 * @param method
	 * @param target
	 * @param contentType
	 * @param contentBytes
	 * @return
	 */
	public Object getRequestObject(boolean isUsingGzip, String method, String target, String contentType, byte[] contentBytes) throws Exception {
		return(networkUtils.getRequestObject(isUsingGzip, method, target, contentType, contentBytes));
	}
	
	/**
	 * execute the call using the client and request
	 * 
	 * @param clientObject
	 * @param requestObject
	 * @return
	 * @throws Exception
	 */
	public Object executeCall(Object clientObject, Object requestObject) throws Exception {
		return(networkUtils.executeCall(clientObject, requestObject));
	}
	
	/**
	 * get the response code
	 * 
	 * @param responseObject
	 * @return
	 */
	public int getResponseCode(Object responseObject) {
		return(networkUtils.getResponseCode(responseObject));
	}
	
	/**
	 * close the response
	 * 
	 * @param responseObject
	 */
	public void closeResponse(Object responseObject) {
		networkUtils.closeResponse(responseObject);
	}
	
	/**
	 * get the bytes from the response
	 * 
	 * @param responseObject
	 * @return
	 * @throws Exception
	 */
	public byte[] getResponseBytes(Object responseObject) throws Exception {
		return(networkUtils.getResponseBytes(responseObject));
	}
	
	/**
	 * wrapper around a match object so that tenants do not depend directly on the match implementation
	 */
	public static class TenantPolicyMatchObjectWrapper {
		@Getter
		private final Object matchObject;
		
		TenantPolicyMatchObjectWrapper(Object matchObject) {
			this.matchObject = matchObject;
		}
		
		public boolean doesMatch(String compare) {
			return((MatchUtils.MatchObject) matchObject).doesMatch(compare);
		}
		
		public String toString() {
			return(matchObject.toString());
		}
		
		String getValue() {
			return(((MatchUtils.MatchObject)matchObject).getValue());
		}
	}
	
	/**
	 * wrapper of interface to override to add new custom method handlers to
	 * an agent tenant
	 */
	public interface TenantCustomMethodHandlerBuilderInterface extends MethodHandlerRegistry.CustomMethodHandlerInstanceBuilder  {
	}
	
	/**
	 * add a handler for a particular service
	 */
	public interface TenantDiagnosticsServerInterface extends DiagnosticsServer.DiagnosticsServerInterface {
	}

	/**
	 * wrapper of method handler object
	 */
	public static abstract class TenantMethodHandler extends MethodHandlerRegistry.LoadHandler {		
	}

	/**
	 * wrapper of load handler object
	 */
	public static abstract class TenantLoadHandler extends MethodHandlerRegistry.LoadHandler {		
	}

	/**
	 * do something on a file watch event
	 */
	public interface TenantFileWatchCallback extends GeneralUtils.FileWatchCallback {		
	}
	
	/**
	 * interface to callback to the tenant code/class from a standalone exception
	 */
	public interface TenantExceptionCallback extends SpecializedInstrumentation.ExceptionCallback {		
	}
	
	/**
	 * registration for health snapshots
	 */
	public interface TenantHealthSnapshotRegistration extends InstrumentationBootstrap.HealthSnapshotRegistration {		
	}
	
	/**
	 * registration for MBean metric callback
	 */
	public interface TenantMBeanMetricCallback extends AgentMBean.AgentMBeanMetricCallback {		
	}
	
	/**
	 * interface of various calls to the hanlder functions
	 */
	public interface TenantMethodHandlerJMX extends JMXUtils.MethodHandlerJMX {		
	}

	/**
	 * callback for custom match object comparisons
	 */
	public interface TenantMatchObjectCallback extends MatchUtils.MatchCallback {
	}
	
	/**
	 * add a infrmation to diagnostics server for when a service change occurs
	 */
	public interface TenantNotifyServiceChangeInterface extends Controller.NotifyServiceChange {
	}

	/**
	 * get the ability to add a notifyServiceChange request handler
	 */
	public void addNotifyServiceChange(Controller.NotifyServiceChange notifyServiceChange) {
		controller.addNotifyServiceChange(notifyServiceChange);
	}


	@Retention(RetentionPolicy.RUNTIME)
	public @interface Generated {
	}
}
